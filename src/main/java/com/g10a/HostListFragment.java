/*
 * Lists the stored hosts from the main table through a CursorLoader. A tap opens the host, or in
 * edit mode hands it to the activity. newInstance stores the activity's Handler in a static field,
 * and MSG_EDIT and MSG_DEL_RELOAD are posted to it. reload swaps in a fresh adapter with either
 * the edit-mode or the normal row layout and reattaches the loader. A long press offers a delete
 * entry that removes the row by its id.
 */
package com.g10a;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.cz.common.HostInfo;
import com.cz.common.MainTable;

public class HostListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	static final String[] PROJECTION = { "_id", "host",
		"phone", };

	/**
	 * Static, so every instance shares it and the latest newInstance call sets it.
	 */
	private static Handler mHandler;
	private SimpleCursorAdapter mAdapter;
	private ListView mLv;
	/**
	 * Picks the row layout; it stays false until reload sets it.
	 */
	private boolean isEditMode;

	static HostListFragment newInstance(Handler h) {
		HostListFragment fragment = new HostListFragment();
		mHandler = h;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.host_list_layout, container,
				false);
		mLv = (ListView) root.findViewById(android.R.id.list);
		registerForContextMenu(mLv);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mAdapter = new SimpleCursorAdapter(getActivity(),
				isEditMode ? R.layout.list_item_edit_mode : R.layout.list_item,
				null,
				new String[] { "host" }, new int[] {
					R.id.text1 }, 0);
		mLv.setAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	public void reload(boolean editMode) {
		isEditMode = editMode;
		mAdapter = new SimpleCursorAdapter(getActivity(),
				isEditMode ? R.layout.list_item_edit_mode : R.layout.list_item,
				null,
				new String[] { "host" }, new int[] {
					R.id.text1 }, 0);
		mLv.setAdapter(mAdapter);
		// With loader 0 already present, initLoader does not query again; if the loader already
		// holds data, it delivers that cursor to onLoadFinished, which fills the new adapter.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// One menu item with item id 0. onContextItemSelected does not check the item id, so any
		// item leads to the delete.
		menu.add(0, 0, 0,
				R.string.delete_menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (info != null) {
			// An id of -1 means the row has no id to delete.
			if (info.id != -1) {
				Uri uri = ContentUris.withAppendedId(
						MainTable.CONTENT_ID_URI_BASE, info.id);
				getActivity().getContentResolver().delete(uri, null, null);
				// MSG_DEL_RELOAD is sent only after a delete has been issued.
				mHandler.obtainMessage(HostMainActivity.MSG_DEL_RELOAD)
						.sendToTarget();
			}

		}
		return true;
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = ContentUris.withAppendedId(MainTable.CONTENT_ID_URI_BASE, id);
		// Queried synchronously before acting; a missing row leaves host and phone empty.
		Cursor c = getActivity().getContentResolver().query(uri, PROJECTION,
				null, null, null);
		String host = "";
		String phone = "";
		if (c != null) {
			if (c.moveToFirst()) {
				int colHost = c.getColumnIndex("host");
				int colPhone = c.getColumnIndex("phone");
				host = c.getString(colHost);
				phone = c.getString(colPhone);
			}
			c.close();
		}

		// Only uri, host and phone are set here; id and the passwords are left unset.
		final HostInfo info = new HostInfo();
		info.uri = uri;
		info.host = host;
		info.phone = phone;
		if (isEditMode) {
			mHandler.obtainMessage(HostMainActivity.MSG_EDIT, info).sendToTarget();
		} else {
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			// Intent filters matching this MIME type decide which activity opens the host.
			it.setDataAndType(info.uri, "vnd.android.cursor.dir/vnd.g10a-arm");
			startActivity(it);
		}
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), MainTable.CONTENT_URI,
				PROJECTION, null, null, null);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader owns the cursor, so swapCursor leaves closing the old one to it.
		mAdapter.swapCursor(data);
		isResumed();
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}
}
