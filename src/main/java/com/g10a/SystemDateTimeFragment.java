/*
 * Shows the device time captured when the view is created, sends it to the host as an SMS and then
 * stores it in a host-detail row. onCreateView fixes mCurrentTimeStr once, and both createSMS and
 * saveHostSettings read that string, so a later send carries the creation time, not the time of
 * sending. send requests the SMS permission and, once it is granted, sends the message and then
 * saves, updating the loaded row by _id or inserting a new one.
 */
package com.g10a;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SystemDateTimeFragment extends Fragment implements
		HostDetailSettingsAction {

	private AsyncTask<Void, Void, Void> mSaveSettingsTask;
	private String mCurrentTimeStr;
	private String PREFIX_SYSTEM_DATE_TIME = "";
	private static final String SEPARATOR = "#";
	private static final String SUB_PREFIX_SYSTEM_DATE_TIME = "32";
	private TextView mSystemDateTime;
	private HostInfo mHostInfo;
	/** The application context, for background work that may outlast the activity. */
	private Context mContext;

	static SystemDateTimeFragment newInstance(HostInfo info) {
		SystemDateTimeFragment fragment = new SystemDateTimeFragment();
		fragment.mHostInfo = info;
		// The prefix comes from this instance's host. info must not be null.
		fragment.PREFIX_SYSTEM_DATE_TIME = info.sPwd + SUB_PREFIX_SYSTEM_DATE_TIME;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.system_date_time_fragment,
				container, false);
		mSystemDateTime = (TextView) view.findViewById(R.id.system_date_time);

		// One timestamp feeds both strings, so the text shown and the text sent name the same
		// moment.
		long time = System.currentTimeMillis();
		// The display format has no zero padding and two spaces between date and time. Both
		// formats use the default locale and time zone.
		DateFormat format = new SimpleDateFormat("yyyy-M-d  H:m:s");
		mSystemDateTime.setText(format.format(new Date(time)));

		// A fixed-width 14-digit form: a four-digit year, then month, day, 24-hour hour, minute
		// and second at two digits each. This is the text that is sent and stored.
		SimpleDateFormat dateFormatTwo = new SimpleDateFormat("yyyyMMddHHmmss");
		mCurrentTimeStr = dateFormatTwo.format(new Date(time));
		return view;
	}

	/**
	 * Stores mCurrentTimeStr as data1. Cancelling the previous task with cancel(false) only stops
	 * it if it has not yet reached its isCancelled check.
	 */
	private void saveHostSettings(final int delay) {
		if (mSaveSettingsTask != null) {
			mSaveSettingsTask.cancel(false);
		}
		mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}

				ContentResolver contentResolver = mContext.getContentResolver();

				ContentValues values = new ContentValues();
				values.put("data1", mCurrentTimeStr);

				if (mHostInfo != null) {
					if (mHostInfo.otherColumns != null) {
						String[] temp = mHostInfo.otherColumns.getItems();
						// Updates the loaded row by its _id, which is item 0.
						Uri uri = ContentUris.withAppendedId(
								HostDetailTable.CONTENT_ID_URI_BASE,
								Long.valueOf(temp[0]));
						contentResolver.update(uri, values, null, null);
					} else {
						// Without a loaded row, a new row of the date-time type is inserted. Its
						// URI is not read back here, so mHostInfo.otherColumns is left unchanged.
						values.put("type", HostDetailAdpter.SYSTEM_DATE_TIME);
						values.put("host_id", mHostInfo.id);
						contentResolver.insert(HostDetailTable.CONTENT_URI,
								values);
					}
				}
				return null;
			}
		};
		mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				(Void[]) null);
	}

	/**
	 * The message is the prefix, the 14-digit time and "#".
	 */
	private String createSMS() {
		StringBuilder builder = new StringBuilder(0);
		builder.append(PREFIX_SYSTEM_DATE_TIME);
		builder.append(mCurrentTimeStr);
		builder.append(SEPARATOR);
		String message = builder.toString();
		builder.setLength(0);
		return message;
	}

	@Override
	public void send() {
		// The progress dialog is shown before doInBackground and dismissed once it returns, both
		// on the UI thread.
		AsyncTask<Void, Void, Void> sendTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				// The SMS is built and sent, and the time saved, only in onGranted.
				Acp.getInstance(mContext)
						.request(new AcpOptions.Builder().setPermissions(
								Manifest.permission.SEND_SMS).build(),
								new AcpListener() {
							@Override
							public void onGranted() {
								SmsManager smsManager = SmsManager.getDefault();
								// Each part from divideMessage is sent separately to the host
								// phone, without sent or delivery callbacks. The row is saved only
								// after the sends.
								for (String temp:smsManager.divideMessage(createSMS())) {
									smsManager.sendTextMessage(mHostInfo.phone,
											null, temp, null, null);
								}
								saveHostSettings(0);
							}

							// A denied permission sends nothing and stores nothing.
							@Override
							public void onDenied(List<String> permissions) {

							}
						});
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				getActivity().showDialog(MainActivity.DIALOG_PROGRESS);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);
			}
		};

		sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				(Void[]) null);
	}

	@Override
	public int check() {
		return -1;
	}

	@Override
	public void save() {
	}
}
