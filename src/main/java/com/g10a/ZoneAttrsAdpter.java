/*
 * Adapter for a fixed list of 99 zone rows. Each row is labelled with its one-based zone number
 * and shows an icon when that zone's stored attributes differ from the defaults. The list passed
 * in is read by row position, so entry i describes zone i + 1.
 */
package com.g10a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cz.common.ArrayColumns;
import com.cz.common.HostInfo;

import java.util.ArrayList;

public class ZoneAttrsAdpter extends BaseAdapter {
    private static final String ORIGINAL_VALUE = "1010";
    /**
     * getCount returns this value whatever the size of the list.
     */
    static final int TOTAL = 99;
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<HostInfo> mAttrsList;

    public ZoneAttrsAdpter(Context context, ArrayList<HostInfo> attrsList) {
        mInflater = LayoutInflater.from(context);
        mAttrsList = attrsList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return TOTAL;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView together with its ViewHolder tag. A recycled row may still show an
     * earlier icon, so every path sets the icon's visibility.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = null;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.zone_voice_list_item,
                    null);
            holder = new ViewHolder();
            holder.text1 = (TextView) view.findViewById(R.id.text1);
            holder.icon = (ImageView) view.findViewById(com.g10a.R.id.icon);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.text1.setText(mContext.getString(R.string.zone_attrs, position + 1));

        // With no list, no entry, no columns or no items, the row falls through to the hidden icon
        // at the end.
        if (mAttrsList != null) {
            HostInfo info = mAttrsList.get(position);
            if (info != null) {
                ArrayColumns columns = info.otherColumns;
                if (columns != null) {
                    String[] items = columns.getItems();
                    if (items != null) {
                        // Joins items[4] through items[7] (mode, delay, place, siren) as strings;
                        // the editor's defaults "1", "0", "1", "0" give "1010" and hide the icon. A
                        // null item becomes "null" in the join, which never equals "1010".
                        String value = items[4] + items[5] + items[6] + items[7];
                        if (!ORIGINAL_VALUE.equals(value)) {
                            holder.icon.setImageResource(R.drawable.voice_record1);
                            holder.icon.setVisibility(View.VISIBLE);
                            return view;
                        } else {
                            holder.icon.setImageDrawable(null);
                            holder.icon.setVisibility(View.INVISIBLE);
                            return view;
                        }
                    }
                }
            }
        }
        holder.icon.setVisibility(View.INVISIBLE);
        return view;
    }

    static class ViewHolder {
        TextView text1;
        ImageView icon;
    }
}
