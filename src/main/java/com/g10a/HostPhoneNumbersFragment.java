/*
 * Edits six phone numbers for one host, sends them to the host's phone as one coded SMS, and
 * stores them as a host detail row. newInstance keeps the HostInfo, and onCreateView fills the six
 * fields from its otherColumns items 3 to 8. send asks for the SEND_SMS permission in the
 * background. Once it is granted, the listener builds the text with createSMS, sends every part
 * and starts saveHostSettings. saveHostSettings updates the row whose _id is items[0], or inserts
 * a new row and reads it back through updateHostInfoByCusor, so later saves find it.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.cz.common.ArrayColumns;
import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

public class HostPhoneNumbersFragment extends Fragment implements
		HostDetailSettingsAction, View.OnFocusChangeListener {

	/**
	 * Ends every number entry in the message, including the last one.
	 */
	private static final String SEPARATOR = "#";
	/**
	 * The sPwd of this fragment's host, set by newInstance and used by createSMS.
	 */
	private String PREFIX_PHONENO = "";
	/**
	 * Two-digit codes, one per field in field order, each written before that field's text in the
	 * message; the first follows the prefix directly.
	 */
	private static final String POSTFIX_PHONENO1 = "51";
	private static final String POSTFIX_PHONENO2 = "52";
	private static final String POSTFIX_PHONENO3 = "53";
	private static final String POSTFIX_PHONENO4 = "54";
	private static final String POSTFIX_PHONENO5 = "55";
	private static final String POSTFIX_PHONENO6 = "56";

	/**
	 * info must not be null, because its sPwd is read at once; the same HostInfo object is kept
	 * and later changed by saves.
	 */
	static HostPhoneNumbersFragment newInstance(HostInfo info) {
		HostPhoneNumbersFragment f = new HostPhoneNumbersFragment();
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
		View rootView = inflater.inflate(R.layout.host_phone_numbers_fragment,
				container, false);
		mPhoneNumbersScrollView = (ScrollView) rootView
				.findViewById(R.id.phone_numbers);

		mPhoneNO1 = (EditText) rootView.findViewById(R.id.phone_number1);
		mPhoneNO2 = (EditText) rootView.findViewById(R.id.phone_number2);
		mPhoneNO3 = (EditText) rootView.findViewById(R.id.phone_number3);
		mPhoneNO4 = (EditText) rootView.findViewById(R.id.phone_number4);
		mPhoneNO5 = (EditText) rootView.findViewById(R.id.phone_number5);
		mPhoneNO6 = (EditText) rootView.findViewById(R.id.phone_number6);

		// Items 3 to 8 hold data1 to data6 in PROJECTION order; with no stored row the fields keep
		// the layout's defaults.
		if (mHostInfo != null && mHostInfo.otherColumns != null) {
			String[] items = mHostInfo.otherColumns.getItems();
			setText(mPhoneNO1, items[3]);
			setText(mPhoneNO2, items[4]);
			setText(mPhoneNO3, items[5]);
			setText(mPhoneNO4, items[6]);
			setText(mPhoneNO5, items[7]);
			setText(mPhoneNO6, items[8]);
		}

		return rootView;
	}

	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		// Only gaining focus scrolls; losing focus does nothing.
		if (!hasFocus)
			return;

		// Scroll so the focused field sits near the middle of the scroll view
		mPhoneNumbersScrollView.post(new Runnable() {
			@Override
			public void run() {
				// Runs from the posted Runnable on the UI thread, after messages already queued,
				// so the position and measured height are read then rather than during the focus
				// change.
				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				Log.e("z.c",
						(mPhoneNumbersScrollView.getMeasuredHeight() / 2)
								+ "--------------------loc:" + loc[1]);
				// Distance from the vertical middle of the scroll view, less 28: with a height of
				// 800 and the field at screen y 700, it scrolls down by 700 - 400 - 28 = 272; a
				// negative result scrolls up.
				int dis = loc[1] - mPhoneNumbersScrollView.getMeasuredHeight()
						/ 2 - 28;
				mPhoneNumbersScrollView.smoothScrollBy(0, dis);

			}
		});
	}

	/**
	 * Null or empty text leaves the field unchanged, so a blank stored value never clears text
	 * that is already shown.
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
	 * Holds the latest save; a new save cancels it with cancel(false), which does not interrupt
	 * it, so a save that has passed its isCancelled check still writes.
	 */
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;

	private void saveHostSettings(final int goBack) {
		if (mSaveSettingsTask != null) {
			mSaveSettingsTask.cancel(false);
		}

		mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Cancellation is checked only here, before any database work starts.
				if (isCancelled()) {
					return null;
				}
				ContentResolver cr = getActivity().getContentResolver();
				ContentValues values = new ContentValues();

				// Field n is written to column datan; empty or missing text is stored as an empty
				// string, never null.
				values.put("data1",
						getText(mPhoneNO1));
				values.put("data2",
						getText(mPhoneNO2));
				values.put("data3",
						getText(mPhoneNO3));
				values.put("data4",
						getText(mPhoneNO4));
				values.put("data5",
						getText(mPhoneNO5));
				values.put("data6",
						getText(mPhoneNO6));
				if (mHostInfo != null) {
					// The row is tied to its host by host_id and to this page by type.
					values.put("type", HostDetailAdpter.PHONE_NUMBERS);
					values.put("host_id", mHostInfo.id);
					// When a row is already known it is updated by its _id, items[0]; otherwise a
					// new row is inserted.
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
	 * Concatenates the prefix, then each field's code and text followed by SEPARATOR. With prefix
	 * P, field 1 holding 123 and the rest empty, the result is P51123#52#53#54#55#56#.
	 */
	private String createSMS() {
		StringBuilder builder = new StringBuilder(0);
		builder.append(PREFIX_PHONENO).append(POSTFIX_PHONENO1)
				.append(getText(mPhoneNO1)).append(SEPARATOR);
		builder.append(POSTFIX_PHONENO2).append(getText(mPhoneNO2))
				.append(SEPARATOR);
		builder.append(POSTFIX_PHONENO3).append(getText(mPhoneNO3))
				.append(SEPARATOR);
		builder.append(POSTFIX_PHONENO4).append(getText(mPhoneNO4))
				.append(SEPARATOR);
		builder.append(POSTFIX_PHONENO5).append(getText(mPhoneNO5))
				.append(SEPARATOR);
		builder.append(POSTFIX_PHONENO6).append(getText(mPhoneNO6))
				.append(SEPARATOR);
		String cts = builder.toString();
		builder.setLength(0);
		return cts;
	}

	private HostInfo mHostInfo;

	private EditText mPhoneNO1;
	private EditText mPhoneNO2;
	private EditText mPhoneNO3;
	private EditText mPhoneNO4;
	private EditText mPhoneNO5;
	private EditText mPhoneNO6;
	ScrollView mPhoneNumbersScrollView;

	@Override
	public void send() {
		// The progress dialog is shown before doInBackground and dismissed once it returns;
		// doInBackground only starts the permission request.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				// The SMS and the save run in the listener below, not before this method returns.
				Acp.getInstance(getActivity().getApplicationContext()).request(
						new AcpOptions.Builder()
								.setPermissions(Manifest.permission.SEND_SMS)
								.build(), new AcpListener() {
							@Override
							public void onGranted() {
								// 申请成功处理
								SmsManager smsManager = SmsManager.getDefault();

								// divideMessage splits text that is too long for one SMS into
								// parts, and each part goes to the host's phone in order.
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

				// The fields are saved in onGranted, with the SMS, so a denial stores nothing.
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
	 * Column order matches the items array: _id, host_id and type at 0 to 2, data1 to data6 at 3
	 * to 8.
	 */
	final static String[] PROJECTION = { "_id",
			"host_id",
			"type", "data1",
			"data2", "data3",
			"data4",
			"data5",
			"data6" };

	/**
	 * Reads only the first row and closes the cursor. It returns hostInfo itself, or a new
	 * HostInfo when that is null. _id, host_id and type are read as ints and stored as strings.
	 * With a null or empty cursor, otherColumns keeps its old value.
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
				int col6 = c.getColumnIndex("data4");
				int col7 = c.getColumnIndex("data5");
				int col8 = c.getColumnIndex("data6");
				items[0] = String.valueOf(c.getInt(col0));
				items[1] = String.valueOf(c.getInt(col1));
				items[2] = String.valueOf(c.getInt(col2));
				
				items[3] = c.getString(col3);
				items[4] = c.getString(col4);
				items[5] = c.getString(col5);
				items[6] = c.getString(col6);
				items[7] = c.getString(col7);
				items[8] = c.getString(col8);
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
