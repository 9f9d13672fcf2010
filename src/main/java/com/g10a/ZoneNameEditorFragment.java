/*
 * Lets the user name one zone of a host, sends that name by SMS to the host's phone number, then
 * records it in the host detail table. newInstance supplies the message prefix, the host and a
 * zero-based zone index. onCreateView shows the stored name from item 4 of the host's columns, or
 * a numbered hint when there are none. send asks for SEND_SMS through Acp on a background task.
 * When it is granted, send builds the text with createSMS, sends every part, and then calls
 * saveZoneName to update or insert the row; check and save do no work here.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.ArrayList;
import java.util.List;

public class ZoneNameEditorFragment extends Fragment implements HostDetailSettingsAction {
    private static final String POSTFIX_ZONE_NAME = "#";
    /**
     * Added to the zone index in the message, so index 0 gives 9001 and index 5 gives 9006.
     */
    private static final int PREFIX_ZONE_NAME = 9001;
    /**
     * Set by newInstance for this instance.
     */
    private String PREFIX_BASE = "";
    /**
     * Keeps the most recent save task so a newer save can cancel it.
     */
    private AsyncTask<Void, Void, Void> mSaveSettingsTask;
    private int mIndex;
    private HostInfo mHostInfo;
    private TextView mZoneNameLabel;
    private EditText mZoneName;
    /** The application context, for background work that may outlast the activity. */
    private Context mContext;

    /**
     * The index is zero-based; the label and hint show it plus one.
     */
    static ZoneNameEditorFragment newInstance(String prefix, HostInfo hostInfo, int index) {
        ZoneNameEditorFragment f = new ZoneNameEditorFragment();
        f.mHostInfo = hostInfo;
        f.mIndex = index;
        f.PREFIX_BASE = prefix;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zone_name_editor_fragment, container, false);
        mZoneNameLabel = (TextView) v.findViewById(R.id.zone_number_label);
        mZoneName = (EditText) v.findViewById(R.id.zone_number);
        // The label is one-based, so index 2 is shown as zone 3.
        mZoneNameLabel.setText(getString(R.string.zone_name_label, mIndex + 1));
        if (mHostInfo != null && mHostInfo.otherColumns != null) {
            String[] line = mHostInfo.otherColumns.getItems();
            mZoneName.setText(line[4]);
        } else {
            mZoneName.setHint(getString(R.string.zone_name_label, mIndex + 1));
        }
        return v;
    }

    /**
     * Cancels any earlier save so only the latest is stored; cancel(false) does not stop a save
     * already running. An existing row is updated by its _id; otherwise a new row is inserted
     * and read back, so the next send updates it.
     * With no host nothing is written.
     */
    private void saveZoneName(int zoneN) {
        if (mSaveSettingsTask != null) {
            mSaveSettingsTask.cancel(false);
        }
        mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // A task cancelled before it starts writes nothing.
                if (isCancelled()) {
                    return null;
                }
                ContentResolver resolver = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                // zone name
                values.put("data2", getText(mZoneName));

                String[] line;
                if (mHostInfo != null) {
                    if (mHostInfo.otherColumns != null) {
                        Uri uri;
                        line = mHostInfo.otherColumns.getItems();
                        // Item 0 is the row's _id as a string; Long.valueOf throws
                        // NumberFormatException if it is not a number.
                        uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(line[0]));
                        resolver.update(
                                uri,
                                values, null, null);
                    } else {
                        // The new row is tagged with the host id, the zone-name type and the zone
                        // index in data1.
                        values.put("host_id", mHostInfo.id);
                        values.put("type", HostDetailAdpter.CHANGE_ZONE_NAME);
                        values.put("data1", mIndex);
                        // The inserted row's URI is queried, and the columns of the entry at
                        // mIndex in the returned list are kept on mHostInfo.
                        mHostInfo.otherColumns = HostZoneListFragment.updateHostInfoByCusor(mHostInfo,
                                resolver.query(resolver.insert(HostDetailTable.CONTENT_URI, values),
                                        HostZoneListFragment.PROJECTION, null, null, null)).get(mIndex).otherColumns;
                    }
                }
                return null;
            }
        };

        mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Never returns null: a missing view or missing text yields an empty string.
     */
    private String getText(EditText editTxt) {
        String num = "";
        if (editTxt != null && editTxt.getText() != null) {
            num = editTxt.getText().toString();
            if (TextUtils.isEmpty(num)) {
                num = "";
            }
        }
        return num;
    }

    /**
     * Joins PREFIX_BASE, 9001 plus the zone index, the typed name and "#". For index 2 and name
     * "Door" the text after the prefix is "9003Door#".
     */
    private String createSMS() {
        StringBuilder builder = new StringBuilder(0);
        builder.append(PREFIX_BASE);
        builder.append(String.valueOf(PREFIX_ZONE_NAME + mIndex));
        builder.append(getText(mZoneName));

        builder.append(POSTFIX_ZONE_NAME);

        String sms = builder.toString();
        builder.setLength(0);
        return sms;
    }

    /**
     * Always returns -1.
     */
    public int check() {
        return -1;
    }

    public void save() {

    }

    /**
     * The SMS is sent, and the name then saved, only from onGranted.
     */
    public void send() {
        // The progress dialog is shown before doInBackground on the UI thread and dismissed after
        // it returns, also on the UI thread.
        final AsyncTask<Void, Void, Void> sendTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                if (isCancelled()) {
                    return null;
                }
                Acp.getInstance(mContext)
                        .request(
                                new AcpOptions.Builder()
                                        .setPermissions(
                                                Manifest.permission.SEND_SMS)
                                        .build(), new AcpListener() {

                                    @Override
                                    public void onGranted() {
                                        SmsManager smsManager = SmsManager.getDefault();
                                        String content = createSMS();
                                        // divideMessage splits text too long for one SMS, and each
                                        // part is sent in order.
                                        ArrayList<String> textList = smsManager.divideMessage(content);
                                        for (String text : textList) {
                                            // No sent or delivery intents are passed, so this code
                                            // gets no report of success or failure.
                                            smsManager.sendTextMessage(mHostInfo.phone, null, text, null, null);
                                        }
                                        saveZoneName(0);
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {
                                    }

                                });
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
