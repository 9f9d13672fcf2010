/*
 * List adapter for a host's settings menu, with one row per settings type, each showing a title
 * and an icon. The type constants run from 0 to 19 and are also row positions and indexes into
 * TITLES, TITLES_TOP and ICONS. The settings fragments write the same constants as the "type"
 * column when they save. getItem and getItemId both return the position, so a clicked row's id is
 * its settings type.
 */
package com.g10a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HostDetailAdpter extends BaseAdapter {
	static final String KEY_SETTINGS_TYPE = "settings_type";
	static final String KEY_HOST_INFO = "host_info";
	/**
	 * Each value must match its index in TITLES and ICONS. A new type needs an entry at the same
	 * index in every array, or getView shows the wrong row or goes out of bounds.
	 */
	static final int PHONE_NUMBERS = 0;
	static final int SMS_NUMBERS = 1;
	static final int CHANGE_ZONE_NAME = 2;
	static final int CHANGE_ZONE_VOICE = 3;
	static final int CHANGE_ZONE_ATTRIBUTE = 4;
	static final int VOICE_REC_ADDRESS = 5;
	static final int ADEMCO_CONTACT = 6;
	static final int SET_ARM_DELAY_TIME = 7;
	static final int SET_ALARM_DELAY_TIME = 8;
	static final int SYSTEM_DATE_TIME = 9;
	static final int SET_TIMELY_ARM = 10;
	static final int SET_TIMELY_DISARM = 11;
	static final int ALARMING_SIREN_DURATION = 12;
	static final int CHANGE_PASSWORD = 13;
	static final int OTHER_FUNCTIONS = 14;
	static final int LOW_REMIND = 15;
	static final int RING_COUNT_SETTING = 16;
	static final int PSTN_MODE_SETTING = 17; //pstn模式设置
	static final int DOORBELL_SWITCH_SETTING = 18; // 可视门铃设置
	static final int SMART_SOCKET = 19;
	
	static final int[] TITLES = {
		R.string.phone_numbers,
		R.string.sms_numbers,
		R.string.change_zone_name,
		R.string.change_zone_voice,
		R.string.change_zone_attribute,
		R.string.voice_rec_address,
		R.string.ademco_contact,
		R.string.set_arm_delay_time,
		R.string.set_alarm_delay_time,
		R.string.system_date_time,
		R.string.set_timely_arm,
		R.string.set_timely_disarm,
		R.string.alarming_siren_duration,
		R.string.change_password,
		R.string.other_functions,
		R.string.low_remind,
		R.string.ring_count_setting,
		R.string.pstn_mode_setting,
		R.string.doorbell_switch_setting,
		R.string.smart_socket
	};
	/**
	 * Same order as TITLES, with other strings for some types, such as zone names, the arm and
	 * alarm delays and the timed arm.
	 */
	static final int[] TITLES_TOP = {
		R.string.phone_numbers,
		R.string.sms_numbers,
		R.string.change_zone_name_sub,
		R.string.change_zone_voice_sub,
		R.string.change_zone_attribute_sub,
		R.string.voice_rec_address_top,
		R.string.ademco_contact,
		R.string.set_arm_delay_time_top,
		R.string.set_alarm_delay_time_top,
		R.string.system_date_time_top,
		R.string.set_timely_arm_top,
		R.string.set_timely_disarm_top,
		R.string.alarming_siren_duration,
		R.string.change_password,
		R.string.other_functions,
		R.string.low_remind,
		R.string.ring_count_setting,
		R.string.pstn_mode_setting,
		R.string.doorbell_switch_setting,
		R.string.smart_socket
	};
	
	/**
	 * Must be at least as long as TITLES, since getCount is taken from TITLES.
	 */
	private static final int[] ICONS = {
		R.drawable.phone_numbers,
		R.drawable.sms_numbers,
		R.drawable.change_zone_name,
		R.drawable.change_zone_voice,
		R.drawable.change_zone_attribute,
		R.drawable.voice_rec_address,
		R.drawable.ademco_contact,
		R.drawable.set_arm_delay_time,
		R.drawable.set_alarm_delay_time,
		R.drawable.system_date_time,
		R.drawable.set_timely_arm,
		R.drawable.set_timely_disarm,
		R.drawable.alarming_siren_duration,
		R.drawable.change_password,
		R.drawable.other_functions,
		R.drawable.low_remind,
		R.drawable.ring_count_setting,
		R.drawable.pstn_toggle,
		R.drawable.doorbell_switch,
		R.drawable.smart_socket
	};
	
	/**
	 * Caches the row's views on the recycled row, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		int type;
		TextView text;
		ImageView icon;
	}
	
	private LayoutInflater mInflater;
	
	public HostDetailAdpter(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Twenty rows, one for each type from PHONE_NUMBERS to SMART_SOCKET.
		return TITLES.length;
	}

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
			convertView = mInflater.inflate(R.layout.host_detail_list_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its holder but gets a new type, title and icon below.
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Records which settings type this row shows, matching the constants above.
		holder.type = position;
		holder.text.setText(TITLES[position]);
		holder.icon.setImageResource(ICONS[position]);
		
		return convertView;
	}
}
