/*
 * Shows the zones of one host and builds their list from host detail rows. updateHostInfoByCusor
 * makes one HostInfo per zone from the host's fields, then gives each zone named by a row's data1
 * that row as otherColumns. newInstance hands the list to the fragment, HostZoneAdpter displays
 * it, and a click opens the chosen zone through MainActivity.addSubFragment.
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

public class HostZoneListFragment extends ListFragment{

	static HostZoneListFragment newInstance(ArrayList<HostInfo> arrayList) {
		HostZoneListFragment f = new HostZoneListFragment();
		f.mZoneList = arrayList;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.host_detail_layout,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here rather than in onCreateView, once the activity exists to serve as the adapter's
		// context.
		setListAdapter(new HostZoneAdpter(getActivity(),mZoneList));
	}
	
	/**
	 * Passes the clicked zone's HostInfo with its zero-based position.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((MainActivity) getActivity()).addSubFragment(mZoneList.get(position),position);
	}

	private ArrayList<HostInfo> mZoneList;
	final static String SELECTION = "host_id=? AND type=?";

	/**
	 * Index order of items: 0 _id, 1 host_id, 2 type, 3 data1, 4 data2.
	 */
	final static String[] PROJECTION = { "_id",
			"host_id",
			"type",
			"data1",
			"data2" };

	/**
	 * Returns null for a null cursor; otherwise exactly TOTAL entries, and zones without a row
	 * keep null otherColumns. hostInfo must not be null when the cursor is not.
	 */
	static ArrayList<HostInfo> updateHostInfoByCusor(final HostInfo hostInfo,
			Cursor c) {
		int len = PROJECTION.length;
		ArrayList<HostInfo> listInfo = null;
		if (c != null) {

			ArrayList<HostInfo> hostInfoList = new ArrayList<HostInfo>();

			// One entry per zone, each starting as a copy of the host
			for(int i=0;i<HostZoneAdpter.TOTAL;i++){
				HostInfo info = new HostInfo();
				info.id = hostInfo.id;
				info.uri = hostInfo.uri;
				info.host = hostInfo.host;
				info.phone = hostInfo.phone;
				info.oPwd = hostInfo.oPwd;
				info.sPwd = hostInfo.sPwd;
				hostInfoList.add(info);
			}

			// A row with data1 5 and data2 Hall fills entry 5, which the adapter labels with 6. A
			// later row with the same index replaces it, and an index outside 0 to 98 makes get
			// throw.
			while (c.moveToNext()) {
				String[] items = new String[len];
				int col0 = c.getColumnIndex("_id");
				int col1 = c.getColumnIndex("host_id");
				int col2 = c.getColumnIndex("type");
				int col3 = c.getColumnIndex("data1");
				int col4 = c.getColumnIndex("data2");
				items[0] = String.valueOf(c.getInt(col0));
				items[1] = String.valueOf(c.getInt(col1));
				items[2] = String.valueOf(c.getInt(col2));
				items[3] = c.getString(col3);
				items[4] = c.getString(col4);

				// data1 holds the zone index
				int num = Utils.parseInt(items[3]);
				HostInfo info = hostInfoList.get(num);
				info.id = hostInfo.id;
				info.uri = hostInfo.uri;
				info.host = hostInfo.host;
				info.phone = hostInfo.phone;
				info.oPwd = hostInfo.oPwd;
				info.sPwd = hostInfo.sPwd;
				info.otherColumns = new ArrayColumns(items);
			}
			// Closed only after every row has been read.
			c.close();

			listInfo = hostInfoList;
		}

		return listInfo;

	}
}
