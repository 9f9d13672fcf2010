/*
 * Lets the user pick a delay or duration of 1 to 180 for one alarm-host setting and sends it to
 * the host by SMS. The spinner position is kept in mSelectedTime, restored from the host's stored
 * row in onCreateView. In send, after SEND_SMS is granted, createSMS builds the text that goes to
 * the host's phone. saveDelayTime then writes the position to the host detail provider, updating
 * the row held in mHostInfo.otherColumns or inserting one and reading it back into that field. The
 * three-way branch on mType picks both the title and the message prefix.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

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

public class SetDelayTimeFragment extends Fragment implements HostDetailSettingsAction {

    private HostInfo mHostInfo;
    /**
     * Set by newInstance from this instance's host; createSMS picks one by type.
     */
    private String PREFIX_SET_ARM_DELAY_TIME = ""; /* 布防延时时间设置完成 */
    private String PREFIX_SET_ALARM_DELAY_TIME = ""; /* 报警声音响应延时时间设置完成 */
    private String PREFIX_ALARMING_SIREN_DURATION = ""; /* 报警声响时间按 */
    /**
     * Ends every message; the two-digit sub-prefixes after the host's password pick which setting
     * the host changes.
     */
    private static final String SEPARATOR = "#";
    private static final String SUB_PREFIX_SET_ARM_DELAY_TIME = "44";
    private static final String SUB_PREFIX_SET_ALARM_DELAY_TIME = "45";
    private static final String SUB_PREFIX_ALARMING_SIREN_DURATION = "46";
    /**
     * Zero-based spinner position, 0 to 179, not the value shown or sent; the stored data1 column
     * holds this position too.
     */
    private int mSelectedTime;
    /**
     * Any value other than the two HostDetailAdpter constants compared below selects the
     * siren-duration variant.
     */
    private int mType = 7;
    /**
     * Holds the latest save task so a new save can cancel one that has not yet started.
     */
    private AsyncTask<Void, Void, Void> mSaveSettingsTask;
    /**
     * The column order fixes the array indices used elsewhere: data[0] is the row id and data[3]
     * the saved position.
     */
    static final String[] PROJECTION = new String[] {
            "_id",
            "host_id",
            "type",
            "data1",
    };
    static final String SELECTION = "host_id=? AND type=?";

    /**
     * item must not be null, because its password is read at once to build all three prefixes.
     */
    static SetDelayTimeFragment newInstance(HostInfo item, int type) {
        SetDelayTimeFragment fragment = new SetDelayTimeFragment();
        fragment.mHostInfo = item;
        fragment.mType = type;
        fragment.PREFIX_SET_ARM_DELAY_TIME = item.sPwd + SUB_PREFIX_SET_ARM_DELAY_TIME;
        fragment.PREFIX_SET_ALARM_DELAY_TIME = item.sPwd + SUB_PREFIX_SET_ALARM_DELAY_TIME;
        fragment.PREFIX_ALARMING_SIREN_DURATION = item.sPwd + SUB_PREFIX_ALARMING_SIREN_DURATION;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_delay_time_fragment, container, false);

        TextView title = (TextView) view.findViewById(R.id.set_delay_time_label);
        if (mType == HostDetailAdpter.SET_ARM_DELAY_TIME) {
            title.setText(R.string.set_arm_delay_time_sub);
        } else if (mType == HostDetailAdpter.SET_ALARM_DELAY_TIME) {
            title.setText(R.string.set_alarm_delay_time_sub);
        } else {
            title.setText(R.string.alarming_siren_duration);
        }

        Spinner spinner = (Spinner) view.findViewById(R.id.set_delay_time);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getSpinnerLabels(180));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Only the position is recorded here; nothing is sent or saved until send runs.
                mSelectedTime = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter must be set first, otherwise it resets the saved selection.
        spinner.setAdapter(adapter);
        if (mHostInfo != null) {
            // With no stored row the spinner stays on its first entry and mSelectedTime keeps its
            // current value.
            if (mHostInfo.otherColumns != null) {
                final String[] data = mHostInfo.otherColumns.getItems();
                mSelectedTime = Utils.parseInt(data[3]);
                spinner.setSelection(mSelectedTime);
            }
        }

        return view;
    }

    /**
     * Label i is the text of i + 1, e.g. size 3 gives "1", "2", "3".
     */
    private String[] getSpinnerLabels(int size) {
        String[] labels = new String[size];
        int index;
        for (index = 0; index < size; index++) {
            labels[index] = String.valueOf(index + 1);
        }
        return labels;
    }

    /**
     * With an existing row the position is written by update through the row's _id; without one a
     * row is inserted with type and host_id, then cached in mHostInfo.
     */
    private void saveDelayTime(final int time) {
        if (mSaveSettingsTask != null) {
            // cancel(false) does not interrupt a running task; only the isCancelled check at the
            // start of the new body stops a task that has not begun.
            mSaveSettingsTask.cancel(false);
        }
        mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled())
                    return null;

                final ContentResolver resolver = getActivity().getContentResolver();
                final ContentValues values = new ContentValues();
                // mSelectedTime is read when the task runs, so it stores the selection current at
                // that moment.
                values.put("data1", mSelectedTime);
                if (mHostInfo != null) {
                    if (mHostInfo.otherColumns != null) {
                        final String[] data = mHostInfo.otherColumns.getItems();
                        resolver.update(ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE,
                                Long.valueOf(data[0])), values, null, null);
                    } else {
                        values.put("type", mType);
                        values.put("host_id", mHostInfo.id);
                        // The new row is read back, so the next send updates it.
                        updateHostInfoByCusor(mHostInfo, resolver.query(
                                resolver.insert(HostDetailTable.CONTENT_URI, values), PROJECTION, null, null, null));
                    }
                }
                return null;
            }
        };
        // The thread-pool executor lets this run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * For example, the arm-delay type with host password P and position 29 gives P4430#.
     */
    private String createSMS() {
        String prefix = null;
        StringBuilder sb = new StringBuilder(0);
        if (mType == HostDetailAdpter.SET_ARM_DELAY_TIME) {
            prefix = PREFIX_SET_ARM_DELAY_TIME;
        } else if (mType == HostDetailAdpter.SET_ALARM_DELAY_TIME) {
            prefix = PREFIX_SET_ALARM_DELAY_TIME;
        } else {
            prefix = PREFIX_ALARMING_SIREN_DURATION;
        }
        // Adding one turns the position back into the label the user saw.
        sb.append(prefix).append(mSelectedTime + 1).append(SEPARATOR);
        String sms = sb.toString();
        sb.setLength(0);
        return sms;
    }

    @Override
    public void send() {
        // The progress dialog is shown before the background step and dismissed once it returns.
        AsyncTask<Void, Void, Void> sendSMSTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled())
                    return null;

                AcpListener acpListener = new AcpListener() {
                    @Override
                    public void onGranted() {
                        final SmsManager sm = SmsManager.getDefault();
                        // divideMessage splits text too long for one SMS, and each part goes out
                        // as its own message with no sent or delivery intents.
                        final ArrayList<String> messages = sm.divideMessage(createSMS());
                        for (String sms : messages) {
                            sm.sendTextMessage(mHostInfo.phone, null, sms, null, null);
                        }
                        // The setting is stored only after the messages are handed to SmsManager.
                        saveDelayTime(0);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                };
                Acp.getInstance(getActivity().getApplicationContext()).request(
                        new AcpOptions.Builder()
                            .setPermissions(Manifest.permission.SEND_SMS)
                            .build(), acpListener);

                // The selection is saved in onGranted, with the SMS, so a denial stores nothing.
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
        };
        sendSMSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Reads only the cursor's first row into four strings in PROJECTION order and attaches them to
     * item. A null or empty cursor leaves otherColumns as it was; a null item is replaced by a new
     * HostInfo, which is returned.
     */
    static HostInfo updateHostInfoByCusor(HostInfo item, Cursor cursor) {
        String[] resu = null;
        final int size = PROJECTION.length;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                resu = new String[size];
                final int id = cursor.getColumnIndex("_id");
                final int hid = cursor.getColumnIndex("host_id");
                final int type = cursor.getColumnIndex("type");
                final int data1 = cursor.getColumnIndex("data1");
                // The three id columns are read as ints and turned into text, while data1 is read
                // as a string.
                resu[0] = String.valueOf(cursor.getInt(id));
                resu[1] = String.valueOf(cursor.getInt(hid));
                resu[2] = String.valueOf(cursor.getInt(type));
                resu[3] = cursor.getString(data1);
            }
            // The cursor is closed whether or not it had a row.
            cursor.close();
        }
        if (item == null)
            item = new HostInfo();
        if (resu != null) {
            item.otherColumns = new ArrayColumns(resu);
        }
        return item;
    }

    @Override
    public int check() {
        return -1;
    }

    @Override
    public void save() {
    }
}
