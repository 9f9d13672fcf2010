/*
 * Lets the user pick a smart-socket setting on five spinners and a text field, sends it to the
 * host as an SMS and keeps it in a host-detail row. onCreateView builds the spinners and, when the
 * host already has a loaded row, restores the text and the five positions from it. The spinner
 * listeners keep mSpinnersSelectIndexs in step with the screen, and both createSMS and
 * saveHostSettings read that array. send asks for the SMS permission and, once it is granted,
 * sends the message and then saves. The save updates the loaded row, or inserts a row and reads it
 * back with updateHostInfoByCusor.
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
import android.widget.ArrayAdapter;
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

import java.util.List;

public class SmartSocketFragment extends Fragment implements
		HostDetailSettingsAction {

	/**
	 * Row filter by host and row type; the two placeholders are bound in that order.
	 */
	static final String SELECTION = "host_id=? AND type=?";

	
	/**
	 * Columns read back from a newly inserted row. Their order is the order of the items in
	 * HostInfo.otherColumns, so item 3 is data1 and items 4 to 8 are the five spinner positions.
	 */
	static final String[] PROJECTION = new String[] {
		"_id", //0
		"host_id", //1
		"type", //2
		"data1",//3
		"data2",//4
		"data3",//5
		"data4",//6
		"data5",//7
		"data6",//8
	};

	private static final String SEPARATOR = "#";
	private static final String SMART_SOCKET_STATUS = "87";
	
	/**
	 * Host password followed by "87". It is set only in newInstance, so it stays empty for an
	 * instance made any other way.
	 */
	private String PREFIX_BASE = "";

	private Spinner[] mSpinners;
	

	/**
	 * Current position of each spinner, indexed like mSpinners. The listeners write it, createSMS
	 * turns it into message digits and saveHostSettings stores it as data2 to data6.
	 */
	private int[] mSpinnersSelectIndexs;

	private static final String UNSELECTED = "- -";

	
	/**
	 * The latest save task; each new save cancels it before starting its own.
	 */
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;

	private EditText mSmartSocketFiveET;
	

	private HostInfo mHostInfo;
	
	/**
	 * The SMS prefix is taken from this instance's host. info must not be null.
	 */
	static SmartSocketFragment newInstance(HostInfo info){
		SmartSocketFragment fragment = new SmartSocketFragment();
		fragment.mHostInfo =info;
		fragment.PREFIX_BASE = info.sPwd + SMART_SOCKET_STATUS;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.smart_socket_fragment,
				container, false);
		
		mSmartSocketFiveET = (EditText) view
				.findViewById(R.id.smart_socket_five_et);

		// Slot order matters: 0 is the first spinner, 1 and 2 are hour and minute, and 3 and 4 are
		// the last two. The stored columns and the message fields follow the same order.
		mSpinners = new Spinner[5];
		
		mSpinnersSelectIndexs = new int[5];
		mSpinners[0] = (Spinner) view.findViewById(R.id.smart_socket_one_sp);
		mSpinners[1] = (Spinner) view
				.findViewById(R.id.smart_socket_two_sp_hour);
		mSpinners[2] = (Spinner) view
				.findViewById(R.id.smart_socket_two_sp_minute);
		mSpinners[3] = (Spinner) view.findViewById(R.id.smart_socket_three_sp);
		mSpinners[4] = (Spinner) view.findViewById(R.id.smart_socket_four_sp);
		
		// The first spinner lists 1 to 20 with no unselected entry, so its position 0 means 1.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getSpinnerOneLabels(20));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinners[0].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							mSpinnersSelectIndexs[0] = pos;
						}

						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
		mSpinners[0].setAdapter(adapter);

		// Spinner Two
		setSpinnerAdapter(mSpinners[1], 24);

		setSpinnerAdapter(mSpinners[2], 60);

		setSpinnerAdapter(mSpinners[3]);

		setSpinnerAdapter(mSpinners[4]);
		
		// Restores a loaded row: item 3 (data1) is the text and items 4 to 8 are the five
		// positions. The positions are stored as numbers but read back as strings, so
		// Utils.parseInt converts them before setSelection.
		if(mHostInfo!=null&&mHostInfo.otherColumns!=null){
			String[] texts = mHostInfo.otherColumns.getItems();
			mSmartSocketFiveET.setText(texts[3]);
			for(int index=0; index <mSpinnersSelectIndexs.length;++index){
				mSpinnersSelectIndexs[index] = Utils.parseInt(texts[index+4]);
				mSpinners[index].setSelection(mSpinnersSelectIndexs[index]);
			}
		}
		
		return view;
	}

	/**
	 * Attaches only a position listener and sets no adapter here. It records the position for slot
	 * 3 or slot 4, chosen by the spinner's view id.
	 */
	private void setSpinnerAdapter(Spinner spinner) {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						switch (parent.getId()) {
						case R.id.smart_socket_three_sp:
							mSpinnersSelectIndexs[3] = pos;
							break;
						case R.id.smart_socket_four_sp:
							mSpinnersSelectIndexs[4] = pos;
							break;
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Fills the spinner with an unselected entry followed by size zero-padded values, and records
	 * the position for slot 1 or slot 2 by view id. For size 24 the list is "- -", then "00" to
	 * "23".
	 */
	private void setSpinnerAdapter(Spinner spinner, int size) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getSpinnerLabels(size));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						switch (parent.getId()) {
						case R.id.smart_socket_two_sp_hour:
							mSpinnersSelectIndexs[1] = pos;
							break;
						case R.id.smart_socket_two_sp_minute:
							mSpinnersSelectIndexs[2] = pos;
							break;
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		spinner.setAdapter(adapter);
	}

	/**
	 * Labels "1" to count; for count 20 that gives twenty entries.
	 */
	private String[] getSpinnerOneLabels(int count) {
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			labels[i] = String.valueOf(i + 1);
		}
		return labels;
	}

	/**
	 * Returns count + 1 labels: "- -" at position 0, then 0 to count - 1 padded to two digits. For
	 * count 60, position 1 is "00", position 10 is "09" and position 60 is "59".
	 */
	private String[] getSpinnerLabels(int count) {
		String[] labels = new String[count + 1];
		labels[0] = UNSELECTED;
		for (int i = 1; i < labels.length; i++) {
			if ((i - 1) < 10) {
				labels[i] = "0" + String.valueOf(i - 1);
			} else {
				labels[i] = String.valueOf(i - 1);
			}
		}

		return labels;
	}

	/**
	 * Maps a position in a getSpinnerLabels list back to its label without building the list.
	 * Position 0 gives an empty string, so an unselected hour or minute adds nothing to the
	 * message; 10 gives "09" and 11 gives "10".
	 */
	private String getSpinnerLabel(int index) {

		String label = "";
		if (index == 0) {
			return label;
		}
		
		int realInt = (index - 1);
		if (realInt < 10) {
			label = "0" + String.valueOf(realInt);
		} else {
			label = String.valueOf(realInt);
		}
		return label;
	}

	/**
	 * Runs the store on the thread pool. cancel(false) does not interrupt a task that is already
	 * running; a cancelled task stops only if it has not yet passed its isCancelled check.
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

				ContentResolver contentResolver = getActivity().getContentResolver();

				ContentValues values = new ContentValues();
				// data1 holds the text and data2 to data6 hold the raw spinner positions, not
				// their labels, so onCreateView can pass them straight to setSelection.
				values.put("data1", getText(mSmartSocketFiveET));
				values.put("data2", mSpinnersSelectIndexs[0]);
				values.put("data3", mSpinnersSelectIndexs[1]);
				values.put("data4", mSpinnersSelectIndexs[2]);
				values.put("data5", mSpinnersSelectIndexs[3]);
				values.put("data6", mSpinnersSelectIndexs[4]);
				
				if (mHostInfo != null) {
					if (mHostInfo.otherColumns != null) {
						String[] temp = mHostInfo.otherColumns.getItems();
						// Updates the loaded row by its _id (item 0). Without a loaded row, a new
						// type-19 row is inserted and read back.
						Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE,
								Long.valueOf(temp[0]));
						contentResolver.update(uri, values, null, null);
					} else {
						values.put("type", HostDetailAdpter.SMART_SOCKET);
						values.put("host_id", mHostInfo.id);
						// Reading the inserted row back sets mHostInfo.otherColumns, so the next
						// save updates this row instead of inserting another.
						updateHostInfoByCusor(mHostInfo, contentResolver.query(contentResolver.insert(
								HostDetailTable.CONTENT_URI, values), PROJECTION, null, null, null));
					}
				}
				return null;
			}
		};
		mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				(Void[]) null);

	}

	


	/**
	 * Builds the prefix, then the first spinner, hour, minute, slot 3, slot 4 and the text, ending
	 * in "#". The first spinner's position is shifted by 2 so that getSpinnerLabel yields its
	 * padded label: position 0 gives "01" and 19 gives "20". Slot 3 is appended as its raw
	 * position and slot 4 as its position plus one. Example: positions 4, 9, 31, 1, 0 and empty
	 * text give prefix + "05" + "08" + "30" + "1" + "1" + "#".
	 */
	private String createSMS() {
		StringBuilder builder = new StringBuilder(0);
		builder.append(PREFIX_BASE);
		builder.append(getSpinnerLabel(mSpinnersSelectIndexs[0] + 2));
		builder.append(getSpinnerLabel(mSpinnersSelectIndexs[1]));
		builder.append(getSpinnerLabel(mSpinnersSelectIndexs[2]));
		builder.append(mSpinnersSelectIndexs[3]);
		builder.append(mSpinnersSelectIndexs[4]+1);
		builder.append(getText(mSmartSocketFiveET));
		builder.append(SEPARATOR);
		String message = builder.toString();
		builder.setLength(0);
		return message;
	}
	
	/**
	 * Returns the field's text, or an empty string when the field or its text is null.
	 */
	private String getText(EditText editText) {
		String text = "";
		if (editText != null && editText.getText() != null) {
			text = editText.getText().toString();
			if (TextUtils.isEmpty(text)) {
				text = "";
			}
		}
		return text;
	}
	
	@Override
	public void send() {
		// onPreExecute shows the progress dialog on the UI thread, and onPostExecute dismisses it
		// once doInBackground has returned.
		AsyncTask<Void, Void, Void> sendTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				// The permission request is made from the background thread. The message is built
				// and sent, and the settings stored, only in onGranted.
				Acp.getInstance(getActivity().getApplicationContext())
				.request(new AcpOptions.Builder()
				.setPermissions(Manifest.permission.SEND_SMS).build(),
						new AcpListener() {
							@Override
							public void onGranted() {
								SmsManager smsManager = SmsManager.getDefault();
								// divideMessage splits a text too long for one SMS into parts.
								// Each part goes to the host phone with no sent or delivery
								// callback.
								for (String temp:smsManager.divideMessage(createSMS())) {
									smsManager.sendTextMessage(mHostInfo.phone,
											null, temp, null, null);
								}
								// The settings are stored only after the send calls.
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
	public void save() {
	}

	@Override
	public int check() {
		return -1;
	}
	
	/**
	 * Reads the first row of cursor into a nine-item array and sets it as the otherColumns of
	 * info, or of a new HostInfo when info is null. A null or empty cursor leaves otherColumns as
	 * it was. The cursor is closed here whenever it is not null.
	 */
	static HostInfo updateHostInfoByCusor(HostInfo info,
			Cursor cursor) {
		String[] data = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int length = PROJECTION.length;
				data = new String[length];
				// Columns are looked up by name, so the cursor's column order does not matter.
				final int _Id = cursor.getColumnIndex("_id"); // 0
				final int host_Id = cursor
						.getColumnIndex("host_id");// 1
				final int typeId = cursor.getColumnIndex("type"); // 2
				final int data1ID = cursor.getColumnIndex("data1");// 3
				final int data2ID = cursor.getColumnIndex("data2");// 4
				final int data3ID = cursor.getColumnIndex("data3");// 5
				final int data4ID = cursor.getColumnIndex("data4");// 6
				final int data5ID = cursor.getColumnIndex("data5");// 7
				final int data6ID = cursor.getColumnIndex("data6");// 8

				// Entries go in PROJECTION order, which onCreateView and saveHostSettings rely on.
				data[0] = String.valueOf(cursor.getInt(_Id));
				data[1] = String.valueOf(cursor.getInt(host_Id));
				data[2] = String.valueOf(cursor.getInt(typeId));
				data[3] = cursor.getString(data1ID);
				data[4] = cursor.getString(data2ID);
				data[5] = cursor.getString(data3ID);
				data[6] = cursor.getString(data4ID);
				data[7] = cursor.getString(data5ID);
				data[8] = cursor.getString(data6ID);
			}
			cursor.close();
		}

		HostInfo hostInfo = info == null ? new HostInfo() : info;
		
		if(data!=null){
			hostInfo.otherColumns = new ArrayColumns(data);
		}
		
		return hostInfo;
	}
}
