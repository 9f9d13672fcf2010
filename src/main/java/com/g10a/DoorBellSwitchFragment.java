/*
 * Lets the user pick a doorbell switch state from a spinner, sends it to the host's phone by SMS,
 * and stores it in the host detail table. The spinner position itself is the value: it is kept in
 * mUploadDoorBellSwitchStatus, set from the stored data1, put after a prefix of the setup password
 * plus "86", and written back as data1. send asks for SEND_SMS on a background task and, once it
 * is granted, sends and then calls saveHostSettings. updateHostInfoByCusor reads an inserted row
 * back, so later saves update it.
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

import java.util.List;

public class DoorBellSwitchFragment extends Fragment implements HostDetailSettingsAction {
	private static final String DOOR_BELL_SWITCH_STATUS = "86";
	private static final String SEPARATOR = "#";
	private String PREFIX_BASE = "";
	private HostInfo mHostInfo;
	/**
	 * Zero-based spinner position; the SMS and the database hold the same number.
	 */
	private int mUploadDoorBellSwitchStatus;
	
	/**
	 * Each selection replaces the value that will be sent and stored.
	 */
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mUploadDoorBellSwitchStatus = position;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * hostInfo must not be null, because sPwd is read here.
	 */
	static DoorBellSwitchFragment newInstance(HostInfo hostInfo) {
		DoorBellSwitchFragment doorBellSwitch = new DoorBellSwitchFragment();
		doorBellSwitch.mHostInfo = hostInfo;
		// The prefix is this host's setup password plus "86".
		doorBellSwitch.PREFIX_BASE = hostInfo.sPwd + DOOR_BELL_SWITCH_STATUS;
		return doorBellSwitch;
	}
	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public DoorBellSwitchFragment() {}
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.door_bell_switch_fragment, container, false);
		Spinner doorBellSwitchSpn = (Spinner) view.findViewById(R.id.door_bell_switch_status);
		doorBellSwitchSpn.setOnItemSelectedListener(mOnItemSelectedListener);
		
		if(null != mHostInfo && null != mHostInfo.otherColumns){
			String[] items = mHostInfo.otherColumns.getItems();
			// data1 holds the position saved by an earlier send, so the spinner reopens on it.
			int position = Utils.parseInt(items[3]);
			mUploadDoorBellSwitchStatus = position;
			doorBellSwitchSpn.setSelection(position);
		}
		return view;
	}
	
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;
	/**
	 * cancel(false) leaves a running task alone; a task that has not started yet returns at its
	 * isCancelled check.
	 */
	private void saveHostSettings(int settingsType){
		if(null != mSaveSettingsTask){
			mSaveSettingsTask.cancel(false);
		}
		mSaveSettingsTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				if(isCancelled()){
					return null;
				}
				
				ContentResolver contentResolver = getActivity().getContentResolver();
				ContentValues values = new ContentValues();
				
				// Stored as an integer, and read back as a string by updateHostInfoByCusor.
				values.put("data1", mUploadDoorBellSwitchStatus);
				
				if(null != mHostInfo){
					// An update changes only data1. type and host_id are written only when a new
					// row is inserted, which is read back so the next send updates it.
					if(null != mHostInfo.otherColumns){
						String[] item = mHostInfo.otherColumns.getItems();
						Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(item[0]));
						contentResolver.update(uri, values, null, null);
					} else {
						values.put("type", HostDetailAdpter.DOORBELL_SWITCH_SETTING);
						values.put("host_id", mHostInfo.id);
						updateHostInfoByCusor(mHostInfo, contentResolver.query(contentResolver.insert(
								HostDetailTable.CONTENT_URI, values), PROJECTION, null, null, null));
					}
				}
				return null;
			}
		};
		mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	/**
	 * Example: with setup password "1234", PREFIX_BASE is "123486", and position 1 gives
	 * "1234861#".
	 */
	private String createSMS() {
		StringBuilder sb = new StringBuilder(0);
		sb.append(PREFIX_BASE);
		sb.append(mUploadDoorBellSwitchStatus);
		sb.append(SEPARATOR);
		String ret = sb.toString();
		sb.setLength(0);
		return ret;
	}

	
	@Override
	public int check() {
		// Any spinner position is accepted, so this always returns -1, the value that means no
		// error.
		return -1;
	}

	@Override
	public void send() {
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				if(isCancelled()){
					return null;
				}
				// The setting is sent and saved only once SEND_SMS is granted.
				Acp.getInstance(getActivity().getApplicationContext()).request(new AcpOptions.Builder()
				.setPermissions(Manifest.permission.SEND_SMS)
				.build(),
				new AcpListener() {
				    @Override
				    public void onGranted() {
						SmsManager smsManager = SmsManager.getDefault();
		        		// Long text is split into several SMS parts, each sent to the host's
		        		// phone.
		        		List<String> divideMessage = smsManager.divideMessage(createSMS());
		        		for (String text : divideMessage) {//应对短信内容过长
		        			smsManager.sendTextMessage(mHostInfo.phone, null, text, null, null);
						}
						// The choice is stored only after the parts have been handed to
						// SmsManager.
						saveHostSettings(0);
				    }
			
				    @Override
				    public void onDenied(List<String> permissions) {}
				});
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
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void [])null);
	}
	/**
	 * Does nothing; the setting is stored by send through saveHostSettings.
	 */
	@Override
	public void save() {
	}

	/**
	 * Four columns, whose order is the index order of otherColumns items used above.
	 */
	static final String[] PROJECTION = new String[]{
		"_id",		// 0
		"host_id",	// 1
		"type",		// 2
		"data1",	// 3
	};
	static final String SELECTION = "host_id=? AND type=?";
	/**
	 * Copies only the cursor's first row into a String array in PROJECTION order and always closes
	 * the cursor. A null or empty cursor leaves otherColumns unchanged, and a null hostInfo is
	 * replaced by a new one.
	 */
	static HostInfo updateHostInfoByCusor(HostInfo hostInfo, Cursor cursor) {
		int length = PROJECTION.length;
		String[] cVs = null;
		if(null != cursor){
			if(cursor.moveToFirst()){
				cVs = new String[length];
				int indexId = cursor.getColumnIndex("_id");
				int indexHostId = cursor.getColumnIndex("host_id");
				int indexType = cursor.getColumnIndex("type");
				int indexSwitchStatus = cursor.getColumnIndex("data1");
				cVs[0] = String.valueOf(cursor.getInt(indexId));
				cVs[1] = String.valueOf(cursor.getInt(indexHostId));
				cVs[2] = String.valueOf(cursor.getInt(indexType));
				cVs[3] = cursor.getString(indexSwitchStatus);
			}
			cursor.close();
		}
		if(null == hostInfo){
			hostInfo = new HostInfo();
		}
		if(null != cVs){
			hostInfo.otherColumns = new ArrayColumns(cVs);
		}
		return hostInfo;
	}
	
}
