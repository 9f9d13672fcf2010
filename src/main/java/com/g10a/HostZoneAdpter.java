/*
 * Shows a fixed list of 99 zone rows. Each row has a label built from its position plus one and,
 * when that zone has a stored row, its data2 text. Rows are recycled through the ViewHolder tag,
 * so every call sets both text views.
 */
package com.g10a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cz.common.HostInfo;

import java.util.ArrayList;

public class HostZoneAdpter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Row count, independent of the list's size; a non-null list must therefore hold at least this
     * many entries.
     */
    static final int TOTAL = 99;
    private ArrayList<HostInfo> mZoneList;
    private Context mContext;

    public HostZoneAdpter(Context context,ArrayList<HostInfo> mZoneList) {
        mInflater = LayoutInflater.from(context);
        this.mZoneList = mZoneList;
        mContext = context;
    }

    /**
     * Returns the position itself, not the HostInfo; HostZoneListFragment reads its own list on
     * click.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.zone_name_list_item, null);
            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The zone number is one-based: position 0 is formatted with 1.
        holder.text1.setText(mContext.getString(R.string.zone_name,position+1));
        if (mZoneList != null) {
            HostInfo info = mZoneList.get(position);
            if (info != null && info.otherColumns != null) {
                String[] items = info.otherColumns.getItems();
                if (items != null) {
                    // items[4] is the data2 column of the zone's row.
                    holder.text2.setText(items[4]);
                    return convertView;
                }
            }
        }
        // Clears text left over from a recycled row when the zone has no stored data.
        holder.text2.setText("");

        return convertView;
    }

    @Override
    public int getCount() {
        return TOTAL;
    }

    static class ViewHolder {
        TextView text1;
        TextView text2;

    }
}
