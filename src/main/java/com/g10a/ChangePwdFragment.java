/*
 * Edits a host's operation and setup passwords, sends them to the host's phone as one SMS command,
 * and stores them in the host detail table. onCreateView fills two fields from the stored row or
 * from defaults, and check requires each to be exactly four characters. send asks for SEND_SMS on
 * a background task; once it is granted, it builds the text with createSMS, sends it in parts and
 * calls saveHostSettings to update or insert the row. Each message starts with the current setup
 * password in PREFIX_BASE, and saving replaces that password, so the next message starts with the
 * new one. updateHostInfoByCusor reads an inserted row back into otherColumns, so later saves
 * update that row.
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
import android.widget.EditText;
import android.widget.TextView;

import com.cz.common.ArrayColumns;
import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

public class ChangePwdFragment extends Fragment implements HostDetailSettingsAction {
	private final static String SEPARATOR = "#";
	/**
	 * "30" comes before the operation password and "31" before the setup password, and "#" ends
	 * each field; createSMS joins them in that order.
	 */
	private final static String PREFIX_OPERATION = "30";
	private final static String PREFIX_SET_UP = "31";
	/**
	 * This host's setup password: set by newInstance and replaced when a new one is saved.
	 */
	private String PREFIX_BASE = "";
	/**
	 * Field values used when the host has no stored password row.
	 */
	static final String PWD_OPERATION = "1234";
	static final String PWD_SET_UP = "1234";
	private EditText mPwd1;
	private EditText mPwd2;
	private HostInfo mHostInfo;
	/**
	 * Latest save task; saveHostSettings cancels it before it starts another.
	 */
	private AsyncTask<Void, Void, Void> mSaveSettingsTask;
	
	/**
	 * hostInfo must not be null, because sPwd is read here; an instance made with the empty
	 * constructor has a null mHostInfo and an empty prefix.
	 */
	static ChangePwdFragment newInstance(HostInfo hostInfo) {
		ChangePwdFragment fragment = new ChangePwdFragment();
		fragment.mHostInfo = hostInfo;
		fragment.PREFIX_BASE = hostInfo.sPwd;
		return fragment;
	}
	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public ChangePwdFragment() {}
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.host_sms_numbers_fragment, container, false);
		TextView smsNumberLabel1 = (TextView) view.findViewById(R.id.sms_number_label1);
		TextView smsNumberLabel2 = (TextView) view.findViewById(R.id.sms_number_label2);
		TextView smsNumberLabel3 = (TextView) view.findViewById(R.id.sms_number_label3);
		smsNumberLabel1.setText(R.string.operation_password_sub);
		smsNumberLabel2.setText(R.string.set_up_password_sub);
		smsNumberLabel3.setVisibility(View.GONE);
		mPwd1 = (EditText) view.findViewById(R.id.sms_number1);
		mPwd2 = (EditText) view.findViewById(R.id.sms_number2);
		mPwd1.setHint(R.string.operation_password_hint);
		mPwd2.setHint(R.string.set_up_password_hint);
		EditText smsNumber3 = (EditText) view.findViewById(R.id.sms_number3);
		smsNumber3.setVisibility(View.GONE);
		// Items follow PROJECTION order, so index 3 is data1, the operation password, and index 4
		// is data2, the setup password.
		if(null != mHostInfo && null != mHostInfo.otherColumns){
			String[] items = mHostInfo.otherColumns.getItems();
			setText(mPwd1, items[3]);
			setText(mPwd2, items[4]);
		} else {
			mPwd1.setText(PWD_OPERATION);
			mPwd2.setText(PWD_SET_UP);
		}
		return view;
	}
	
	/**
	 * An empty or null stored value leaves whatever text the layout already gives the field.
	 */
	private void setText(EditText pwd, String text) {
		if(!TextUtils.isEmpty(text)){
			pwd.setText(text);
		}
	}
	
	/**
	 * cancel(false) does not interrupt a task that is already running. A task that has not started
	 * yet returns at its isCancelled check, so only the newest task writes.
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
				values.put("data1", getText(mPwd1));
				values.put("data2", getText(mPwd2));
				if(null != mHostInfo){
					// The host info, this page's prefix and the HostDetailFragment statics change
					// before the database write. Later sends and newInstance calls that read this
					// host's sPwd then build their prefix from the new setup password.
					HostDetailFragment.mOpPwd = mHostInfo.oPwd = getText(mPwd1);
					PREFIX_BASE = HostDetailFragment.mSetupPwd = mHostInfo.sPwd = getText(mPwd2);
					values.put("type", HostDetailAdpter.CHANGE_PASSWORD);
					values.put("host_id", mHostInfo.id);
					// item[0] is the _id of the stored row, so that row is updated. Without a
					// stored row, a new one is inserted with the same values and read back.
					if(null != mHostInfo.otherColumns){
						String[] item = mHostInfo.otherColumns.getItems();
						Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(item[0]));
						contentResolver.update(uri, values, null, null);
					} else {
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
	 * Returns "" for a missing field or missing text and never null, so createSMS and the
	 * four-character checks can use the result directly.
	 */
	private String getText(EditText editText){
		String ret = "";
		if (null != editText && null != editText.getText()) {
			ret = editText.getText().toString();
			if(TextUtils.isEmpty(ret)){
				ret = "";
			}
		}
		return ret;
	}
	
	@Override
	public int check() {
		boolean pwd1 = checkOperationPwdValid();
		boolean pwd2 = checSetUpPwdValid();
		if(pwd1 && pwd2){
			return -1;
		} else if(!pwd1){
			return R.string.operation_password_valid;
		} else {
			return R.string.set_up_password_valid;
		}
	}
	/**
	 * Any four characters pass, letters included: "12a4" is valid, while "123" and "12345" are
	 * not.
	 */
	public boolean checkOperationPwdValid(){
		String text = getText(mPwd1);
		return !(TextUtils.isEmpty(text) ||
				 text.length() != 4);
	}
	public boolean checSetUpPwdValid(){
		String text = getText(mPwd2);
		return !(TextUtils.isEmpty(text) ||
				 text.length() != 4);
	}
	
	/**
	 * Example: with PREFIX_BASE "1234", operation "5678" and setup "8765", the result is
	 * "1234305678#318765#".
	 */
	private String createSMS() {
		StringBuilder sb = new StringBuilder(0);
		sb.append(PREFIX_BASE);
		sb.append(PREFIX_OPERATION);
		sb.append(getText(mPwd1));
		sb.append(SEPARATOR);
		sb.append(PREFIX_SET_UP);
		sb.append(getText(mPwd2));
		sb.append(SEPARATOR);
		String ret = sb.toString();
		sb.setLength(0);
		return ret;
	}
	
	@Override
	public void send() {
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				if(isCancelled()){
					return null;
				}
				// The SMS is sent and the passwords saved only in onGranted, so a denial keeps the
				// old ones.
				Acp.getInstance(getActivity().getApplicationContext()).request(new AcpOptions.Builder()
				.setPermissions(Manifest.permission.SEND_SMS)
				.build(),
            new AcpListener() {
                @Override
                public void onGranted() {
	        		//发送短信
	        		SmsManager smsManager = SmsManager.getDefault();
	        		// divideMessage splits text that is too long for one SMS, and each part goes
	        		// to the host's phone in order.
	        		List<String> divideMessage = smsManager.divideMessage(createSMS());
	        		for (String text : divideMessage) {//应对短信内容过长
	        			smsManager.sendTextMessage(mHostInfo.phone, null, text, null, null);
					}
	        		// The new passwords are stored only after every part has been handed to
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
	 * Does nothing; the passwords are stored by send through saveHostSettings.
	 */
	@Override
	public void save() {
	}

	/**
	 * The column order here is the index order of otherColumns items: onCreateView reads 3 and 4,
	 * and saveHostSettings reads 0 as the row id.
	 */
	static final String[] PROJECTION = new String[]{
		"_id",		// 0
		"host_id",	// 1
		"type",		// 2
		"data1",	// 3
		"data2"		// 4
	};
	/**
	 * The placeholders take the host id first and then a settings type such as
	 * HostDetailAdpter.CHANGE_PASSWORD.
	 */
	static final String SELECTION = "host_id=? AND type=?";
	/**
	 * Copies only the cursor's first row into a String array in PROJECTION order, turning the
	 * integer columns into text, and always closes the cursor. A null or empty cursor leaves
	 * otherColumns as it was, and a null hostInfo is replaced by a new one, which is returned.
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
				int indexOPwd = cursor.getColumnIndex("data1");
				int indexSPwd = cursor.getColumnIndex("data2");
				cVs[0] = String.valueOf(cursor.getInt(indexId));
				cVs[1] = String.valueOf(cursor.getInt(indexHostId));
				cVs[2] = String.valueOf(cursor.getInt(indexType));
				cVs[3] = cursor.getString(indexOPwd);
				cVs[4] = cursor.getString(indexSPwd);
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
