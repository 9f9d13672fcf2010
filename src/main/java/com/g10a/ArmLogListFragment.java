/*
 * Lists one host's arm log entries. A CursorLoader queries ArmLogTable rows whose host_id matches
 * the held HostInfo, and ArmLogAdapter draws each row as an icon, an action label and a formatted
 * time. mHostInfo comes from newInstance and is saved to and restored from the instance state
 * under "host_info", so the loader can still build its query after a restore. Loader results
 * replace the adapter's cursor, and a reset clears it.
 */
package com.g10a;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.cz.common.ArmLogTable;
import com.cz.common.HostInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArmLogListFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
    static final String[] PROJECTION = new String[] {
        "_id",
        "type",
        "arm_time",
    };

    HostInfo mHostInfo;
    private ListView mLv;
    private ArmLogAdapter mAdapter;


    static ArmLogListFragment newInstance(HostInfo host) {
        ArmLogListFragment f = new ArmLogListFragment();
        f.mHostInfo = host;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.arm_log_list_layout,
                                     container, false);
        // Uses the standard ListFragment list id, so the custom layout must contain a ListView
        // with that id.
        mLv = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Starts with no cursor, and rows appear once onLoadFinished swaps one in.
        mAdapter = new ArmLogAdapter(getActivity(), null);
        mLv.setAdapter(mAdapter);
        // The restore has to happen before initLoader, because onCreateLoader reads mHostInfo.id
        // and a null host would throw there.
        if (savedInstanceState != null) {
            mHostInfo = (HostInfo) savedInstanceState.getParcelable("host_info");
        }
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("host_info", mHostInfo);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only this host's rows, with no sort order given.
        return new CursorLoader(getActivity(),
                                ArmLogTable.CONTENT_URI, PROJECTION,
                                "host_id=?",
                                new String[] { String.valueOf(mHostInfo.id) }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor, and the loader keeps ownership of the
        // cursors it delivers.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Holds a string and drawable resource pair for one log type, and a new one is built for each
     * bound row.
     */
    static class ViewHolder {
        int textRes;
        int iconRes;
    }

    /**
     * Log types share their values with HostDetailFragmentActivity's dialog constants. Any other
     * value falls back to the arm label and icon.
     */
    private ViewHolder getTypeRes(int type) {
        ViewHolder holder = new ViewHolder();
        switch (type) {
        case HostDetailFragmentActivity.DIALOG_ARM:
            holder.textRes = R.string.arm;
            holder.iconRes = R.drawable.arm;
            break;
        case HostDetailFragmentActivity.DIALOG_HOME_ARM:
            holder.textRes = R.string.home_arm;
            holder.iconRes = R.drawable.home;
            break;
        case HostDetailFragmentActivity.DIALOG_DIS_ARM:
            holder.textRes = R.string.dis_arm;
            holder.iconRes = R.drawable.disarm;
            break;
        case HostDetailFragmentActivity.DIALOG_STATUS:
            holder.textRes = R.string.status;
            holder.iconRes = R.drawable.status;
            break;
        case HostDetailFragmentActivity.DIALOG_INTERCOM:
            holder.textRes = R.string.intercom;
            holder.iconRes = R.drawable.intercom;
            break;
        default:
            holder.textRes = R.string.arm;
            holder.iconRes = R.drawable.arm;
            break;
        }
        return holder;
    }

    private static void setText(View view, String text) {
        ((TextView)view).setText(text);
    }

    private static void setDrawable(View view, int res) {
        ((ImageView)view).setImageResource(res);
    }

    private class ArmLogAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        public ArmLogAdapter(Context context, Cursor c) {
            // Passing false turns off automatic requery, and fresh data arrives through the loader
            // instead.
            super(context, c, false);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.arm_log_list_item, null);
        }

        @Override
        public void bindView(View itemView, Context context, Cursor cursor) {
            // The item root must be a LinearLayout whose child 0 is an ImageView and child 1 a
            // TwoLineListItem, with the label at index 0 and the time at index 1.
            LinearLayout layout = (LinearLayout) itemView;
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // arm_time is taken as epoch milliseconds for new Date and formatted in the default
            // time zone. For example, 0 shows as 1970-01-01 00:00:00 in UTC.
            long time = cursor.getLong(cursor.getColumnIndex("arm_time"));
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ViewHolder holder = getTypeRes(type);
            setDrawable(layout.getChildAt(0),
                        holder.iconRes);
            setText(((TwoLineListItem)layout.getChildAt(1)).getChildAt(0),
                    getString(holder.textRes));
            setText(((TwoLineListItem)layout.getChildAt(1)).getChildAt(1),
                    df.format(new Date(time)));
        }
    }
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
    }
}
