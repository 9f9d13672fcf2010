/*
 * Supplies nine list rows, one per zone. Each row is labelled with its one-based zone number and
 * shows a recording icon when the zone's stored item 4 parses to 1. Row views are reused through a
 * ViewHolder kept in each view's tag.
 */
package com.g10a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cz.common.HostInfo;
import com.cz.common.Utils;

import java.util.ArrayList;

public class ZoneVoiceAdpter extends BaseAdapter {
    /**
     * getCount returns this whatever the list size, so a non-null list needs at least nine entries
     * or get throws.
     */
    static final int TOTAL = 9;
    private ArrayList<HostInfo> mZoneList;
    private LayoutInflater mInflater;
    private Context mContext;

    public ZoneVoiceAdpter(Context context, ArrayList<HostInfo> zoneList) {
        mInflater = LayoutInflater.from(context);
        mZoneList = zoneList;
        mContext = context;
    }

    /**
     * Returns the position itself, not the HostInfo.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.zone_voice_list_item, null);
            holder = new ViewHolder();
            holder.text1 = (TextView) view.findViewById(R.id.text1);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Position 0 is labelled as zone 1.
        holder.text1.setText(mContext.getString(R.string.zone_voice, (position + 1)));

        if (mZoneList != null) {
            HostInfo hostInfo = mZoneList.get(position);
            if (hostInfo != null && hostInfo.otherColumns != null) {
                String[] line = hostInfo.otherColumns.getItems();
                if (line != null) {
                    // Item 4 is the data2 count; only a value of 1 shows the icon, so a value of 2
                    // hides it.
                    if (Utils.parseInt(line[4]) == 1) {
                        holder.icon.setImageResource(R.drawable.voice_record1);
                        holder.icon.setVisibility(View.VISIBLE);
                        return view;
                    }
                    // The image is cleared because a reused view may still hold the icon from
                    // another row.
                    holder.icon.setImageDrawable(null);
                    holder.icon.setVisibility(View.INVISIBLE);
                    return view;
                }
            }
        }
        // No list, no entry or no columns leaves the icon hidden.
        holder.icon.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public int getCount() {
        return TOTAL;
    }

    static class ViewHolder {
        TextView text1;
        ImageView icon;
    }
}
