/*
 * Lets the user pick a voice action for one zone from a spinner, sends that choice by SMS to the
 * host's phone, and then counts the send in the host detail table. newInstance supplies the
 * message prefix, the host and a zero-based zone index. The spinner listener keeps the chosen
 * position in a field, which createSMS reads. send asks for SEND_SMS through Acp. When it is
 * granted, send sends every part of the message and calls saveZoneVoice, which increments data2 on
 * the zone's row or inserts the row with a count of 1.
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
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.cz.common.Utils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.ArrayList;
import java.util.List;

public class ZoneVoiceRecordingFragment extends Fragment implements HostDetailSettingsAction {
    private static final String POSTFIX_ZONE_VOICE = "#";
    /**
     * Added to the zone index in the message, so index 0 gives 9201 and index 8 gives 9209.
     */
    private static final int PREFIX_ZONE_VOICE = 9201;
    /**
     * Set by newInstance for this instance.
     */
    private String PREFIX_BASE = "";
    /**
     * Keeps the latest save task so a newer save can cancel it.
     */
    private AsyncTask<Void, Void, Void> mSaveSettingsTask;
    private int mIndex;
    /**
     * Zero-based spinner position; it stays 0 until the spinner reports a selection.
     */
    private int mSelectedVoiceAction;
    private HostInfo mHostInfo;
    private TextView mZoneVoiceLabel;
    /** The application context, for background work that may outlast the activity. */
    private Context mContext;

    static ZoneVoiceRecordingFragment newInstance(String prefix, HostInfo hostInfo, int index) {
        ZoneVoiceRecordingFragment f = new ZoneVoiceRecordingFragment();
        f.mHostInfo = hostInfo;
        f.mIndex = index;
        f.PREFIX_BASE = prefix;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is taken here, so this fragment must be attached to an activity
        // when onCreate runs.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zone_voice_recording_fragment, container, false);
        mZoneVoiceLabel = (TextView) v.findViewById(R.id.zone_number_label);
        // The label is one-based, so index 0 reads as zone 1.
        mZoneVoiceLabel.setText(getString(R.string.zone_voice_label, mIndex + 1));
        Spinner voiceRecording = (Spinner) v.findViewById(R.id.voice_recording);
        voiceRecording.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mSelectedVoiceAction = pos;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
    }

    /**
     * Joins PREFIX_BASE, 9201 plus the zone index, the one-based action and "#". For index 3 and
     * spinner position 1 the text after the prefix is "92042#".
     */
    private String createSMS() {
        StringBuilder builder = new StringBuilder(0);
        builder.append(PREFIX_BASE);
        builder.append(String.valueOf(PREFIX_ZONE_VOICE + mIndex));
        builder.append(mSelectedVoiceAction + 1);

        builder.append(POSTFIX_ZONE_VOICE);

        String sms = builder.toString();
        builder.setLength(0);
        return sms;
    }

    /**
     * Cancels an earlier save with cancel(false), which does not stop one already running. With no
     * host, nothing is written.
     */
    private void saveZoneVoice(int zoneN) {
        if (mSaveSettingsTask != null) {
            mSaveSettingsTask.cancel(false);
        }
        mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                ContentResolver resolver = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                if (mHostInfo != null) {

                    // An existing row is updated through its _id (item 0), and its data2 count is
                    // raised by one, for example from 1 to 2.
                    if (mHostInfo.otherColumns != null) {
                        Uri uri;
                        int no;
                        String[] line = mHostInfo.otherColumns.getItems();
                        no = Utils.parseInt(line[4]);
                        no++;
                        values.put("data2", no);
                        uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(line[0]));
                        resolver.update(uri, values, null, null);
                    } else {
                        // A new row is tagged with the voice type, the host id and the zone index
                        // in data1, with a count of 1.
                        values.put("type", HostDetailAdpter.CHANGE_ZONE_VOICE);
                        values.put("host_id", mHostInfo.id);
                        values.put("data1", mIndex);
                        values.put("data2", 1);
                        // Read back, so the next send counts up this row.
                        mHostInfo.otherColumns = ZoneVoiceListFragment.updateHostInfoByCusor(mHostInfo,
                                resolver.query(resolver.insert(HostDetailTable.CONTENT_URI, values),
                                        ZoneVoiceListFragment.PROJECTION, null, null, null)).get(mIndex).otherColumns;
                    }

                }
                return null;
            }
        };

        mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Always returns -1.
     */
    @Override
    public int check() {
        return -1;
    }

    public void save() {

    }


    @Override
    public void send() {
        // onPreExecute and onPostExecute run on the UI thread, showing and then dismissing the
        // progress dialog around doInBackground.
        final AsyncTask<Void, Void, Void> sendTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                if (isCancelled()) {
                    return null;
                }
                // The action is sent, and then recorded, only once SEND_SMS is granted.
                Acp.getInstance(mContext).request(new AcpOptions.Builder().setPermissions(Manifest.permission.SEND_SMS).build(), new AcpListener() {

                            @Override
                            public void onGranted() {
                                SmsManager smsManager = SmsManager.getDefault();
                                String content = createSMS();
                                ArrayList<String> textList = smsManager
                                        .divideMessage(content);
                                // divideMessage splits an over-long text, and each part goes to
                                // the host's phone with no sent or delivery intents.
                                for (String text : textList) {
                                    smsManager
                                            .sendTextMessage(mHostInfo.phone,
                                                    null, text, null, null);
                                }
                                saveZoneVoice(0);
                            }

                            @Override
                            public void onDenied(List<String> permissions) {
                            }

                        }
                       );
                return null;
            }

            @Override
            protected void onPreExecute() {
                // getActivity() must be non-null here, so send needs the fragment to be attached.
                getActivity().showDialog(MainActivity.DIALOG_PROGRESS);
            }

            @Override
            protected void onPostExecute(Void result) {
                getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);
            }
        };
        sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
