/*
 * Names the armlog table and its columns for the SQL in DatabaseHelper and SimpleProvider. It also
 * holds the newest-first default sort on arm_time, the directory and item MIME types that
 * SimpleProvider.getType returns, and the content URIs under SimpleProvider.AUTHORITY that the
 * provider's UriMatcher accepts.
 */
package com.cz.common;

import android.content.ContentResolver;
import android.net.Uri;

public final class ArmLogTable
{

	private ArmLogTable() {
	}

	public static final String TABLE_NAME = "armlog";
	public static final String _ID = "_id";
	public static final String COLUMN_NAME_HOST_ID = "host_id";
	public static final String COLUMN_NAME_TYPE = "type";
	public static final String COLUMN_NAME_ARM_TIME = "arm_time";
	public static final String _COUNT = "_count";
	
	public static final String DEFAULT_SORT_ORDER = "arm_time COLLATE LOCALIZED DESC";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.g10a-arm-sub";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.g10a-arm-sub";
	

	public static final Uri CONTENT_URI = Uri.parse("content://" + SimpleProvider.AUTHORITY + "/" + TABLE_NAME);
	/**
	 * SimpleProvider.insert appends the new row id to this base to build the item URI it returns,
	 * such as armlog/5.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + SimpleProvider.AUTHORITY + "/" + TABLE_NAME + "/");	
	
}
