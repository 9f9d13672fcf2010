/*
 * Names the host_detail table, which holds a host_id, an integer type and ten text data columns
 * per row. It also gives the default data1-ascending sort, the MIME types SimpleProvider.getType
 * returns, and the content URIs SimpleProvider matches. The private constructor keeps the class a
 * constant holder.
 */
package com.cz.common;

import android.content.ContentResolver;
import android.net.Uri;

public final class HostDetailTable
{

	private HostDetailTable() {
	}

	public static final String TABLE_NAME = "host_detail";
	public static final String _ID = "_id";
	/**
	 * Holds the _id of the main row this detail row belongs to, so deleting that host through the
	 * provider removes this row as well.
	 */
	public static final String COLUMN_NAME_HOST_ID = "host_id";
	public static final String COLUMN_NAME_TYPE = "type";
	/**
	 * SimpleProvider.insert fills any of data1 to data10 that the caller omits with an empty
	 * string.
	 */
	public static final String COLUMN_NAME_DATA1 = "data1";
	public static final String COLUMN_NAME_DATA2 = "data2";
	public static final String COLUMN_NAME_DATA3 = "data3";
	public static final String COLUMN_NAME_DATA4 = "data4";
	public static final String COLUMN_NAME_DATA5 = "data5";
	public static final String COLUMN_NAME_DATA6 = "data6";
	public static final String COLUMN_NAME_DATA7 = "data7";
	public static final String COLUMN_NAME_DATA8 = "data8";
	public static final String COLUMN_NAME_DATA9 = "data9";
	public static final String COLUMN_NAME_DATA10 = "data10";
	public static final String _COUNT = "_count";
	
	public static final String DEFAULT_SORT_ORDER = "data1 COLLATE LOCALIZED ASC";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.g10a-arm-host_detail";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.g10a-arm-host_detail";
	

	public static final Uri CONTENT_URI = Uri.parse("content://" + SimpleProvider.AUTHORITY + "/" + TABLE_NAME);
	/**
	 * insert appends the new row id to this base, for example host_detail/12.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + SimpleProvider.AUTHORITY + "/" + TABLE_NAME + "/");	
	
}
