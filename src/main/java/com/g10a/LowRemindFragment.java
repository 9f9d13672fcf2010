/*
 * Lets the user pick a low-reminder status from a spinner, sends it to the host's phone as an SMS,
 * and records it in the host detail content provider. The chosen spinner position is kept in
 * mUploadLowRemindStatus, which onCreateView seeds from the host's loaded row. send() asks for the
 * SEND_SMS permission on a background task. Once the permission is granted, it sends the text
 * built by createSMS and then starts saveHostSettings. saveHostSettings updates the stored row by
 * its _id, or inserts a new row and loads it back into the HostInfo through updateHostInfoByCusor.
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

import java.util.ArrayList;
import java.util.List;

public class LowRemindFragment extends Fragment implements HostDetailSettingsAction {

    /**
     * Status code placed right after sPwd at the start of every message this fragment sends.
     */
    private static final String LOW_REMIND_STATUS = "83";
    /**
     * Filled in only by newInstance, so the fragment should be created through that factory.
     */
    private String PREFIX_BASE = "";

    private static final String SEPARATOR = "#";

    private HostInfo mHostInfo;

    /**
     * The spinner position serves as both the digit in the SMS and the stored data1 value, so the
     * spinner entries must line up with the values the host expects.
     */
    private int mUploadLowRemindStatus;

    /**
     * Holds the most recent save task so that starting a new save can cancel one that is still
     * pending.
     */
    private AsyncTask<Void, Void, Void> mSaveSettingsTask;

    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mUploadLowRemindStatus = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * hostInfo must not be null, because sPwd is read from it at once.
     */
    static LowRemindFragment newInstance(HostInfo hostInfo) {
        LowRemindFragment f = new LowRemindFragment();

        f.mHostInfo = hostInfo;

        // Each instance builds its message with the password of its own host.
        f.PREFIX_BASE = hostInfo.sPwd + LOW_REMIND_STATUS;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.low_remind_fragment, container, false);
        Spinner spinnerStatus = (Spinner) view.findViewById(R.id.low_remind_status);
        spinnerStatus.setOnItemSelectedListener(mOnItemSelectedListener);
        // Index 3 is data1, following the PROJECTION order that updateHostInfoByCusor uses to fill
        // otherColumns, so the spinner reopens on the last saved status.
        if (mHostInfo != null && mHostInfo.otherColumns != null) {
            mUploadLowRemindStatus = Utils.parseInt(mHostInfo.otherColumns.getItems()[3]);
            spinnerStatus.setSelection(mUploadLowRemindStatus);
        }
        return view;
    }

    @Override
    public int check() {
        return -1;
    }

    @Override
    public void save() {

    }

    private void saveHostSettings(final int id) {
        // cancel(false) does not interrupt a running task. The old task only stops if it has not
        // yet reached its isCancelled check.
        if (mSaveSettingsTask != null) {
            mSaveSettingsTask.cancel(false);
        }
        mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                ContentResolver resolver = getActivity().getContentResolver();
                ContentValues values = new ContentValues();

                // Stores the same position that createSMS appended to the message.
                values.put("data1", mUploadLowRemindStatus);

                if (mHostInfo != null) {
                    if (mHostInfo.otherColumns != null) {
                        String[] items = mHostInfo.otherColumns.getItems();
                        // items[0] holds the row's _id, so only that single row is updated.
                        resolver.update(ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, Long.valueOf(items[0])), values, null, null);
                    } else {
                        // With no row loaded yet, a new row is inserted keyed by host_id and type,
                        // the same pair that SELECTION filters on, and read back so the next send
                        // updates it.
                        values.put("type", HostDetailAdpter.LOW_REMIND);
                        values.put("host_id", mHostInfo.id);
                        // insert returns the URI of the new row, and querying it fills
                        // otherColumns, so later saves take the update branch above.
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
     * Worked example: with sPwd "1234" and status 2 the result is "1234" + "83" + "2" + "#",
     * giving "1234832#".
     */
    private String createSMS() {
        StringBuilder stringBuilder = new StringBuilder(0);

        stringBuilder.append(PREFIX_BASE);
        stringBuilder.append(mUploadLowRemindStatus);
        stringBuilder.append(SEPARATOR);

        String result = stringBuilder.toString();
        stringBuilder.setLength(0);
        return result;
    }

    @Override
    public void send() {
        // The progress dialog is shown before the permission request and dismissed once
        // doInBackground returns.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                Acp.getInstance(getActivity().getApplicationContext()).request(new AcpOptions.Builder().setPermissions(
                        Manifest.permission.SEND_SMS).build(), new AcpListener() {
                    @Override
                    public void onGranted() {
                        SmsManager manager = SmsManager.getDefault();
                        ArrayList<String> list = manager.divideMessage(createSMS()); // 因为一条短信有字数限制，因此要将长短信拆分
                        for (String text : list) {
                            // No sent or delivery intents are passed, so the send result is never
                            // reported back here.
                            manager.sendTextMessage(
                                    mHostInfo.phone, null, text, null, null); // 发送
                        }
                        // The setting is only persisted after every part of the message has been
                        // handed to SmsManager.
                        saveHostSettings(0);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                });
                // The status is saved in onGranted, with the SMS, so a denial stores nothing.

                return null;
            }

            @Override
            protected void onPreExecute() {
                getActivity().showDialog(MainActivity.DIALOG_PROGRESS);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * This column order fixes the indices of the items array: 0 is _id, 1 is host_id, 2 is type, 3
     * is data1.
     */
    static final String[] PROJECTION = {"_id", "host_id", "type", "data1"};
    /**
     * Selection for looking up a host's row of a given type, taking the host id and the type as
     * its two arguments.
     */
    static final String SELECTION = "host_id=? AND type=?";

    /**
     * Reads only the first row and always closes a non-null cursor. A null or empty cursor leaves
     * otherColumns as it was, and a null hostInfo is replaced by a new HostInfo.
     */
    static HostInfo updateHostInfoByCusor(HostInfo hostInfo, Cursor cursor) {
        String[] items = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                items = new String[PROJECTION.length];
                final int outId = cursor.getColumnIndex("_id");
                final int outHostId = cursor.getColumnIndex("host_id");
                final int outType = cursor.getColumnIndex("type");
                final int outData1 = cursor.getColumnIndex("data1");

                // The integer columns are turned into strings, while data1 is kept as a string and
                // parsed back to a number in onCreateView.
                items[0] = String.valueOf(cursor.getInt(outId));
                items[1] = String.valueOf(cursor.getInt(outHostId));
                items[2] = String.valueOf(cursor.getInt(outType));
                items[3] = cursor.getString(outData1);
            }
            cursor.close();
        }
        if (hostInfo == null) {
            hostInfo = new HostInfo();
        }
        if (items != null) {
            hostInfo.otherColumns = new ArrayColumns(items);
        }

        return hostInfo;
    }


}
