/*
 * Edits a wireless code and four spinner choices for one host, sends them to the host's phone as
 * one #-separated SMS, and then stores them in a host-detail row. newInstance must be used,
 * because it sets mHostInfo and the password prefix that onCreateView, createSMS and the save task
 * read. The spinner listeners keep mSpinnersSelectIndexs current. Once SEND_SMS is granted, send
 * sends createSMS's text and calls saveHostSettings. That method updates the loaded row, or
 * inserts a row and reloads it into mHostInfo.otherColumns, which onCreateView uses to restore the
 * fields.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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

public class OtherFunFragment extends Fragment implements HostDetailSettingsAction {
	/**
	 * updateHostInfoByCusor fills the items array in this order. So items[0] is _id, items[3] is
	 * data1 (the wireless code), and items[4] to items[7] are data2 to data5 (the spinner
	 * indexes).
	 */
	static final String[] PROJECTION = { "_id", "host_id", "type", "data1", "data2", "data3", "data4", "data5" };
	static final String SELECTION = "host_id=? AND type=?";

	/**
	 * createSMS puts PREFIX_1 before spinner 0 and PREFIX_2 before the wireless code. PREFIX_3,
	 * PREFIX_4 and PREFIX_5 go before spinners 1, 2 and 3.
	 */
	private static final String PREFIX_1 = "41";
	private static final String PREFIX_2 = "43";
	private static final String PREFIX_3 = "47";
	private static final String PREFIX_4 = "75";
	private static final String PREFIX_5 = "77";

	private static final String SEPARATOR = "#";
	/**
	 * Holds the sPwd of this instance's host from newInstance; createSMS reads it at send time.
	 */
	private String PREFIX_BASE = "";

	private Spinner[] mSpinners;
	private EditText mWirelessCodeEnc;

	/**
	 * Chosen position per spinner, in mSpinners order. Slot i is saved as column data(i+2) and
	 * sent after its prefix. All zero until a selection or a restore sets it.
	 */
	private int[] mSpinnersSelectIndexs;
	private HostInfo mHostInfo;
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;

	static OtherFunFragment newInstance(HostInfo hostInfo) {
		OtherFunFragment fragment = new OtherFunFragment();
		fragment.mHostInfo = hostInfo;
		fragment.PREFIX_BASE = hostInfo.sPwd;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.other_fun_fragment, container, false);
		mWirelessCodeEnc = (EditText) v.findViewById(R.id.wireless_code_enc);
		mSpinners = new Spinner[4];
		mSpinnersSelectIndexs = new int[mSpinners.length];
		mSpinners[0] = (Spinner) v.findViewById(R.id.wireless_switch);
		mSpinners[1] = (Spinner) v.findViewById(R.id.remote_arm_delay);
		mSpinners[2] = (Spinner) v.findViewById(R.id.siren_r_amr_disarm);
		mSpinners[3] = (Spinner) v.findViewById(R.id.sms_notify_arm_disarm);
		setSpinnerAdapter(mSpinners[0]);
		setSpinnerAdapter(mSpinners[1]);
		setSpinnerAdapter(mSpinners[2]);
		setSpinnerAdapter(mSpinners[3]);
		if (mHostInfo != null && mHostInfo.otherColumns != null) {
			String[] items = mHostInfo.otherColumns.getItems();
			mWirelessCodeEnc.setText(items[3]);

			for (int i = 0; i < mSpinners.length; i++) {
				// The index array is written here as well as the spinner, so it holds the stored
				// values before any selection callback runs.
				mSpinnersSelectIndexs[i] = Utils.parseInt(items[i + 4]);
				mSpinners[i].setSelection(mSpinnersSelectIndexs[i]);
			}
		}
		return v;
	}

	/**
	 * Attaches one shared listener that copies the chosen position into the matching slot of
	 * mSpinnersSelectIndexs.
	 */
	private void setSpinnerAdapter(Spinner spinner) {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Dispatch is by view id, so each spinner's slot here must match its index in
				// mSpinners and the order used by saveHostSettings and createSMS.
				int id2 = parent.getId();
				switch (id2) {
				case R.id.wireless_switch:
					mSpinnersSelectIndexs[0] = position;
					break;
				case R.id.remote_arm_delay:
					mSpinnersSelectIndexs[1] = position;
					break;
				case R.id.siren_r_amr_disarm:
					mSpinnersSelectIndexs[2] = position;
					break;
				case R.id.sms_notify_arm_disarm:
					mSpinnersSelectIndexs[3] = position;
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Runs on a pool thread. cancel(false) does not interrupt a save already running. It only
	 * makes a save that has not yet started return at its isCancelled check.
	 */
	private void saveHostSettings(final int id) {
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
				values.put("data1", getText(mWirelessCodeEnc));
				values.put("data2", mSpinnersSelectIndexs[0]);
				values.put("data3", mSpinnersSelectIndexs[1]);
				values.put("data4", mSpinnersSelectIndexs[2]);
				values.put("data5", mSpinnersSelectIndexs[3]);
				// With a loaded row, update it by its _id; otherwise insert a new row keyed by
				// host_id and type 14, the pair SELECTION matches, and read it back.
				if (mHostInfo != null) {
					if (mHostInfo.otherColumns != null) {
						String[] items = mHostInfo.otherColumns.getItems();
						// items[0] is the _id read back by updateHostInfoByCusor.
						Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(items[0]));
						cr.update(uri, values, null, null);
					} else {
						values.put("type", HostDetailAdpter.OTHER_FUNCTIONS);
						values.put("host_id", mHostInfo.id);
						// The URI returned by insert is queried as is. The row read back becomes
						// mHostInfo.otherColumns, so later saves take the update branch.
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
	 * Spinner values go out as raw positions. For example, sPwd "1234", code "5678" and indexes
	 * {1,0,2,1} give "1234411#435678#470#752#771#".
	 */
	private String createSMS() {
		StringBuilder builder = new StringBuilder(0);
		builder.append(PREFIX_BASE);
		builder.append(PREFIX_1);
		builder.append(mSpinnersSelectIndexs[0]);
		builder.append(SEPARATOR);

		builder.append(PREFIX_2);
		builder.append(getText(mWirelessCodeEnc));
		builder.append(SEPARATOR);

		builder.append(PREFIX_3);
		builder.append(mSpinnersSelectIndexs[1]);
		builder.append(SEPARATOR);

		builder.append(PREFIX_4);
		builder.append(mSpinnersSelectIndexs[2]);
		builder.append(SEPARATOR);

		builder.append(PREFIX_5);
		builder.append(mSpinnersSelectIndexs[3]);
		builder.append(SEPARATOR);
		String result = builder.toString();
		builder.setLength(0);
		return result;

	}

	/**
	 * True only for exactly four characters, so an empty field fails.
	 */
	public boolean checkWirelessCodeEncValid() {
		String text = getText(mWirelessCodeEnc);
		return !(TextUtils.isEmpty(text) || text.length() != 4);
	}

	/**
	 * Never returns null: a null view or null text gives "".
	 */
	private String getText(EditText e) {
		String result = "";
		if (null != e && null != e.getText()) {
			result = e.getText().toString();
			if (TextUtils.isEmpty(result)) {
				result = "";
			}
		}
		return result;
	}

	@Override
	public void save() {
	}

	/**
	 * Shows the progress dialog, then asks for SEND_SMS through Acp from the worker thread. The
	 * dialog is dismissed in onPostExecute.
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
								// divideMessage splits text too long for one SMS into parts. Each
								// part goes to the host's phone as its own message, with no sent
								// or delivery intents.
								ArrayList<String> strings = manager.divideMessage(createSMS());
								for (String s : strings) {
									manager.sendTextMessage(mHostInfo.phone, null, s, null, null);
								}
								saveHostSettings(0);
							}

							@Override
							public void onDenied(List<String> permissions) {
							}
						});

				// The settings are stored in onGranted, with the SMS, so a denial stores nothing.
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
	 * -1 means the form passes. Any other value is the string resource of the message to show.
	 */
	@Override
	public int check() {
		if (checkWirelessCodeEncValid())
			return -1;
		return R.string.wireless_code_enc_hint;
	}

	/**
	 * Copies the first row, if any, into a String array in PROJECTION order and sets it as
	 * host.otherColumns, then closes the cursor. A null or empty cursor leaves otherColumns
	 * unchanged. A null host is replaced by a new HostInfo, which is returned.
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
				int data2_col = cursor.getColumnIndex("data2");
				int data3_col = cursor.getColumnIndex("data3");
				int data4_col = cursor.getColumnIndex("data4");
				int data5_col = cursor.getColumnIndex("data5");
				// The key columns are read as ints and turned back into strings; the data columns
				// keep their stored strings.
				args[0] = String.valueOf(cursor.getInt(_id_col));
				args[1] = String.valueOf(cursor.getInt(host_id_col));
				args[2] = String.valueOf(cursor.getInt(type_col));
				args[3] = cursor.getString(data1_col);
				args[4] = cursor.getString(data2_col);
				args[5] = cursor.getString(data3_col);
				args[6] = cursor.getString(data4_col);
				args[7] = cursor.getString(data5_col);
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

}
