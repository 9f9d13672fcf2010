/*
 * Shows a list of per-zone HostInfo entries for voice recordings and builds that list from host
 * detail rows. updateHostInfoByCusor makes nine entries that carry the host's identity fields. It
 * then attaches each row's five projected columns, as a string array, to the entry whose position
 * is the row's data1 value. The list reaches the fragment through newInstance. onActivityCreated
 * wraps it in a ZoneVoiceAdpter, and a tap passes the entry and its position to
 * MainActivity.addSubFragment.
 */
package com.g10a;

import android.app.ListFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cz.common.ArrayColumns;
import com.cz.common.HostInfo;
import com.cz.common.Utils;

import java.util.ArrayList;

public class ZoneVoiceListFragment extends ListFragment {
    /**
     * Binds two arguments in order: the host id, then the row type.
     */
    static final String SELECTION = "host_id" + "=? AND " + "type"
            + "=?";
    /**
     * Fixes the array order: _id is item 0, data1 item 3 and data2 item 4, which the adapter and
     * the recording fragment read as the count.
     */
    static final String[] PROJECTION = new String[]{"_id", "host_id",
            "type", "data1", "data2"
    };
    private ArrayList<HostInfo> mZoneList;

    /**
     * Keeps the caller's list reference, so later changes to its entries show in this list.
     */
    static ZoneVoiceListFragment newInstance(ArrayList<HostInfo> zoneList) {
        ZoneVoiceListFragment f = new ZoneVoiceListFragment();
        f.mZoneList = zoneList;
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
        setListAdapter(new ZoneVoiceAdpter(getActivity(), mZoneList));
    }

    /**
     * The position indexes the list directly; the adapter's nine rows must line up with the nine
     * entries built below.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MainActivity) getActivity()).addSubFragment(mZoneList.get(position), position);
    }

    /**
     * Returns null for a null cursor, and otherwise exactly nine entries. A row with data1 "4"
     * fills index 4, and a data1 outside 0 to 8 makes get throw IndexOutOfBoundsException.
     */
    static ArrayList<HostInfo> updateHostInfoByCusor(HostInfo hostInfo, Cursor cursor) {
        int arrlen = PROJECTION.length;
        ArrayList<HostInfo> setColumns = null;
        HostInfo hostInfo1;
        if (cursor != null) {
            setColumns = new ArrayList<>();
            // All nine zones get an entry first, so zones with no row keep otherColumns unset.
            for (int j = 0; j < 9; j++) {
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

                columnIndex0 = cursor.getColumnIndex("_id");
                columnIndex1 = cursor.getColumnIndex("host_id");
                columnIndex2 = cursor.getColumnIndex("type");
                columnIndex3 = cursor.getColumnIndex("data1");
                columnIndex4 = cursor.getColumnIndex("data2");

                // Key columns are read as ints and kept as decimal strings; data1 and data2 stay
                // as the cursor's strings.
                array[0] = String.valueOf(cursor.getInt(columnIndex0));
                array[1] = String.valueOf(cursor.getInt(columnIndex1));
                array[2] = String.valueOf(cursor.getInt(columnIndex2));
                array[3] = cursor.getString(columnIndex3);
                array[4] = cursor.getString(columnIndex4);

                // data1 holds the zone index
                hostInfo1 = setColumns.get(Utils.parseInt(array[3]));
                hostInfo1.id = hostInfo.id;
                hostInfo1.uri = hostInfo.uri;
                hostInfo1.host = hostInfo.host;
                hostInfo1.phone = hostInfo.phone;
                hostInfo1.oPwd = hostInfo.oPwd;
                hostInfo1.sPwd = hostInfo.sPwd;

                // A second row with the same data1 overwrites the first one's columns.
                hostInfo1.otherColumns = new ArrayColumns(array);
            }
            // The cursor is closed here, and the caller must not reuse it.
            cursor.close();
        }

        return setColumns;
    }
}
