/*
 * Lets the user choose a ring count from 1 to 9, sends it to the host's phone by SMS, and stores
 * the zero-based spinner index in data1 of a host-detail row. newInstance sets mHostInfo and the
 * prefix. onCreateView fills the spinner with labels, restores the stored index, and tracks
 * changes in mSelectedRingCount. Once SEND_SMS is granted, send sends createSMS's text and then
 * calls saveHostSettings. That method updates the row, or inserts it and reloads it through
 * updateHostInfoByCusor.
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
import android.widget.ArrayAdapter;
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

public class RingCountSettingFragment extends Fragment implements HostDetailSettingsAction {

	private static final String SUB_PREFIX_SET_RING_COUNT = "84";
	private static final String SEPARATOR = "#";
	/**
	 * Holds this instance's host sPwd + "84", set by newInstance.
	 */
	private String PREFIX_SET_RING_COUNT = "";
	static final String[] PROJECTION = { "_id", "host_id", "type", "data1" };
	static final String SELECTION = "host_id=? AND type=?";
	/**
	 * Zero-based spinner position: stored as is in data1, but sent as position + 1.
	 */
	private int mSelectedRingCount;
	private HostInfo mHostInfo;
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;

	static RingCountSettingFragment newInstance(HostInfo hostInfo) {
		RingCountSettingFragment fragment = new RingCountSettingFragment();
		fragment.mHostInfo = hostInfo;
		fragment.PREFIX_SET_RING_COUNT = hostInfo.sPwd + SUB_PREFIX_SET_RING_COUNT;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.set_ring_count_fragment, container, false);
		Spinner spinner = (Spinner) view.findViewById(R.id.set_ring_count);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				getSpinnerLabels(9));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSelectedRingCount = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The adapter must be set first, otherwise setting it resets the restored selection
		spinner.setAdapter(dataAdapter);

		if (mHostInfo != null && mHostInfo.otherColumns != null) {
			String[] items = mHostInfo.otherColumns.getItems();
			// items[3] is data1, the stored zero-based index, which matches the spinner position
			// directly.
			mSelectedRingCount = Utils.parseInt(items[3]);
			spinner.setSelection(mSelectedRingCount);
		}

		return view;
	}

	/**
	 * Builds labels starting at 1. For example, count 3 gives {"1","2","3"}.
	 */
	private String[] getSpinnerLabels(int count) {
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = String.valueOf(i + 1);
		}
		return result;
	}

	/**
	 * cancel(false) only stops a previous save that has not started yet. A save already running
	 * completes.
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
				values.put("data1", mSelectedRingCount);
				if (mHostInfo != null) {
					// Update by _id when a row was loaded, otherwise insert one keyed by host_id
					// and type 16, the pair SELECTION matches, and read it back.
					if (mHostInfo.otherColumns != null) {
						String[] items = mHostInfo.otherColumns.getItems();
						Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(items[0]));
						// items[0] is the row _id, and only data1 is rewritten.
						cr.update(uri, values, null, null);
					} else {
						values.put("type", HostDetailAdpter.RING_COUNT_SETTING);
						values.put("host_id", mHostInfo.id);
						// The URI returned by insert is queried as is. The row read back becomes
						// mHostInfo.otherColumns, so the next save updates it.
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
	 * Converts the index back to the label value. For example, sPwd "1234" and position 2 give
	 * "1234843#".
	 */
	private String createSMS() {
		StringBuilder builder = new StringBuilder(0);
		builder.append(PREFIX_SET_RING_COUNT);
		builder.append(mSelectedRingCount + 1);
		builder.append(SEPARATOR);
		String result = builder.toString();
		builder.setLength(0);
		return result;

	}

	@Override
	public void save() {
	}

	/**
	 * Shows the progress dialog and requests SEND_SMS through Acp from the worker thread. The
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
								// Each part from divideMessage goes as its own SMS to
								// mHostInfo.phone, with no sent or delivery intents.
								ArrayList<String> strings = manager.divideMessage(createSMS());
								for (String s : strings) {
									manager.sendTextMessage(mHostInfo.phone, null, s, null, null);
								}
								// Saving follows sending, so the stored index matches the count
								// last sent.
								saveHostSettings(0);
							}

							@Override
							public void onDenied(List<String> permissions) {
							}
						});

				// The index is stored in onGranted, with the SMS, so a denial stores nothing.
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
	 * Copies the first row into an array in PROJECTION order and closes the cursor. A null or
	 * empty cursor leaves otherColumns unchanged, and a null host is replaced by a new HostInfo.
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

	/**
	 * Always passes: every spinner position is a valid count.
	 */
	@Override
	public int check() {
		return -1;
	}

}
