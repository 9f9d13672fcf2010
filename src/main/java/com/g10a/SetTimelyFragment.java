/*
 * Lets the user edit three timed schedule entries for one host, each an hour, a minute and a free
 * text field, labelled as arm or disarm entries depending on the type passed to newInstance. The
 * six spinner positions live in mSpinnersSelectIndexs, which the spinner listeners keep current;
 * onCreateView fills it from the host's stored row in otherColumns. send() clears half-filled
 * entries, builds one SMS from the positions and texts and, once SEND_SMS is granted, texts it to
 * the host's phone. It then stores the same values in a host detail row through the
 * ContentResolver, inserting a row the first time and updating it by _id afterwards.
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
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

public class SetTimelyFragment extends Fragment implements HostDetailSettingsAction {
    /**
     * Fixed codes put before each of the three entries in createSMS; the arm set is used when
     * mType equals HostDetailAdpter.SET_TIMELY_ARM, the disarm set otherwise.
     */
    private static final String PREFIX_TIMELY_ARM1 = "33";
    private static final String PREFIX_TIMELY_ARM2 = "34";
    private static final String PREFIX_TIMELY_ARM3 = "35";
    private static final String PREFIX_TIMELY_DISARM1 = "36";
    private static final String PREFIX_TIMELY_DISARM2 = "37";
    private static final String PREFIX_TIMELY_DISARM3 = "38";
    /**
     * Set from item.sPwd in newInstance and written first in every message createSMS builds.
     */
    private String PREFIX_TIMELY = "";
    /**
     * Label for spinner position 0, which means no value; a real value v sits at position v + 1.
     */
    private static final String UNSELECTED = "- -";
    private static final String SEPARATOR = "#";

    /**
     * Column order that updateHostInfoByCusor follows, so columns[0] is _id, [3] to [8] hold the
     * six spinner positions (data1 to data6) and [9] to [11] the three texts (data7 to data9).
     */
    static final String[] PROJECTION = new String[]{"_id",
            "host_id",
            "type",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data9"};

    /**
     * Arguments are the host id, then the type, which matches the type column that saveHostSettings
     * inserts.
     */
    static final String SELECTION = "host_id=? AND type=?";

    /**
     * 6个定时器小时、分钟
     */
    private Spinner[] mSpinners;
    /**
     * Positions of the six spinners, in the same order as mSpinners; 0 means unselected. These,
     * not the spinners, are what createSMS and saveHostSettings read.
     */
    private int[] mSpinnersSelectIndexs;
    /**
     * Free text sent and stored after each entry's time; entry one goes to data7, two to data8,
     * three to data9.
     */
    private EditText mTimeWeekOneET;
    private EditText mTimeWeekTwoET;
    private EditText mTimeWeekThreeET;
    //data
    private HostInfo mHostInfo;
    /**
     * 10-设置定时布防   其他-设置定时撤防
     */
    private int mType = 10;

    /**
     * Last save task started, kept so a new save can cancel one still waiting.
     */
    private AsyncTask<Void, Void, Void> mSaveSettingsTask;

    /**
     * Sets fields directly instead of using arguments, so the host, type and message prefix exist
     * only on this instance. item must not be null, since sPwd is read from it.
     */
    static SetTimelyFragment newInstance(HostInfo item, int type) {
        SetTimelyFragment f = new SetTimelyFragment();
        f.mHostInfo = item;
        f.mType = type;
        f.PREFIX_TIMELY = item.sPwd;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_timely_fragment, container, false);

        TextView set_timely_label_1 = (TextView) view.findViewById(R.id.set_timely_label_1);
        TextView set_timely_label_2 = (TextView) view.findViewById(R.id.set_timely_label_2);
        TextView set_timely_label_3 = (TextView) view.findViewById(R.id.set_timely_label_3);

        mTimeWeekOneET = (EditText) view.findViewById(R.id.time_week_one_et);
        mTimeWeekTwoET = (EditText) view.findViewById(R.id.time_week_two_et);
        mTimeWeekThreeET = (EditText) view.findViewById(R.id.time_week_three_et);

        // Any type other than SET_TIMELY_ARM gets the disarm labels.
        if (mType == HostDetailAdpter.SET_TIMELY_ARM) {
            String label = getString(R.string.set_timely_arm);
            set_timely_label_1.setText(label + " 1");
            set_timely_label_2.setText(label + " 2");
            set_timely_label_3.setText(label + " 3");
        } else {
            String label = getString(R.string.set_timely_disarm);
            set_timely_label_1.setText(label + " 1");
            set_timely_label_2.setText(label + " 2");
            set_timely_label_3.setText(label + " 3");
        }

        // Even indexes are hour spinners (24 values), odd indexes minute spinners (60 values);
        // entry n uses indexes 2n and 2n + 1.
        mSpinners = new Spinner[6];
        mSpinnersSelectIndexs = new int[6];
        mSpinners[0] = (Spinner) view.findViewById(R.id.timely_hour_1);
        mSpinners[1] = (Spinner) view.findViewById(R.id.timely_minute_1);
        mSpinners[2] = (Spinner) view.findViewById(R.id.timely_hour_2);
        mSpinners[3] = (Spinner) view.findViewById(R.id.timely_minute_2);
        mSpinners[4] = (Spinner) view.findViewById(R.id.timely_hour_3);
        mSpinners[5] = (Spinner) view.findViewById(R.id.timely_minute_3);

        //小时Spinner 参数
        setSpinnerAdapter(mSpinners[0], 24);
        //分钟Spinner 参数
        setSpinnerAdapter(mSpinners[1], 60);
        //小时Spinner 参数
        setSpinnerAdapter(mSpinners[2], 24);
        //分钟Spinner 参数
        setSpinnerAdapter(mSpinners[3], 60);
        //小时Spinner 参数
        setSpinnerAdapter(mSpinners[4], 24);
        //分钟Spinner 参数
        setSpinnerAdapter(mSpinners[5], 60);


        //显示已经设置的值
        if (mHostInfo != null) {
            if (mHostInfo.otherColumns != null) {
                // The stored spinner positions are restored as positions, not as times: a stored 9
                // selects "08". Without a stored row the spinners stay at their first item and the
                // text fields keep their layout defaults.
                String[] columns = mHostInfo.otherColumns.getItems();
                for (int i = 0; i < 6; i++) {
                    mSpinnersSelectIndexs[i] = Utils.parseInt(columns[i + 3]);
                    mSpinners[i].setSelection(mSpinnersSelectIndexs[i]);
                }
                // Texts come from data7 to data9 in the row read by updateHostInfoByCusor.
                mTimeWeekOneET.setText(columns[9]);
                mTimeWeekTwoET.setText(columns[10]);
                mTimeWeekThreeET.setText(columns[11]);
            }
        }

        return view;
    }

    /**
     * Builds labels for 0 to maxNumber - 1 plus the unselected item, so the adapter has maxNumber
     * + 1 items.
     */
    private void setSpinnerAdapter(Spinner spinner, int maxNumber) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getSpinnerLabels(maxNumber));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner's view id picks which slot of mSpinnersSelectIndexs the new position
                // goes to; a spinner with any other id changes nothing.
                switch (parent.getId()) {
                    case R.id.timely_hour_1:
                        mSpinnersSelectIndexs[0] = pos;
                        break;
                    case R.id.timely_minute_1:
                        mSpinnersSelectIndexs[1] = pos;
                        break;
                    case R.id.timely_hour_2:
                        mSpinnersSelectIndexs[2] = pos;
                        break;
                    case R.id.timely_minute_2:
                        mSpinnersSelectIndexs[3] = pos;
                        break;
                    case R.id.timely_hour_3:
                        mSpinnersSelectIndexs[4] = pos;
                        break;
                    case R.id.timely_minute_3:
                        mSpinnersSelectIndexs[5] = pos;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setAdapter(adapter);
    }

    /**
     * Example: maxNumber 24 gives 25 labels, "- -", "00", "01" up to "23"; values below 10 get a
     * leading zero.
     */
    private String[] getSpinnerLabels(int maxNumber) {
        String[] labels = new String[maxNumber + 1];
        labels[0] = UNSELECTED;
        for (int i = 1; i <= maxNumber; i++) {
            int number = i - 1;
            if (number < 10) {
                labels[i] = "0" + String.valueOf(number);
            } else {
                labels[i] = String.valueOf(number);
            }
        }
        return labels;
    }

    /**
     * Turns a stored position into the two-digit text for the message: position 0 gives an empty
     * string, position 8 gives "07", position 31 gives "30".
     */
    private String getSpinnerLabel(int position) {
        String str;
        if (position == 0) {
            str = "";
        } else {
            int minu = position - 1;
            if (minu < 10) {
                str = "0" + String.valueOf(minu);
            } else {
                str = String.valueOf(minu);
            }
        }
        return str;
    }

    /**
     * Runs the write on the thread pool. cancel(false) does not interrupt a running write; it only
     * makes a task that has not started yet skip its work through the isCancelled check.
     */
    private void saveHostSettings(final int delayTime) {
        if (mSaveSettingsTask != null) {
            mSaveSettingsTask.cancel(false);
        }
        mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) return null;
                ContentResolver cr = getActivity().getContentResolver();

                ContentValues values = new ContentValues();
                // Stores positions, not times, matching how onCreateView reads them back.
                values.put("data1", mSpinnersSelectIndexs[0]);
                values.put("data2", mSpinnersSelectIndexs[1]);
                values.put("data3", mSpinnersSelectIndexs[2]);
                values.put("data4", mSpinnersSelectIndexs[3]);
                values.put("data5", mSpinnersSelectIndexs[4]);
                values.put("data6", mSpinnersSelectIndexs[5]);
                values.put("data7", getText(mTimeWeekOneET));
                values.put("data8", getText(mTimeWeekTwoET));
                values.put("data9", getText(mTimeWeekThreeET));

                if (mHostInfo != null) {
                    if (mHostInfo.otherColumns != null) {
                        // columns[0] is the _id that updateHostInfoByCusor read, so the update
                        // targets the row this host already has.
                        String[] columns = mHostInfo.otherColumns.getItems();
                        Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE,
                                Long.valueOf(columns[0]));
                        cr.update(uri, values, null, null);
                    } else {
                        // type and host_id are set only on insert; an update keeps the row's
                        // existing values.
                        values.put("type", mType);
                        values.put("host_id", mHostInfo.id);
                        // The new row is read back, so the next send updates it.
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
     * Never returns null: a missing field or empty text gives "".
     */
    private String getText(EditText et) {
        String str = "";
        if (et != null) {
            Editable text = et.getText();
            if (text != null) {
                str = text.toString();
                if (TextUtils.isEmpty(str)) str = "";
            }
        }
        return str;
    }

    /**
     * Resets any entry where only one of hour and minute is chosen, so each entry is sent either
     * with both or with neither. Example: hour position 5 with minute position 0 sets both
     * spinners and both slots back to 0.
     */
    private void checkAndReset() {
        if ((mSpinnersSelectIndexs[0] == 0 && mSpinnersSelectIndexs[1] != 0)
                || (mSpinnersSelectIndexs[0] != 0 && mSpinnersSelectIndexs[1] == 0)) {
            mSpinners[0].setSelection(0);
            mSpinners[1].setSelection(0);
            mSpinnersSelectIndexs[0] = 0;
            mSpinnersSelectIndexs[1] = 0;
        }
        if ((mSpinnersSelectIndexs[2] == 0 && mSpinnersSelectIndexs[3] != 0)
                || (mSpinnersSelectIndexs[2] != 0 && mSpinnersSelectIndexs[3] == 0)) {
            mSpinners[2].setSelection(0);
            mSpinners[3].setSelection(0);
            mSpinnersSelectIndexs[2] = 0;
            mSpinnersSelectIndexs[3] = 0;
        }
        if ((mSpinnersSelectIndexs[4] == 0 && mSpinnersSelectIndexs[5] != 0)
                || (mSpinnersSelectIndexs[4] != 0 && mSpinnersSelectIndexs[5] == 0)) {
            mSpinners[4].setSelection(0);
            mSpinners[5].setSelection(0);
            mSpinnersSelectIndexs[4] = 0;
            mSpinnersSelectIndexs[5] = 0;
        }
    }

    /**
     * Each entry is its prefix code, hour text, minute text and typed text, ended by "#". Example
     * for arm with hour position 9, minute position 31 and text "135": "33" "08" "30" "135" "#".
     * An unselected pair adds nothing for the time, leaving just the code, the text and "#".
     */
    private String createSMS() {
        StringBuilder builder = new StringBuilder(0);
        builder.append(PREFIX_TIMELY);
        builder.append(mType == HostDetailAdpter.SET_TIMELY_ARM ? PREFIX_TIMELY_ARM1 : PREFIX_TIMELY_DISARM1);
        builder.append(getSpinnerLabel(mSpinnersSelectIndexs[0]));
        builder.append(getSpinnerLabel(mSpinnersSelectIndexs[1]));
        builder.append(getText(mTimeWeekOneET));
        builder.append(SEPARATOR);

        builder.append(mType == HostDetailAdpter.SET_TIMELY_ARM ? PREFIX_TIMELY_ARM2 : PREFIX_TIMELY_DISARM2);
        builder.append(getSpinnerLabel(mSpinnersSelectIndexs[2]));
        builder.append(getSpinnerLabel(mSpinnersSelectIndexs[3]));
        builder.append(getText(mTimeWeekTwoET));
        builder.append(SEPARATOR);

        builder.append(mType == HostDetailAdpter.SET_TIMELY_ARM ? PREFIX_TIMELY_ARM3 : PREFIX_TIMELY_DISARM3);
        builder.append(getSpinnerLabel(mSpinnersSelectIndexs[4]));
        builder.append(getSpinnerLabel(mSpinnersSelectIndexs[5]));
        builder.append(getText(mTimeWeekThreeET));
        builder.append(SEPARATOR);

        // getSpinnerLabel already maps position 0 to "", so this only drops a "- -" that arrived
        // through PREFIX_TIMELY or the typed text.
        String message = builder.toString().replaceAll(UNSELECTED, "");
        builder.setLength(0);
        return message;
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
        // Runs on the UI thread before the task, so the spinners and slots are corrected before
        // createSMS reads them.
        checkAndReset();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Progress dialog spans only the task; onPostExecute closes it.
                getActivity().showDialog(MainActivity.DIALOG_PROGRESS);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) return null;
                Acp.getInstance(getActivity().getApplicationContext()).request(new AcpOptions.Builder()
                                .setPermissions(Manifest.permission.SEND_SMS)
                                .build(),
                        new AcpListener() {
                            @Override
                            public void onGranted() {
                                SmsManager smsManager = SmsManager.getDefault();
                                // divideMessage splits text that is too long for one SMS; each
                                // part goes to mHostInfo.phone as its own message.
                                ArrayList<String> parts = smsManager.divideMessage(createSMS());
                                for (String part : parts) {
                                    smsManager.sendTextMessage(mHostInfo.phone, null, part, null, null);
                                }
                                saveHostSettings(0);
                            }

                            @Override
                            public void onDenied(List<String> permissions) {

                            }

                        });
                // The settings are saved in onGranted, with the SMS, so a denial stores nothing.
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Reads only the first row of data and closes the cursor whenever it is not null. _id, host_id
     * and type are read as ints and turned into text; data1 to data9 are read as strings.
     */
    static HostInfo updateHostInfoByCusor(HostInfo item, Cursor data) {
        String[] columns = null;
        if (data != null) {
            if (data.moveToFirst()) {
                columns = new String[PROJECTION.length];
                int columnID = data.getColumnIndex("_id");
                columns[0] = String.valueOf(data.getInt(columnID));
                int columnHost_ID = data.getColumnIndex("host_id");
                columns[1] = String.valueOf(data.getInt(columnHost_ID));
                int columnTYPE = data.getColumnIndex("type");
                columns[2] = String.valueOf(data.getInt(columnTYPE));
                int columnData1 = data.getColumnIndex("data1");
                columns[3] = data.getString(columnData1);
                int columnData2 = data.getColumnIndex("data2");
                columns[4] = data.getString(columnData2);
                int columnData3 = data.getColumnIndex("data3");
                columns[5] = data.getString(columnData3);
                int columnData4 = data.getColumnIndex("data4");
                columns[6] = data.getString(columnData4);
                int columnData5 = data.getColumnIndex("data5");
                columns[7] = data.getString(columnData5);
                int columnData6 = data.getColumnIndex("data6");
                columns[8] = data.getString(columnData6);
                int columnData7 = data.getColumnIndex("data7");
                columns[9] = data.getString(columnData7);
                int columnData8 = data.getColumnIndex("data8");
                columns[10] = data.getString(columnData8);
                int columnData9 = data.getColumnIndex("data9");
                columns[11] = data.getString(columnData9);
            }
            data.close();
        }
        // A null item gets a new HostInfo, so callers always get an object back.
        if (item == null) {
            item = new HostInfo();
        }
        // When the cursor is null or empty, the item's existing otherColumns stays as it was.
        if (columns != null) {
            item.otherColumns = new ArrayColumns(columns);
        }
        return item;
    }
}
