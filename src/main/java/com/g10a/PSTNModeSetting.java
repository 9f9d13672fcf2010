/*
 * Lets the user pick a PSTN mode status from one spinner, sends it to the host's phone by SMS, and
 * stores the chosen index in data1 of a host-detail row. newInstance sets mHostInfo and the
 * prefix. onCreateView restores the spinner from mHostInfo.otherColumns, and the listener keeps
 * mUploadPSTNModeStatus current. Once SEND_SMS is granted, send sends createSMS's text and then
 * calls saveHostSettings. That method updates the loaded row, or inserts one and reloads it
 * through updateHostInfoByCusor.
 */
package com.g10a;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.cz.common.ArrayColumns;
import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.cz.common.Utils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.ArrayList;
import java.util.List;

public class PSTNModeSetting extends Fragment implements HostDetailSettingsAction {

	private static final String PSTN_MODE_STATUS = "85";
	private static final String SEPARATOR = "#";
	/**
	 * Holds this instance's host sPwd + "85", set by newInstance.
	 */
	private String PREFIX_BASE = "";

	/**
	 * updateHostInfoByCusor fills its array in this order, so the indexes used elsewhere depend on
	 * it.
	 */
	static final String[] PROJECTION = { "_id", "host_id", "type", "data1" };
	static final String SELECTION = "host_id=? AND type=?";

	private HostInfo mHostInfo;
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;
	/**
	 * Spinner position, stored in data1 and sent in the SMS with no offset. It is 0 until a
	 * selection or a restore sets it.
	 */
	private int mUploadPSTNModeStatus;

	static PSTNModeSetting newInstance(HostInfo hostInfo) {
		PSTNModeSetting fragment = new PSTNModeSetting();
		fragment.mHostInfo = hostInfo;
		fragment.PREFIX_BASE = hostInfo.sPwd + PSTN_MODE_STATUS;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pstn_mode_setting_fragment, container, false);
		Spinner spinner = (Spinner) view.findViewById(R.id.pstn_mode_setting_status);
		spinner.setOnItemSelectedListener(mOnItemSelectedListener);
		if (mHostInfo != null && mHostInfo.otherColumns != null) {
			String[] items = mHostInfo.otherColumns.getItems();
			// items[3] is data1, the stored spinner index; items[0] is the row _id that
			// saveHostSettings updates.
			mUploadPSTNModeStatus = Utils.parseInt(items[3]);
			spinner.setSelection(mUploadPSTNModeStatus);
		}
		return view;
	}

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mUploadPSTNModeStatus = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * cancel(false) does not stop a save already running. It only makes one that has not begun
	 * return at its isCancelled check.
	 */
	private void saveHostSettings(final int type) {
		if (mSaveSettingsTask != null) {
			mSaveSettingsTask.cancel(false);
		}
		mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				ContentResolver cr = getActivity().getContentResolver();
				ContentValues values = new ContentValues();
				values.put("data1", mUploadPSTNModeStatus);
				if (mHostInfo != null) {
					// Update by _id when a row was loaded, otherwise insert one keyed by host_id
					// and type 17, the pair SELECTION matches, and read it back.
					if (mHostInfo.otherColumns != null) {
						String[] items = mHostInfo.otherColumns.getItems();
						Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(items[0]));
						// items[0] is the row _id, and only data1 is changed.
						cr.update(uri, values, null, null);
					} else {
						values.put("type", HostDetailAdpter.PSTN_MODE_SETTING);
						values.put("host_id", mHostInfo.id);
						// The URI returned by insert is queried directly. The row read back
						// becomes mHostInfo.otherColumns, so the next save updates it.
						updateHostInfoByCusor(mHostInfo, cr.query(
								cr.insert(HostDetailTable.CONTENT_URI, values), PROJECTION, null, null, null));
					}
				}
				return null;
			}
		};
		mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * PREFIX_BASE already ends with the mode code. For example, sPwd "1234" and position 2 give
	 * "1234852#".
	 */
	private String createSMS() {
		StringBuilder builder = new StringBuilder(0);
		builder.append(PREFIX_BASE);
		builder.append(mUploadPSTNModeStatus);
		builder.append(SEPARATOR);
		String result = builder.toString();
		builder.setLength(0);
		return result;

	}

	/**
	 * Shows the progress dialog and requests SEND_SMS from the worker thread. The dialog is
	 * dismissed in onPostExecute.
	 */
	@Override
	public void send() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				Acp.getInstance(getActivity().getApplicationContext()).request(
						new AcpOptions.Builder().setPermissions(Manifest.permission.SEND_SMS).build(), new AcpListener() {
							@Override
							public void onGranted() {
								SmsManager manager = SmsManager.getDefault();
								// Each part from divideMessage is sent as its own SMS to
								// mHostInfo.phone, with no sent or delivery intents.
								ArrayList<String> strings = manager.divideMessage(createSMS());
								for (String s : strings) {
									manager.sendTextMessage(mHostInfo.phone, null, s, null, null);
								}
								// Saving comes after sending, so the stored index matches what was
								// last sent.
								saveHostSettings(0);
							}

							@Override
							public void onDenied(List<String> permissions) {
							}
						});

				// The mode is saved in onGranted, with the SMS, so a denial stores nothing.
				return null;
			}

			@Override
			protected void onPreExecute() {
				getActivity().showDialog(MainActivity.DIALOG_PROGRESS);
			}

			@Override
			protected void onPostExecute(Void result) {
				getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Reads only the first row into an array in PROJECTION order and closes the cursor. A null or
	 * empty cursor leaves otherColumns unchanged, and a null host becomes a new HostInfo.
	 */
	static HostInfo updateHostInfoByCusor(HostInfo host, Cursor cursor) {
		int length = PROJECTION.length;
		String[] args = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				args = new String[length];
				int _id_col = cursor.getColumnIndex("_id");
				int host_id_col = cursor.getColumnIndex("host_id");
				int type_col = cursor.getColumnIndex("type");
				int data1_col = cursor.getColumnIndex("data1");
				args[0] = String.valueOf(cursor.getInt(_id_col));
				args[1] = String.valueOf(cursor.getInt(host_id_col));
				args[2] = String.valueOf(cursor.getInt(type_col));
				args[3] = cursor.getString(data1_col);
			}
			cursor.close();
		}
		if (host == null) {
			host = new HostInfo();
		}
		if (args != null) {
			host.otherColumns = new ArrayColumns(args);
		}
		return host;
	}

	@Override
	public void save() {

	}

	/**
	 * Always passes: a spinner choice needs no validation.
	 */
	@Override
	public int check() {
		return -1;
	}

}
