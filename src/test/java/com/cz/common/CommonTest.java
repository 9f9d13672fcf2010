/*
 * Checks the content provider's URI handling and stored defaults through the application's
 * ContentResolver, plus a Parcel round trip of HostInfo. Each test reaches the provider only
 * through resolver(), so it sees what the app's screens would get.
 */
package com.cz.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void providerRejectsUnknownAndItemUris() {
        // A path under main that is not a numeric id is unknown and must throw; inserting into an
        // item URI, which names one row, is refused as well.
        assertThrows(IllegalArgumentException.class, () -> resolver().query(
                Uri.parse("content://" + SimpleProvider.AUTHORITY + "/main/abc"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver().insert(
                Uri.withAppendedPath(MainTable.CONTENT_ID_URI_BASE, "1"), new ContentValues()));
    }

    @Test
    public void itemUrisAddressTheirOwnRow() {
        ContentValues host = new ContentValues();
        host.put(MainTable.COLUMN_NAME_HOST, "Garage");
        Uri hostUri = resolver().insert(MainTable.CONTENT_URI, host);
        ContentValues log = new ContentValues();
        // A row for another host goes in first, so reading back "3" shows the returned URI names
        // the second row and not the first one in the table.
        log.put(ArmLogTable.COLUMN_NAME_HOST_ID, 2);
        log.put(ArmLogTable.COLUMN_NAME_TYPE, "1");
        resolver().insert(ArmLogTable.CONTENT_URI, log);
        log.put(ArmLogTable.COLUMN_NAME_HOST_ID, 1);
        log.put(ArmLogTable.COLUMN_NAME_TYPE, "3");
        Uri logUri = resolver().insert(ArmLogTable.CONTENT_URI, log);
        try (Cursor c = resolver().query(logUri, new String[] { ArmLogTable.COLUMN_NAME_TYPE }, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("3", c.getString(0));
        }
        resolver().delete(logUri, null, null);
        // A host with no arm log still counts as deleted.
        assertEquals(1, resolver().delete(hostUri, null, null));
    }

    @Test
    public void detailInsertStoresEmptyTextForUnsetColumns() {
        ContentValues values = new ContentValues();
        values.put(HostDetailTable.COLUMN_NAME_HOST_ID, 1);
        values.put(HostDetailTable.COLUMN_NAME_TYPE, 7);
        values.put(HostDetailTable.COLUMN_NAME_DATA1, "3");
        resolver().insert(HostDetailTable.CONTENT_URI, values);
        // Only data1 was given; the other data columns must come back as empty text rather than
        // null, which Utils.parseInt then reads as 0.
        try (Cursor c = resolver().query(HostDetailTable.CONTENT_URI, new String[] { "data1", "data2", "data10" },
                null, null, null)) {
            c.moveToFirst();
            assertEquals("3", c.getString(0));
            assertEquals("", c.getString(1));
            assertEquals("", c.getString(2));
            assertEquals(0, Utils.parseInt(c.getString(1)));
        }
    }

    @Test
    public void hostInfoSurvivesParcel() {
        HostInfo info = new HostInfo();
        info.id = 7;
        info.uri = Uri.withAppendedPath(MainTable.CONTENT_ID_URI_BASE, "7");
        info.host = "Garage";
        info.phone = "5550142";
        info.oPwd = "1111";
        info.sPwd = "2222";
        info.otherColumns = new ArrayColumns(new String[] { "3", "7", "13", "1111", "2222" });
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Reading would start where writing stopped unless the position goes back to 0.
        parcel.setDataPosition(0);
        HostInfo copy = (HostInfo) HostInfo.CREATOR.createFromParcel(parcel);
        assertEquals(7, copy.id);
        assertEquals(info.uri, copy.uri);
        assertEquals("5550142", copy.phone);
        assertEquals("2222", copy.sPwd);
        // assertArrayEquals compares element by element, so the copy's items need only match in
        // content.
        assertArrayEquals(info.otherColumns.getItems(), copy.otherColumns.getItems());
    }
}
