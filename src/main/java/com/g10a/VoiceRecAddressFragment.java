/*
 * Edits one host's voice-recording address and sends it to the host's phone as an SMS, then stores
 * it. newInstance binds the HostInfo and derives the message prefix. onCreateView fills the
 * address field and spinner from the host's stored row, and the spinner listener keeps
 * mSelectedVoiceAction and the checkbox from getDialogView in step. send asks for SEND_SMS and,
 * only when it is granted, builds the text with createSMS, sends it and calls saveAddress.
 * saveAddress updates the stored row, or inserts one and reads it back through
 * updateHostInfoByCusor so later saves update it.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Fragment to edit HostInfo.
 */
public class VoiceRecAddressFragment extends Fragment implements HostDetailSettingsAction {
	/**
	 * Set by newInstance, so it holds the prefix of this instance's host.
	 */
	private String PREFIX_VOICE_REC_ADDRESS = "";
	/**
	 * Placed between the prefix and the typed address when no recording is requested; see
	 * createSMS.
	 */
	private static final String POSTFIX_VOICE_REC_ADDRESS = "000";
	private static final String SEPARATOR = "#";
	private static String SUB_PREFIX_VOICE_REC_ADDRESS = "9";
	/**
	 * Added to the selected voice action index when recording is requested, so index 0 sends 2001
	 * and index 3 sends 2004.
	 */
	private static final int POSTFIX_VOICE_REC_ADDRESS_RECORDING = 2001;

	/**
	 * Supplies the prefix password, the destination phone, the row id and the database host id;
	 * the save and send paths all read it.
	 */
	private HostInfo mHostInfo;

	private EditText mAddress;
	/**
	 * Zero-based spinner position; it is stored in data2 and indexes R.array.recording_actions in
	 * getDialogView.
	 */
	private int mSelectedVoiceAction;
	/**
	 * Chooses the recording branch of createSMS; only the checkbox listener sets it, and
	 * getDialogView's unchecking of the box clears it again.
	 */
	boolean mDoRecording = false;

    /**
     * The latest save task, kept so that a newer save can cancel one that has not started its
     * work.
     */
    private AsyncTask<Void, Void, Void> mSaveSettingsTask;

	/**
	 * Create a new VoiceRecAddressFragment.
	 * @param hostInfo
	 * 		The host whose sPwd prefixes the SMS.
	 */
	static VoiceRecAddressFragment newInstance(HostInfo hostInfo) {
		VoiceRecAddressFragment fragment = new VoiceRecAddressFragment();
		fragment.mHostInfo = hostInfo;
		// The prefix is the host's sPwd followed by "9", so with sPwd P every message starts "P9".
		fragment.PREFIX_VOICE_REC_ADDRESS = hostInfo.sPwd + SUB_PREFIX_VOICE_REC_ADDRESS;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.voice_rec_address_fragment, container, false);
		mAddress = (EditText) view.findViewById(R.id.address);
		final Spinner spinner = (Spinner) view.findViewById(R.id.voice_recording);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
				mSelectedVoiceAction = index;
				// Update mDoRecording and the checkbox text
				getDialogView();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});

        // A stored row follows the layout updateHostInfoByCusor writes: items[3] is data1, the
        // address, and items[4] is data2, the action index.
        if (mHostInfo != null && mHostInfo.otherColumns != null) {
            String[] items = mHostInfo.otherColumns.getItems();
            setText(mAddress, items[3]);
            mSelectedVoiceAction = Utils.parseInt(items[4]);
            // The stored index must fit both the spinner's items and the recording_actions array,
            // since getDialogView indexes that array with it.
            spinner.setSelection(mSelectedVoiceAction);
        }
        return view;
	}

	View mDialogView;
	CheckBox mRecordingCheckBox;
    String[] mChoices;
	/**
	 * Inflates the checkbox view once and reuses it on later calls. Each call unchecks the box,
	 * which through the listener clears mDoRecording if it was set, and relabels it with the
	 * choice at mSelectedVoiceAction. The fragment must be attached, because the method uses
	 * getActivity and getResources.
	 */
	public View getDialogView() {
		if (mDialogView == null) {
			mDialogView = getActivity().getLayoutInflater().inflate(R.layout.list_item_checkbox, null);
			mRecordingCheckBox = (CheckBox) mDialogView.findViewById(R.id.recording);
			mChoices = getResources().getStringArray(R.array.recording_actions);
			mRecordingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mDoRecording = isChecked;
				}
			});
		}
		mRecordingCheckBox.setChecked(false);
        mRecordingCheckBox.setText(mChoices[mSelectedVoiceAction]);
		return mDialogView;
	}

	public int getSpinnerValue() {
		return mSelectedVoiceAction;
	}

    /**
     * Writes the text only when it is non-empty, so a null or empty stored value keeps whatever
     * the field already shows.
     */
    private void setText(EditText editText, String text) {
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
        }
    }
	
	/* (non-Javadoc)
	 * @see com.cz.common.HostDetailSettingsAction#check()
	 */
	@Override
	public int check() {
		return -1;
	}

	@Override
	public void save() {
		
	}
	
	//
	// This is a database structure:
	//
	// _id  host_id type  data1  data2
	//
	static final String[] PROJECTION = new String[] {
		"_id",
		"host_id",
		"type",
		"data1",
		"data2"
	};
	static final String SELECTION = "host_id=?" + " AND " + 
		"type=?";

	/**
	 * Save the address and the selected voice action.
	 */
	private void saveAddress(int id) {
	    // cancel(false) does not interrupt a running task; it only makes the isCancelled check
	    // below skip a task that has not begun.
	    if (mSaveSettingsTask != null) {
	        mSaveSettingsTask.cancel(false);
	    }
	    mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                // Runs on a pool thread, and getActivity must still return the activity when the
                // task starts.
                final ContentResolver resolver = getActivity().getContentResolver();
                final ContentValues values = new ContentValues();
                values.put("data1", getText(mAddress));
                values.put("data2", mSelectedVoiceAction);
                if (mHostInfo != null) {
                    if (mHostInfo.otherColumns != null) {
                        // Update
                        String[] items = mHostInfo.otherColumns.getItems();
                        // items[0] is the row's _id as text; Long.valueOf throws if it is not a
                        // number.
                        Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(items[0]));
                        // Only data1 and data2 change; the row keeps the type and host_id it was
                        // inserted with.
                        resolver.update(uri, values, null, null);
                    } else {
                        // Insert, and read the row back so the next send updates it
                        values.put("type", HostDetailAdpter.VOICE_REC_ADDRESS);
                        values.put("host_id", mHostInfo.id);
                        // The helper changes mHostInfo in place, so its return value is not needed
                        // here. If the query yields no row, otherColumns stays null and a later
                        // save inserts again.
                        updateHostInfoByCusor(mHostInfo, resolver.query(
                                resolver.insert(HostDetailTable.CONTENT_URI, values), PROJECTION, null, null, null));
                    }
                }
                return null;
            }
	        
	    };
	    mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Returns "" for a missing field or missing text, so neither the stored value nor the SMS ever
	 * contains "null".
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

	/**
	 * Builds one command: the prefix, then either the action index plus 2001 or "000" followed by
	 * the address, then "#". With sPwd P and address 123 this gives "P9000123#". With recording on
	 * and action 1 it gives "P92002#", and the address is left out.
	 */
	private String createSMS() {
		final StringBuilder buf = new StringBuilder(0);
		buf.append(PREFIX_VOICE_REC_ADDRESS);
		buf.append(mDoRecording ? String.valueOf(mSelectedVoiceAction + POSTFIX_VOICE_REC_ADDRESS_RECORDING) : POSTFIX_VOICE_REC_ADDRESS + getText(mAddress));
		buf.append(SEPARATOR);
		String sms = buf.toString();
		buf.setLength(0);
		return sms;
	}

	/* (non-Javadoc)
	 * @see com.cz.common.HostDetailSettingsAction#send()
	 */
	@Override
	public void send() {
		// onPreExecute and onPostExecute run on the main thread and show and dismiss the progress
		// dialog around doInBackground; the SMS itself goes out from the Acp callback.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... arg0) {
				if (isCancelled()) {
					return null;
				}
				// The address is saved in onGranted, with the SMS, so a denial stores nothing.
				Acp.getInstance(getActivity().getApplicationContext()).request(new AcpOptions.Builder()
						.setPermissions(Manifest.permission.SEND_SMS)
						.build(),
		                new AcpListener() {
		                    @Override
		                    public void onGranted() {
		                        // divideMessage splits text longer than one SMS into parts, and
		                        // each part is sent as its own message to the host's phone. The
		                        // null intents mean no sent or delivery status is reported.
		                        SmsManager sms = SmsManager.getDefault();
		                		List<String> parts = sms.divideMessage(createSMS());
		                		for (String part : parts) {
		                			sms.sendTextMessage(mHostInfo.phone, null, part, null, null);
		                		}
		                		// Saving only after sending keeps the stored row matching the last
		                		// command sent to the host.
		                		saveAddress(0);
		                    }
		                    @Override
		                    public void onDenied(List<String> permissions) {
		                    }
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
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

    /**
     * Reads only the first row of the cursor into a five-item array ordered like PROJECTION,
     * turning the three integer columns into strings, and then closes the cursor. A null or empty
     * cursor leaves info.otherColumns untouched. A null info is replaced by a new HostInfo, and
     * the object returned is the one that was changed.
     */
    static HostInfo updateHostInfoByCusor(HostInfo info,
            Cursor cursor) {
        String[] values = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int columnCount = PROJECTION.length;
                values = new String[columnCount];
                int idIndex = cursor.getColumnIndex("_id");
                int hostIdIndex = cursor.getColumnIndex("host_id");
                int typeIndex = cursor.getColumnIndex("type");
                int data1Index = cursor.getColumnIndex("data1");
                int data2Index = cursor.getColumnIndex("data2");
                values[0] = String.valueOf(cursor.getInt(idIndex));
                values[1] = String.valueOf(cursor.getInt(hostIdIndex));
                values[2] = String.valueOf(cursor.getInt(typeIndex));
                values[3] = cursor.getString(data1Index);
                values[4] = cursor.getString(data2Index);
            }
            cursor.close();
        }
        if (info == null) {
            info = new HostInfo();
        }
        if (values != null) {
            info.otherColumns = new ArrayColumns(values);
        }
        return info;
    }
}
