/*
 * Edits three SMS numbers for one host, sends them to the host's phone as one coded SMS, and
 * stores them as a host detail row. onCreateView fills the fields from otherColumns items 3 to 5.
 * send requests SEND_SMS, and once it is granted it sends the createSMS text and starts
 * saveHostSettings. saveHostSettings updates the known row by its _id, or inserts one and reads it
 * back into the shared HostInfo through updateHostInfoByCusor.
 */
package com.g10a;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cz.common.ArrayColumns;
import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

public class HostSmsNumbersFragment extends Fragment implements
		HostDetailSettingsAction {

	/**
	 * Ends every number entry in the message, including the last one.
	 */
	private static final String SEPARATOR = "#";
	/**
	 * The setup password of this fragment's host, set by newInstance.
	 */
	private String PREFIX_PHONENO = "";
	/**
	 * Two-digit codes, one per field in field order, each written before that field's text; the
	 * first follows the prefix directly.
	 */
	private static final String POSTFIX_SMS_NUMBER1 = "57";
	private static final String POSTFIX_SMS_NUMBER2 = "58";
	private static final String POSTFIX_SMS_NUMBER3 = "59";

	/**
	 * info must not be null, because its sPwd is read at once; the same HostInfo object is kept
	 * and updated by saves.
	 */
	static HostSmsNumbersFragment newInstance(HostInfo info) {
		HostSmsNumbersFragment f = new HostSmsNumbersFragment();
		f.mHostInfo = info;
		f.PREFIX_PHONENO = info.sPwd;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.host_sms_numbers_fragment,
				container, false);

		mSmsNumber1 = (EditText) rootView.findViewById(R.id.sms_number1);
		mSmsNumber2 = (EditText) rootView.findViewById(R.id.sms_number2);
		mSmsNumber3 = (EditText) rootView.findViewById(R.id.sms_number3);

		// Items 3 to 5 hold data1 to data3 in PROJECTION order; with no stored row the fields keep
		// the layout's defaults.
		if (mHostInfo != null&& mHostInfo.otherColumns != null) {
			String[] items = mHostInfo.otherColumns.getItems();
			setText(mSmsNumber1, items[3]);
			setText(mSmsNumber2, items[4]);
			setText(mSmsNumber3, items[5]);
		}

		return rootView;
	}

	/**
	 * Null or empty text leaves the field unchanged, so a blank stored value never clears shown
	 * text.
	 */
	private void setText(EditText editText, String text) {
		if (!TextUtils.isEmpty(text)) {
			editText.setText(text);
		}
	}

	@Override
	public int check() {
		// Returns -1 in every case.
		return -1;
	}

	/**
	 * Holds the latest save; cancel(false) does not interrupt it, so a save already past its
	 * isCancelled check still writes.
	 */
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;

	private void saveHostSettings(final int goBack) {
		if (mSaveSettingsTask != null) {
			mSaveSettingsTask.cancel(false);
		}

		mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Cancellation is checked only here, before any database work.
				if (isCancelled()) {
					return null;
				}
				ContentResolver cr = getActivity().getContentResolver();
				ContentValues values = new ContentValues();

				// Field n is written to column datan, with missing text stored as an empty string.
				values.put("data1",
						getText(mSmsNumber1));
				values.put("data2",
						getText(mSmsNumber2));
				values.put("data3",
						getText(mSmsNumber3));
				if (mHostInfo != null) {
					values.put("type", HostDetailAdpter.SMS_NUMBERS);
					values.put("host_id", mHostInfo.id);
					// A known row is updated by its _id, items[0]; otherwise a row is inserted
					// with this host_id and type.
					if (mHostInfo.otherColumns != null) {
						String[] items = mHostInfo.otherColumns.getItems();
						cr.update(ContentUris.withAppendedId(
								HostDetailTable.CONTENT_ID_URI_BASE,
								Long.valueOf(items[0])), values, null, null);
					} else {
						// The new row is read back, so the next send updates it.
						updateHostInfoByCusor(mHostInfo, cr.query(
								cr.insert(HostDetailTable.CONTENT_URI, values), PROJECTION, null, null, null));
					}
				}
				return null;
			}
		};

		mSaveSettingsTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

	}

	/**
	 * Never returns null: a missing view or missing text gives an empty string.
	 */
	private String getText(EditText v) {
		String text = "";
		if (v != null && v.getText() != null) {
			text = v.getText().toString();
			if (TextUtils.isEmpty(text)) {
				text = "";
			}
		}
		return text;
	}

	@Override
	public void save() {
	}

	/**
	 * With prefix P, number 1 holding 123 and the others empty, the result is P57123#58#59#.
	 */
	private String createSMS() {
		StringBuilder builder = new StringBuilder(0);
		builder.append(PREFIX_PHONENO).append(POSTFIX_SMS_NUMBER1)
				.append(getText(mSmsNumber1)).append(SEPARATOR);
		builder.append(POSTFIX_SMS_NUMBER2).append(getText(mSmsNumber2))
				.append(SEPARATOR);
		builder.append(POSTFIX_SMS_NUMBER3).append(getText(mSmsNumber3))
				.append(SEPARATOR);
		String cts = builder.toString();
		builder.setLength(0);
		return cts;
	}

	private HostInfo mHostInfo;

	private EditText mSmsNumber1;
	private EditText mSmsNumber2;
	private EditText mSmsNumber3;

	@Override
	public void send() {
		// The progress dialog is shown before doInBackground and dismissed when it returns;
		// doInBackground only starts the permission request.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				Acp.getInstance(getActivity().getApplicationContext()).request(
						new AcpOptions.Builder()
								.setPermissions(Manifest.permission.SEND_SMS)
								.build(), new AcpListener() {
							@Override
							public void onGranted() {
								// 申请成功处理
								SmsManager smsManager = SmsManager.getDefault();

								// divideMessage splits long text into SMS-sized parts, and each
								// part goes to the host's phone in order.
								List<String> list = smsManager
										.divideMessage(createSMS());
								for (String text : list) {
									smsManager.sendTextMessage(
											mHostInfo.phone, null, text, null,
											null);
								}
								// The save starts only after every part has been handed to
								// SmsManager.
								saveHostSettings(0);

							}

							@Override
							public void onDenied(List<String> permissions) {
								// 申请失败处理

							}

						});

				// The numbers are saved in onGranted, with the SMS, so a denial stores nothing.
				return null;
			}

			@Override
			protected void onPreExecute() {
				getActivity().showDialog(MainActivity.DIALOG_PROGRESS);			// 更新界面
			}
			
			@Override
			protected void onPostExecute(Void result) {
				getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);		// 通知完成
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	final static String SELECTION = "host_id=? AND type=?";

	/**
	 * Column order matches the items array: _id, host_id and type at 0 to 2, data1 to data3 at 3
	 * to 5.
	 */
	final static String[] PROJECTION = { "_id",
			"host_id",
			"type",
			"data1",
			"data2",
			"data3" };

	/**
	 * Reads only the first row and closes the cursor, returning hostInfo itself or a new HostInfo
	 * when that is null. With a null or empty cursor, otherColumns is left as it was.
	 */
	static HostInfo updateHostInfoByCusor(final HostInfo hostInfo, Cursor c) {
		int len = PROJECTION.length;
		String[] items = null;
		if (c != null) {
			if (c.moveToFirst()) {
				items = new String[len];
				int col0 = c.getColumnIndex("_id");
				int col1 = c.getColumnIndex("host_id");
				int col2 = c.getColumnIndex("type");
				int col3 = c.getColumnIndex("data1");
				int col4 = c.getColumnIndex("data2");
				int col5 = c.getColumnIndex("data3");
				items[0] = String.valueOf(c.getInt(col0));
				items[1] = String.valueOf(c.getInt(col1));
				items[2] = String.valueOf(c.getInt(col2));
				
				items[3] = c.getString(col3);
				items[4] = c.getString(col4);
				items[5] = c.getString(col5);
			}
			c.close();
		}

		HostInfo info = hostInfo;
		if (info == null) {
			info = new HostInfo();
		}
		if (items != null) {
			info.otherColumns = new ArrayColumns(items);
		}

		return info;

	}


}
