/*
 * Shows a list of per-zone HostInfo entries and builds that list from host detail rows.
 * updateHostInfoByCusor makes 99 entries that carry the host's identity fields. For each cursor
 * row it reads the projected columns into a string array and attaches it as otherColumns to the
 * entry at the position given by the row's data1 value. The list reaches the fragment only through
 * newInstance, which stores it in a field. onActivityCreated wraps it in a ZoneAttrsAdpter, and a
 * tap hands the tapped entry and its position to MainActivity.addSubFragment.
 */
package com.g10a;

import android.app.ListFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cz.common.ArrayColumns;
import com.cz.common.HostInfo;
import com.cz.common.Utils;

import java.util.ArrayList;

public class ZoneAttrsListFragment extends ListFragment {
    /**
     * Binds two arguments in order: first the host id, then the row type.
     */
    static final String SELECTION = "host_id" + "=? AND " + "type"
            + "=?";
    /**
     * updateHostInfoByCusor fills its array in this order, so _id is item 0, data1 is item 3 and
     * data2 is item 4; the array length is taken from this array's length.
     */
    static final String[] PROJECTION = new String[]{"_id", "host_id",
            "type", "data1", "data2",
            "data3", "data4", "data5",
            "data6"};
    private ArrayList<HostInfo> mAttrsList;

    /**
     * Stores the caller's list reference itself, not an argument Bundle, so the fragment and the
     * caller share one list.
     */
    static ZoneAttrsListFragment newInstance(ArrayList<HostInfo> attrsList) {
        ZoneAttrsListFragment f = new ZoneAttrsListFragment();
        f.mAttrsList = attrsList;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.host_detail_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here, once the activity exists, because it needs the activity as
        // its Context.
        setListAdapter(new ZoneAttrsAdpter(getActivity(), mAttrsList));
    }

    /**
     * The row position indexes mAttrsList directly, so adapter rows must follow list order; the
     * host activity must be a MainActivity or the cast fails.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MainActivity) getActivity()).addSubFragment(mAttrsList.get(position), position);
    }

    /**
     * Returns null when the cursor is null, and otherwise a list of exactly 99 entries whether or
     * not any rows match. A row with data1 "3" lands at index 3. A data1 value outside 0 to 98
     * makes get throw IndexOutOfBoundsException.
     */
    static ArrayList<HostInfo> updateHostInfoByCusor(HostInfo hostInfo, Cursor cursor) {
        int arrlen = PROJECTION.length;
        int zone_n = 0;
        ArrayList<HostInfo> setColumns = null;
        HostInfo hostInfo1;
        if (cursor != null) {
            Log.e("z.c", "------------------------cursor.getCount():" + cursor.getCount());

            setColumns = new ArrayList<>();
            // Every slot from 0 to 98 is filled first, so a zone with no row still has an entry,
            // with otherColumns left unset.
            for (int j = zone_n; j < 99; j++) {
                hostInfo1 = new HostInfo();
                hostInfo1.id = hostInfo.id;
                hostInfo1.uri = hostInfo.uri;
                hostInfo1.host = hostInfo.host;
                hostInfo1.phone = hostInfo.phone;
                hostInfo1.oPwd = hostInfo.oPwd;
                hostInfo1.sPwd = hostInfo.sPwd;
                setColumns.add(hostInfo1);
            }

            while (cursor.moveToNext()) {
                final String[] array = new String[arrlen];

                int columnIndex0;
                int columnIndex1;
                int columnIndex2;
                int columnIndex3;
                int columnIndex4;
                int columnIndex5;
                int columnIndex6;
                int columnIndex7;
                int columnIndex8;
                columnIndex0 = cursor.getColumnIndex("_id");
                columnIndex1 = cursor.getColumnIndex("host_id");
                columnIndex2 = cursor.getColumnIndex("type");
                columnIndex3 = cursor.getColumnIndex("data1");
                columnIndex4 = cursor.getColumnIndex("data2");
                columnIndex5 = cursor.getColumnIndex("data3");
                columnIndex6 = cursor.getColumnIndex("data4");
                columnIndex7 = cursor.getColumnIndex("data5");
                columnIndex8 = cursor.getColumnIndex("data6");

                // The three key columns are read as ints and stored as decimal strings; the data
                // columns are kept as the cursor's strings.
                array[0] = String.valueOf(cursor.getInt(columnIndex0));
                array[1] = String.valueOf(cursor.getInt(columnIndex1));
                array[2] = String.valueOf(cursor.getInt(columnIndex2));
                array[3] = cursor.getString(columnIndex3);
                array[4] = cursor.getString(columnIndex4);
                array[5] = cursor.getString(columnIndex5);
                array[6] = cursor.getString(columnIndex6);
                array[7] = cursor.getString(columnIndex7);
                array[8] = cursor.getString(columnIndex8);

                Log.e("z.c", "------------------------clo:" + array[4] + "," + array[5] + "," + array[6] + "," + array[7]);

                // data1 holds the zone index
                hostInfo1 = setColumns.get(Utils.parseInt(array[3]));
                hostInfo1.id = hostInfo.id;
                hostInfo1.uri = hostInfo.uri;
                hostInfo1.host = hostInfo.host;
                hostInfo1.phone = hostInfo.phone;
                hostInfo1.oPwd = hostInfo.oPwd;
                hostInfo1.sPwd = hostInfo.sPwd;

                // A later row with the same data1 replaces the columns set by an earlier row.
                hostInfo1.otherColumns = new ArrayColumns(array);
            }
            // The cursor is closed here, so the caller must not use it after this call.
            cursor.close();
        }

        return setColumns;
    }
}
