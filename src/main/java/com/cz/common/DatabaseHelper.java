/*
 * Creates and versions the SQLite file behind SimpleProvider. onCreate builds the main,
 * host_detail and armlog tables from the names in the three table classes. onUpgrade drops all
 * three and rebuilds them empty. SQLiteOpenHelper calls onCreate when the file is new and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.cz.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "armtable.db";
	/**
	 * Raising this number sends every existing database through onUpgrade, which deletes all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 2;

	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + MainTable.TABLE_NAME + " (" + MainTable._ID + " INTEGER PRIMARY KEY,"
				+ MainTable.COLUMN_NAME_HOST + " TEXT," + MainTable.COLUMN_NAME_PHONE + " TEXT"
				+ ");");

		// host_id here and in armlog holds a main row's _id, and SimpleProvider deletes these rows
		// when main/<id> is deleted. type is INTEGER here but TEXT in armlog.
		db.execSQL("CREATE TABLE " + HostDetailTable.TABLE_NAME + " (" + HostDetailTable._ID + " INTEGER PRIMARY KEY,"
				+ HostDetailTable.COLUMN_NAME_HOST_ID + " INTEGER," + HostDetailTable.COLUMN_NAME_TYPE + " INTEGER,"
				+ HostDetailTable.COLUMN_NAME_DATA1 + " TEXT," + HostDetailTable.COLUMN_NAME_DATA2 + " TEXT,"
				+ HostDetailTable.COLUMN_NAME_DATA3 + " TEXT," + HostDetailTable.COLUMN_NAME_DATA4 + " TEXT,"
				+ HostDetailTable.COLUMN_NAME_DATA5 + " TEXT," + HostDetailTable.COLUMN_NAME_DATA6 + " TEXT,"
				+ HostDetailTable.COLUMN_NAME_DATA7 + " TEXT," + HostDetailTable.COLUMN_NAME_DATA8 + " TEXT,"
				+ HostDetailTable.COLUMN_NAME_DATA9 + " TEXT," + HostDetailTable.COLUMN_NAME_DATA10 + " TEXT"
				+ ");");
		
		db.execSQL("CREATE TABLE " + ArmLogTable.TABLE_NAME + " (" + ArmLogTable._ID + " INTEGER PRIMARY KEY,"
				+ ArmLogTable.COLUMN_NAME_HOST_ID + " INTEGER," + ArmLogTable.COLUMN_NAME_TYPE + " TEXT,"
				+ ArmLogTable.COLUMN_NAME_ARM_TIME + " INTEGER"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DatabaseHelper", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + MainTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + HostDetailTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ArmLogTable.TABLE_NAME);
		// Calling onCreate after the drops leaves the same three empty tables that a fresh install
		// gets.
		onCreate(db);
	}
}
