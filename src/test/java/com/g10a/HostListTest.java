/*
 * Drives the host list screen through the Screens helper: it seeds hosts in the provider, starts
 * HostMainActivity, waits for the list's loader to fill the rows, and clicks through add, edit and
 * delete. Each test checks both the rows shown and what the provider holds afterwards, read back
 * by Screens.hosts() as name/phone pairs.
 */
package com.g10a;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cz.common.ArmLogTable;
import com.cz.common.HostDetailTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostListTest {
    @Test
    public void startShowsStoredHostsSortedByName() {
        Screens.addHost("Office", "5550199");
        Screens.addHost("barn", "5550123");
        Screens.addHost("Attic", "5550100");
        HostMainActivity activity = Screens.startApp();
        ListView list = Screens.waitForRows(activity, 3);
        // Attic, barn, Office is the case-insensitive order; a case-sensitive sort would put
        // lower-case barn after Office.
        assertEquals("Attic", Screens.rowText(list, 0));
        assertEquals("barn", Screens.rowText(list, 1));
        assertEquals("Office", Screens.rowText(list, 2));
        assertEquals("Alarm hosts", ((TextView) activity.findViewById(R.id.top_title)).getText().toString());
        assertEquals("Edit", ((TextView) activity.findViewById(R.id.btn_top_left)).getText().toString());
    }

    /**
     * Types both fields, then taps the top-right button, which submits the form.
     */
    private static void fillForm(HostMainActivity activity, String name, String phone) {
        ((EditText) activity.findViewById(R.id.host_name)).setText(name);
        ((EditText) activity.findViewById(R.id.phone_number)).setText(phone);
        Screens.click(activity.findViewById(R.id.btn_top_right));
    }

    @Test
    public void addHostStoresItAndListsIt() {
        HostMainActivity activity = Screens.startApp();
        // Waiting for zero rows lets the empty list finish loading before the add button is used.
        Screens.waitForRows(activity, 0);
        Screens.click(activity.findViewById(R.id.add_host));
        fillForm(activity, "Garage", "5550142");
        ListView list = Screens.waitForRows(activity, 1);
        assertEquals("Garage", Screens.rowText(list, 0));
        assertEquals("Garage/5550142", Screens.hosts());
    }

    @Test
    public void addHostWithEmptyNameOrPhoneShowsErrorAndStoresNothing() {
        HostMainActivity activity = Screens.startApp();
        Screens.click(activity.findViewById(R.id.add_host));
        // An empty name is reported first; the second try fills the name but leaves the phone
        // empty.
        fillForm(activity, "", "5550142");
        assertEquals(activity.getString(R.string.enter_host_hint), Screens.latestDialogMessage());
        fillForm(activity, "Garage", "");
        assertEquals(activity.getString(R.string.enter_phone_hint), Screens.latestDialogMessage());
        // Neither attempt reached the provider.
        assertEquals("", Screens.hosts());
    }

    @Test
    public void editHostUpdatesTheSameRow() {
        Screens.addHost("Garage", "5550142");
        HostMainActivity activity = Screens.startApp();
        ListView list = Screens.waitForRows(activity, 1);
        // The left button switches to edit mode, labelled Done, where tapping a row loads that
        // host into the form instead of opening it.
        Screens.click(activity.findViewById(R.id.btn_top_left));
        assertEquals("Done", ((TextView) activity.findViewById(R.id.btn_top_left)).getText().toString());
        Screens.tapRow(list, 0);
        assertEquals("Garage", ((EditText) activity.findViewById(R.id.host_name)).getText().toString());
        assertEquals("5550142", ((EditText) activity.findViewById(R.id.phone_number)).getText().toString());
        fillForm(activity, "Shed", "5550143");
        // The save is checked in the provider first; Shed/5550143 alone means the row was updated,
        // not a second one added.
        Screens.waitFor(() -> Screens.hosts().equals("Shed/5550143"));
        // The list's loader reloads on the provider's change notice, on its own thread.
        Screens.waitFor(() -> "Shed".equals(Screens.rowText(Screens.waitForRows(activity, 1), 0)));
    }

    @Test
    public void deleteHostRemovesItsRowsAndReloads() {
        long id = Screens.addHost("Garage", "5550142");
        Screens.addHost("Shed", "5550143");
        // The detail and arm log rows belong only to Garage, so both counts dropping to 0 shows
        // the delete took that host's dependent rows with it.
        Screens.insert(HostDetailTable.CONTENT_URI, "host_id", id, "type", 0, "data1", "1");
        Screens.insert(ArmLogTable.CONTENT_URI, "host_id", id, "type", 1, "arm_time", 1L);
        HostMainActivity activity = Screens.startApp();
        ListView list = Screens.waitForRows(activity, 2);
        // A long click opens the row's menu, whose item 0 deletes the host.
        list.getChildAt(0).performLongClick();
        Screens.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        list = Screens.waitForRows(activity, 1);
        assertEquals("Shed", Screens.rowText(list, 0));
        assertEquals("Shed/5550143", Screens.hosts());
        assertEquals(0, Screens.count(HostDetailTable.CONTENT_URI));
        assertEquals(0, Screens.count(ArmLogTable.CONTENT_URI));
    }
}
