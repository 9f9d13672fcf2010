/*
 * Edits a host's contact settings: a center number, a user id and two spinner choices. These are
 * built into one SMS and stored in a host detail row. newInstance sets the host and the SMS
 * prefix, and onCreateView fills the fields from the host's otherColumns when present. send asks
 * for the SEND_SMS permission on a background task. When it is granted, the createSMS text goes to
 * the host's phone and saveHostSettings updates or inserts the row. updateHostInfoByCusor turns
 * the first row of a cursor into otherColumns in PROJECTION order.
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

import java.util.List;

public class AdemcoContactFragment extends Fragment
    implements HostDetailSettingsAction {
    /**
     * Order matters. updateHostInfoByCusor fills otherColumns in this order, and onCreateView and
     * saveHostSettings read slots 0 and 3 to 6 by position.
     */
    static final String[] PROJECTION = new String[] {
        "_id",
        "host_id",
        "type",
        "data1",
        "data2",
        "data3",
        "data4",
    };
    static final String SELECTION = "host_id=? AND type=?";


    boolean mDoRecording = false;

    private HostInfo mHostInfo;
    /**
     * Set by newInstance from that host's setup password.
     */
    private String PREFIX_BASE = "";
    private static String SUB_PREFIX_BASE = "50";

    /**
     * These hold spinner positions, not item values. The listener stores pos directly, and the
     * same numbers are sent in the SMS and saved as data3 and data4.
     */
    private int mUploadAlarmData;
    private int mUploadHostStatus;

    private static final String PREFIX_USER_ID = "78";
    private static final String PREFIX_UPLOAD_ALARM_DATA = "73";
    private static final String PREFIX_UPLOAD_HOST_STATUS = "74";
    private static final String SEPARATOR = "#";

    private EditText mAdemcoCenterNo;
    private EditText mUserId;

    private AsyncTask<Void, Void, Void> mSaveSettingsTask;


    /**
     * One listener serves both spinners, and any spinner other than upload_alarm_data is treated
     * as the host status one.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener =
        new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (parent.getId() == R.id.upload_alarm_data) {
                    mUploadAlarmData = pos;
                } else {
                    mUploadHostStatus = pos;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

    static AdemcoContactFragment newInstance(HostInfo info) {
        AdemcoContactFragment f = new AdemcoContactFragment();
        f.mHostInfo = info;
        // Example: a setup password of 1234 gives PREFIX_BASE "123450". info is read directly, so
        // a null info throws NullPointerException here.
        f.PREFIX_BASE = info.sPwd + SUB_PREFIX_BASE;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ademco_contact_fragment,
                                  container, false);
        mAdemcoCenterNo = (EditText) v.findViewById(R.id.ademco_center_no);
        mUserId = (EditText) v.findViewById(R.id.user_id);

        Spinner alarm = (Spinner) v.findViewById(R.id.upload_alarm_data);
        alarm.setOnItemSelectedListener(mOnItemSelectedListener);
        Spinner status = (Spinner) v.findViewById(R.id.upload_host_status);
        status.setOnItemSelectedListener(mOnItemSelectedListener);
        // others follows PROJECTION order, so slots 3 to 6 are data1 to data4. The parsed numbers
        // are used as spinner positions.
        if (mHostInfo != null && mHostInfo.otherColumns != null) {
            String[] others = mHostInfo.otherColumns.getItems();
            setText(mAdemcoCenterNo, others[3]);
            setText(mUserId, others[4]);
            mUploadAlarmData = Utils.parseInt(others[5]);
            alarm.setSelection(mUploadAlarmData);
            mUploadHostStatus = Utils.parseInt(others[6]);
            status.setSelection(mUploadHostStatus);
        }

        return v;
    }

    /**
     * A null or empty value leaves the layout's default text in place.
     */
    private void setText(EditText text, String value) {
        if (!TextUtils.isEmpty(value)) {
            text.setText(value);
        }
    }

    /**
     * Cancelling the pending save keeps only the latest write. cancel(false) does not stop a save
     * that is already running. An existing row is updated by its _id; otherwise a new row of type
     * 6 is inserted for this host and read back, so the next send updates it. Nothing is written
     * when mHostInfo is null.
     */
    private void saveHostSettings(final int index) {
        if (mSaveSettingsTask != null) {
            mSaveSettingsTask.cancel(false);
        }
        mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                // Skips the write when a newer save cancelled this one before it began running.
                if (isCancelled()) {
                    return null;
                }
                ContentResolver cr = getActivity().getContentResolver();
                ContentValues values =  new ContentValues();
                // The field text and spinner positions are read when the task runs on the pool
                // thread, not when the save was requested.
                values.put("data1",
                           getText(mAdemcoCenterNo));
                values.put("data2",
                           getText(mUserId));
                values.put("data3",
                           mUploadAlarmData);
                values.put("data4",
                           mUploadHostStatus);
                if (mHostInfo != null) {
                    if (mHostInfo.otherColumns != null) {
                        String[] others = mHostInfo.otherColumns.getItems();
                        // others[0] is the row _id that updateHostInfoByCusor stored as a string.
                        Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE,
                                                             Long.valueOf(others[0]));
                        cr.update(uri, values, null, null);
                    } else {
                        // Only the insert path sets type and host_id, and an update keeps the
                        // row's existing values for them.
                        values.put("type", HostDetailAdpter.ADEMCO_CONTACT);
                        values.put("host_id", mHostInfo.id);
                        // Querying the URI returned by insert loads the new row into
                        // mHostInfo.otherColumns. That sends later saves to the update branch
                        // instead of inserting again.
                        updateHostInfoByCusor(mHostInfo, cr.query(
                                cr.insert(HostDetailTable.CONTENT_URI, values), PROJECTION, null, null, null));
                    }
                }
                return null;
            }
        }
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Never returns null: a missing field, null text or empty text gives "".
     */
    private String getText(EditText et) {
        String text = "";
        if (et == null || et.getText() == null) {
            return text;
        }
        text = et.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text;
    }

    /**
     * The center number has no prefix of its own and follows PREFIX_BASE directly. Example:
     * PREFIX_BASE "123450", center 5551234, user 0007, alarm position 1 and status position 0 give
     * "1234505551234#780007#731#740#".
     */
    private String createSMS() {
        StringBuilder sb = new StringBuilder(0);
        sb.append(PREFIX_BASE);
        sb.append(getText(mAdemcoCenterNo)).append(SEPARATOR);

        sb.append(PREFIX_USER_ID);
        sb.append(getText(mUserId)).append(SEPARATOR);
        sb.append(PREFIX_UPLOAD_ALARM_DATA).append(mUploadAlarmData).append(SEPARATOR);
        sb.append(PREFIX_UPLOAD_HOST_STATUS).append(mUploadHostStatus).append(SEPARATOR);
        String retValue = sb.toString();
        sb.setLength(0);
        return retValue;
    }

    @Override
    public int check() {
        return -1;
    }

    @Override
    public void save() {
    }

    @Override
    public void send() {
        // The progress dialog opens in onPreExecute and closes in onPostExecute. That runs once
        // doInBackground returns after starting the request, which can be before the user answers
        // or any SMS is sent.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                if (isCancelled()) {
                    return null;
                }
                // This call only starts the permission request. The SMS goes out and the settings
                // are saved in onGranted, so a denial stores nothing.
                Acp.getInstance(getActivity().getApplicationContext())
                    .request(new AcpOptions.Builder()
                             .setPermissions(Manifest.permission.SEND_SMS)
                             .build(),
                             new AcpListener() {
                                 @Override
                                 public void onGranted() {
                                     SmsManager smsManager = SmsManager.getDefault();
                                     // divideMessage splits text longer than one SMS into parts,
                                     // and each part is sent on its own to the host phone. No sent
                                     // or delivery intents are passed, so the outcome is not
                                     // reported back.
                                     for (String text : smsManager.divideMessage(createSMS())) {
                                         smsManager.sendTextMessage(mHostInfo.phone, null, text, null, null);
                                     }
                                     // Settings are written only on this granted path, after every
                                     // part has been handed to SmsManager.
                                     saveHostSettings(0);
                                 }

                                 @Override
                                 public void onDenied(List<String> per) {
                                 }
                             });
                return null;
            }

            @Override
            protected void onPreExecute() {
                getActivity().showDialog(MainActivity.DIALOG_PROGRESS);
            }

            @Override
            protected void onPostExecute(Void v) {
                getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);
            }
        }
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Reads only the first row and closes any non-null cursor. It returns info, or a new HostInfo
     * when info is null. A null or empty cursor leaves otherColumns as it was. Columns are looked
     * up by name, so the cursor's column order does not matter, but the slots always follow
     * PROJECTION order.
     */
    static HostInfo updateHostInfoByCusor(HostInfo info, Cursor cursor) {
        int length = PROJECTION.length;
        String[] items = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                items = new String[length];
                int id, hostId, type;
                int data1, data2, data3, data4;
                id      = cursor.getColumnIndex("_id");
                hostId  = cursor.getColumnIndex("host_id");
                type    = cursor.getColumnIndex("type");
                data1    = cursor.getColumnIndex("data1");
                data2    = cursor.getColumnIndex("data2");
                data3    = cursor.getColumnIndex("data3");
                data4    = cursor.getColumnIndex("data4");

                // _id, host_id and type are read as ints and stored as strings, so all seven slots
                // fit the String[] that ArrayColumns takes.
                items[0] = String.valueOf(cursor.getInt(id));
                items[1] = String.valueOf(cursor.getInt(hostId));
                items[2] = String.valueOf(cursor.getInt(type));
                items[3] = cursor.getString(data1);
                items[4] = cursor.getString(data2);
                items[5] = cursor.getString(data3);
                items[6] = cursor.getString(data4);
            }
            cursor.close();
        }

        if (info == null) {
            info = new HostInfo();
        }

        if (items != null) {
            info.otherColumns = new ArrayColumns(items);
        }
        return info;
    }
}
