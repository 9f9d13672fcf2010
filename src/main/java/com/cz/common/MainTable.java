/*
 * Names the main table, which holds one host and phone per row, along with its default
 * host-ascending sort, its MIME types and its content URIs. SimpleProvider uses these names to
 * route requests and build queries.
 */
package com.cz.common;

import android.content.ContentResolver;
import android.net.Uri;

public final class MainTable
{

	private MainTable() {
	}

	public static final String TABLE_NAME = "main";
	public static final String _ID = "_id";
	public static final String COLUMN_NAME_HOST = "host";
	public static final String COLUMN_NAME_PHONE = "phone";
	public static final String _COUNT = "_count";
	
	public static final String DEFAULT_SORT_ORDER = "host COLLATE LOCALIZED ASC";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.g10a-arm";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.g10a-arm";
	

	public static final Uri CONTENT_URI = Uri.parse("content://" + SimpleProvider.AUTHORITY + "/" + TABLE_NAME);
	/**
	 * insert appends the new row id to this base, for example main/3.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + SimpleProvider.AUTHORITY + "/" + TABLE_NAME + "/");	
}
