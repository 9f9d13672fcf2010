/*
 * Shows one host's settings list as a pager page and, when a row is tapped, opens MainActivity for
 * that setting. newInstance stores the HostInfo on the fragment and copies its two passwords into
 * static fields that every instance shares. onSaveInstanceState and onCreate carry the HostInfo
 * across recreation. onListItemClick writes the static passwords back into the HostInfo before
 * sending it.
 */
package com.g10a;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cz.common.HostInfo;

public class HostDetailFragment extends ListFragment {
	private HostInfo mHostInfo;
	/**
	 * Static, so the latest newInstance call sets these for every instance, including ones the
	 * pager restores.
	 */
	static String mSetupPwd;
	static String mOpPwd;

	static HostDetailFragment newInstance(HostInfo info) {
		HostDetailFragment fragment = new HostDetailFragment();
		fragment.mHostInfo = info;
		mOpPwd = info.oPwd;
		mSetupPwd = info.sPwd;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the pager restores was built without newInstance.
		if (savedInstanceState != null) {
			mHostInfo = (HostInfo) savedInstanceState.getParcelable("host_info");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("host_info", mHostInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.host_detail_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		HostDetailAdpter adapter = new HostDetailAdpter(getActivity());
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("z.c", "Item clicked: " + id);
		Intent it = new Intent();
		it.setClass(getActivity(), MainActivity.class);
		it.setData(mHostInfo.uri);
		// The row's tag is the adapter's ViewHolder, and its type tells MainActivity which setting
		// screen to show.
		HostDetailAdpter.ViewHolder holder = (HostDetailAdpter.ViewHolder) v.getTag();
		it.putExtra(HostDetailAdpter.KEY_SETTINGS_TYPE, holder.type);
		// Copies the static passwords into the HostInfo so the extra carries them, whether the
		// HostInfo came from newInstance or from saved state.
		mHostInfo.sPwd = mSetupPwd;
		mHostInfo.oPwd = mOpPwd;
		it.putExtra(HostDetailAdpter.KEY_HOST_INFO, mHostInfo);
		startActivity(it);
	}
}
