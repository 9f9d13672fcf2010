/*
 * Exposes the main, host_detail and armlog tables of the DatabaseHelper database as a
 * ContentProvider. Each entry point first maps the URI to one of six codes, a whole-table form and
 * a single-row form per table, and throws IllegalArgumentException for anything else. Queries run
 * through SQLiteQueryBuilder with per-table projection maps and default sorts. Inserts, updates
 * and deletes go straight to the writable database and then call notifyChange, so cursors
 * registered by query can reload. onCreate must run before any other call because it creates
 * dbHelper.
 */
package com.cz.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class SimpleProvider extends ContentProvider
{
	/**
	 * Match codes from uriMatcher: the odd codes are whole-table URIs, and the even codes are the
	 * same table with a numeric row id.
	 */
	private static final int MAIN_CODE = 1;
	private static final int MAIN_ID_CODE = 2;

	private static final int HOST_DETAIL_CODE = 3;
	private static final int HOST_DETAIL_ID_CODE = 4;

	private static final int ARMLOG_CODE = 5;
	private static final int ARMLOG_ID_CODE = 6;

	private final UriMatcher uriMatcher;
	private final HashMap mainProjectionMap;
	private final HashMap hostDetailProjectionMap;
	private final HashMap armLogProjectionMap;
	/**
	 * Set in onCreate. The other methods dereference it directly.
	 */
	private DatabaseHelper dbHelper;
	
	/**
	 * The three table classes build their CONTENT_URI values from this authority. It must equal
	 * the authority the provider is registered under for the resolver to route those URIs here.
	 */
	public static final String AUTHORITY = "com.cz.common.LoaderThrottle";	

	public SimpleProvider()
	{
		// Unregistered URIs yield NO_MATCH, which reaches the default branch of each switch or the
		// explicit check in insert.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "main", MAIN_CODE);
		// # matches only a numeric segment, so parseId and getLastPathSegment later see digits;
		// main/42 gives 42.
		uriMatcher.addURI(AUTHORITY, "main/#", MAIN_ID_CODE);
		uriMatcher.addURI(AUTHORITY, "host_detail", HOST_DETAIL_CODE);
		uriMatcher.addURI(AUTHORITY, "host_detail/#", HOST_DETAIL_ID_CODE);
		uriMatcher.addURI(AUTHORITY, "armlog", ARMLOG_CODE);
		uriMatcher.addURI(AUTHORITY, "armlog/#", ARMLOG_ID_CODE);

		// The projection maps are identity maps over each table's real columns, and the query
		// builder translates requested column names through them. _count is not listed in any of
		// the maps.
		mainProjectionMap = new HashMap();
		mainProjectionMap.put(MainTable._ID, MainTable._ID);
		mainProjectionMap.put(MainTable.COLUMN_NAME_HOST, MainTable.COLUMN_NAME_HOST);
		mainProjectionMap.put(MainTable.COLUMN_NAME_PHONE, MainTable.COLUMN_NAME_PHONE);
		
		hostDetailProjectionMap = new HashMap();
		hostDetailProjectionMap.put(HostDetailTable._ID, HostDetailTable._ID);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_HOST_ID, HostDetailTable.COLUMN_NAME_HOST_ID);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_TYPE, HostDetailTable.COLUMN_NAME_TYPE);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA1, HostDetailTable.COLUMN_NAME_DATA1);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA2, HostDetailTable.COLUMN_NAME_DATA2);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA3, HostDetailTable.COLUMN_NAME_DATA3);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA4, HostDetailTable.COLUMN_NAME_DATA4);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA5, HostDetailTable.COLUMN_NAME_DATA5);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA6, HostDetailTable.COLUMN_NAME_DATA6);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA7, HostDetailTable.COLUMN_NAME_DATA7);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA8, HostDetailTable.COLUMN_NAME_DATA8);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA9, HostDetailTable.COLUMN_NAME_DATA9);
		hostDetailProjectionMap.put(HostDetailTable.COLUMN_NAME_DATA10, HostDetailTable.COLUMN_NAME_DATA10);
		
		armLogProjectionMap = new HashMap();
		armLogProjectionMap.put(ArmLogTable._ID, ArmLogTable._ID);
		armLogProjectionMap.put(ArmLogTable.COLUMN_NAME_HOST_ID, ArmLogTable.COLUMN_NAME_HOST_ID);
		armLogProjectionMap.put(ArmLogTable.COLUMN_NAME_TYPE, ArmLogTable.COLUMN_NAME_TYPE);
		armLogProjectionMap.put(ArmLogTable.COLUMN_NAME_ARM_TIME, ArmLogTable.COLUMN_NAME_ARM_TIME);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Deletes from the matched table using the caller's selection. For single-row URIs,
		// concatenateWhere ANDs the id condition with that selection. Returns the number of rows
		// removed.
		int count;

		// The first call to getWritableDatabase opens the file, which runs DatabaseHelper.onCreate
		// or onUpgrade if needed.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String table = null;

		switch (uriMatcher.match(uri))
		{
			case MAIN_CODE:
				table = MainTable.TABLE_NAME;
				count = db.delete(table, selection, selectionArgs);
				break;
			case MAIN_ID_CODE:
				// Deleting a host removes its main row plus every host_detail and armlog row whose
				// host_id equals the id. The caller's selection narrows only the main row, and the
				// count is of main rows.
				count = db.delete(MainTable.TABLE_NAME,
						DatabaseUtils.concatenateWhere(MainTable._ID + " = " + ContentUris.parseId(uri), selection), selectionArgs);
				// These two deletes take no caller selection or args, and they run whether or not
				// the main delete matched a row.
				db.delete(HostDetailTable.TABLE_NAME,
						HostDetailTable.COLUMN_NAME_HOST_ID + " = " + ContentUris.parseId(uri), null);
				db.delete(ArmLogTable.TABLE_NAME,
						ArmLogTable.COLUMN_NAME_HOST_ID + " = " + ContentUris.parseId(uri), null);
				break;
			case HOST_DETAIL_CODE:
				table = HostDetailTable.TABLE_NAME;
				count = db.delete(table, selection, selectionArgs);
				break;
			case HOST_DETAIL_ID_CODE:
		        // host_detail/7 with selection "type = 2" becomes "(_id = 7) AND (type = 2)". With
		        // a null selection, the clause is just "_id = 7".
		        selection = DatabaseUtils.concatenateWhere(
					HostDetailTable._ID + " = " + ContentUris.parseId(uri), selection);
				table = HostDetailTable.TABLE_NAME;
				count = db.delete(table, selection, selectionArgs);
				break;
			case ARMLOG_CODE:
				table = ArmLogTable.TABLE_NAME;
				count = db.delete(table, selection, selectionArgs);
				break;
			case ARMLOG_ID_CODE:
		        selection = DatabaseUtils.concatenateWhere(
					ArmLogTable._ID + " = " + ContentUris.parseId(uri), selection);
				table = ArmLogTable.TABLE_NAME;
				count = db.delete(table, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies observers of the request URI even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns the directory MIME type for whole-table URIs and the item type for row URIs. For
	 * example, main/3 gives MainTable.CONTENT_ITEM_TYPE.
	 */
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case MAIN_CODE:
				return MainTable.CONTENT_TYPE;
			case MAIN_ID_CODE:
				return MainTable.CONTENT_ITEM_TYPE;
			case HOST_DETAIL_CODE:
				return HostDetailTable.CONTENT_TYPE;
			case HOST_DETAIL_ID_CODE:
				return HostDetailTable.CONTENT_ITEM_TYPE;
			case ARMLOG_CODE:
				return ArmLogTable.CONTENT_TYPE;
			case ARMLOG_ID_CODE:
				return ArmLogTable.CONTENT_ITEM_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	public Uri insert(Uri uri, ContentValues initialValues)
	{
		// Only whole-table URIs accept inserts. A row URI such as armlog/5 is rejected before the
		// database is opened.
		if (uriMatcher.match(uri) != MAIN_CODE && uriMatcher.match(uri) != HOST_DETAIL_CODE
						&& uriMatcher.match(uri) != ARMLOG_CODE)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values;

		long rowId;
		switch (uriMatcher.match(uri))
		{
			case MAIN_CODE:

				if (initialValues != null)
				{
					// Copying means the defaults added below do not change the caller's
					// ContentValues.
					values = new ContentValues(initialValues);
				}
				else
				{
					values = new ContentValues();
				}

				// A missing host or phone becomes an empty string, so even a null or empty
				// initialValues produces an insert with columns to write.
				if (values.containsKey(MainTable.COLUMN_NAME_HOST) == false)
				{
					values.put(MainTable.COLUMN_NAME_HOST, "");
				}

				if (values.containsKey(MainTable.COLUMN_NAME_PHONE) == false)
				{
					values.put(MainTable.COLUMN_NAME_PHONE, "");
				}

				// SQLiteDatabase.insert returns -1 on failure. Only a positive id builds, notifies
				// and returns the new row URI, such as main/12; otherwise control breaks out to
				// the SQLException at the end.
				rowId = db.insert(MainTable.TABLE_NAME, null, values);
				if (rowId > 0)
				{
					Uri localUri = ContentUris.withAppendedId(MainTable.CONTENT_ID_URI_BASE, rowId);
					getContext().getContentResolver().notifyChange(localUri, null);
					return localUri;
				}

				break;
			case HOST_DETAIL_CODE:
				if (initialValues != null)
				{
					values = new ContentValues(initialValues);
				}
				else
				{
					values = new ContentValues();
				}

				// Each of data1 to data10 that the caller omits becomes an empty string. host_id
				// and type get no default and stay NULL unless supplied.
				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA1) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA1, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA2) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA2, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA3) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA3, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA4) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA4, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA5) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA5, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA6) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA6, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA7) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA7, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA8) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA8, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA9) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA9, "");
				}

				if (values.containsKey(HostDetailTable.COLUMN_NAME_DATA10) == false)
				{
					values.put(HostDetailTable.COLUMN_NAME_DATA10, "");
				}

				// A positive id returns the new item URI, for example host_detail/4. Failure falls
				// through to the SQLException.
				rowId = db.insert(HostDetailTable.TABLE_NAME, null, values);
				if (rowId > 0)
				{
					Uri localUri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE, rowId);
					getContext().getContentResolver().notifyChange(localUri, null);
					return localUri;
				}

				break;
			case ARMLOG_CODE:

				if (initialValues != null)
				{
					values = new ContentValues(initialValues);
				}
				else
				{
					values = new ContentValues();
				}

				// armlog gets no defaults, so the caller's values, possibly empty, go to insert
				// unchanged.
				rowId = db.insert(ArmLogTable.TABLE_NAME, null, values);
				if (rowId > 0)
				{
					Uri localUri = ContentUris.withAppendedId(ArmLogTable.CONTENT_ID_URI_BASE, rowId);
					getContext().getContentResolver().notifyChange(localUri, null);
					return localUri;
				}

				break;
		}

		// Reached only when the matched insert returned a non-positive id.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Only constructs the helper. The database file opens lazily on the first getReadableDatabase
	 * or getWritableDatabase call. Returning true reports that the provider loaded.
	 */
	public boolean onCreate()
	{
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Each case sets the table, its projection map and, for row URIs, an id condition. The
		// query then runs once after the switch.
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri))
		{
			case MAIN_CODE:
				sqLiteQueryBuilder.setTables(MainTable.TABLE_NAME);
				sqLiteQueryBuilder.setProjectionMap(mainProjectionMap);
				// A null or empty sortOrder falls back to the table default, so main rows come
				// back ordered by host ascending.
				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = MainTable.DEFAULT_SORT_ORDER;
				}
				break;
			case MAIN_ID_CODE:
				sqLiteQueryBuilder.setTables(MainTable.TABLE_NAME);
				sqLiteQueryBuilder.setProjectionMap(mainProjectionMap);
				// The id is bound through a ? placeholder, not concatenated. The last path segment
				// is appended to selectionArgs, so with no caller args it is the only bound value;
				// main/9 binds "9".
				sqLiteQueryBuilder.appendWhere(MainTable._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = MainTable.DEFAULT_SORT_ORDER;
				}
				break;
			case HOST_DETAIL_CODE:
				sqLiteQueryBuilder.setTables(HostDetailTable.TABLE_NAME);
				sqLiteQueryBuilder.setProjectionMap(hostDetailProjectionMap);
				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = HostDetailTable.DEFAULT_SORT_ORDER;
				}
				break;		
			case HOST_DETAIL_ID_CODE:
				sqLiteQueryBuilder.setTables(HostDetailTable.TABLE_NAME);
				sqLiteQueryBuilder.setProjectionMap(hostDetailProjectionMap);
				// The same id binding as for main/#, applied to host_detail.
				sqLiteQueryBuilder.appendWhere(HostDetailTable._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = HostDetailTable.DEFAULT_SORT_ORDER;
				}
				break;
			case ARMLOG_CODE:
				sqLiteQueryBuilder.setTables(ArmLogTable.TABLE_NAME);
				sqLiteQueryBuilder.setProjectionMap(armLogProjectionMap);
				if (TextUtils.isEmpty(sortOrder))
				{
					// armlog defaults to arm_time descending, which puts the newest entries first.
					sortOrder = ArmLogTable.DEFAULT_SORT_ORDER;
				}
				break;		
			case ARMLOG_ID_CODE:
				sqLiteQueryBuilder.setTables(ArmLogTable.TABLE_NAME);
				sqLiteQueryBuilder.setProjectionMap(armLogProjectionMap);
				// The same id binding as for main/#, applied to armlog.
				sqLiteQueryBuilder.appendWhere(ArmLogTable._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = ArmLogTable.DEFAULT_SORT_ORDER;
				}
				break;	
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A read-only handle is enough here because query never writes.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The nulls mean the query uses no GROUP BY and no HAVING.
		Cursor queryCursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Ties the cursor to the request URI so a later notifyChange on it reaches the cursor's
		// content observers.
		queryCursor.setNotificationUri(getContext().getContentResolver(), uri);

		return queryCursor;
	}

	/**
	 * Updates the matched rows with values and returns the affected count. Row URIs AND their id
	 * into the selection, as delete does.
	 */
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;

		String table = null;

		switch (uriMatcher.match(uri))
		{
			case MAIN_CODE:
				table = MainTable.TABLE_NAME;
				break;
			case MAIN_ID_CODE:
				selection = DatabaseUtils.concatenateWhere(
								MainTable._ID + " = " + ContentUris.parseId(uri), selection);
				table = MainTable.TABLE_NAME;
				break;
			case HOST_DETAIL_CODE:
				table = HostDetailTable.TABLE_NAME;
				break;
			case HOST_DETAIL_ID_CODE:
				selection = DatabaseUtils.concatenateWhere(
							HostDetailTable._ID + " = " + ContentUris.parseId(uri), selection);
				table = HostDetailTable.TABLE_NAME;
				break;
			case ARMLOG_CODE:
				table = ArmLogTable.TABLE_NAME;
				break;
			case ARMLOG_ID_CODE:
				selection = DatabaseUtils.concatenateWhere(
							ArmLogTable._ID + " = " + ContentUris.parseId(uri), selection);
				table = ArmLogTable.TABLE_NAME;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// table is set on every path that reaches this line, because an unmatched URI has already
		// thrown in the switch.
		count = db.update(table, values, selection, selectionArgs);

		// Observers of the request URI are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
