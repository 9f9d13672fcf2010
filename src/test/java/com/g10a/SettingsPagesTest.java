/*
 * Drives each settings page of a host as a user would, then checks both the SMS it sends and the
 * rows it stores in the host detail table. Every test starts from one host, Garage, whose screen
 * is opened and SEND_SMS granted in openHost. openPage taps a row on the host screen's third tab
 * and builds the MainActivity from the parcelled intent it started. send and sendForText press the
 * top-right button and the confirm OK, wait for the shadow SmsManager to record a message, clear
 * it, then wait for the AsyncTask pool so the save has finished before rows reads the table. store
 * seeds rows in the same data1..data9 layout, so a test can check that a page loads them.
 */
package com.g10a;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cz.common.HostDetailTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    /**
     * Row id of the Garage host; rows and store read and write the host detail table by it, so
     * each test sees only that host's settings.
     */
    private long mHostId;
    /**
     * The Garage host screen that openPage taps through; every page in the single-host tests is
     * started from it.
     */
    private HostDetailFragmentActivity mHost;

    @Before
    public void openHost() {
        // The host must exist before its screen opens; its phone 5550142 is the number sendForText
        // expects every SMS to go to.
        mHostId = Screens.addHost("Garage", "5550142");
        mHost = HostScreenTest.openHost();
        Screens.grant(Manifest.permission.SEND_SMS);
    }

    private MainActivity openPage(int type) {
        return openPage(mHost, type);
    }

    /** Taps the settings row on the host screen's third tab and opens the page it starts. */
    private static MainActivity openPage(HostDetailFragmentActivity host, int type) {
        ViewPager pager = host.findViewById(R.id.pager);
        // Index 2 is the third tab, where the settings list lives.
        pager.setCurrentItem(2);
        Screens.idle();
        ListView list = HostScreenTest.listWith(pager, HostDetailAdpter.class);
        // tapRow finds the row view by getChildAt(position - first visible position), so a row
        // scrolled off screen would have no child; selecting it first and idling lays it out,
        // which matters for high types such as 19.
        list.setSelection(type);
        Screens.idle();
        Screens.tapRow(list, type);
        // The page is built from the parcelled copy of the intent, so it reads its extras as a
        // freshly started activity would and shares no objects with the host screen.
        Intent intent = Screens.startedIntent(host);
        MainActivity page = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The fragment and its view may appear only after the main looper has run the page's
        // queued work, so tests must not touch fields before this.
        Screens.waitFor(() -> page.getFragmentManager().findFragmentById(R.id.simple_fragment) != null
                && page.getFragmentManager().findFragmentById(R.id.simple_fragment).getView() != null);
        return page;
    }

    /** Top-right button, then OK in the confirm dialog; waits for the SMS. */
    private static void send(MainActivity page, String expectedSms) {
        assertEquals(expectedSms, sendForText(page));
    }

    /** Sends as above to the host's phone and returns the text, once the page's saving is done. */
    private static String sendForText(MainActivity page) {
        Screens.click(page.findViewById(R.id.btn_top_right));
        // The confirm dialog is the latest one shown after the tap; its positive button starts the
        // send.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        Screens.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // The message may be recorded only after background work finishes, so waitFor polls the
        // shadow SmsManager until it is there.
        Screens.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("5550142", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // Clearing the recorded message makes the next send's wait see only its own text; without
        // it, a second send would pass at once on the old one.
        Screens.clearSentSms();
        // Saving follows the send, so this waits for the AsyncTask pool to drain before callers
        // read rows or open another page.
        Screens.waitForBackgroundWork();
        return text;
    }

    /** This host's rows of the type, each as data1|data2|...|data9. */
    private String rows(int type) {
        StringBuilder sb = new StringBuilder();
        // Ordered by _id so rows come back in insertion order; more than one row shows up as
        // comma-separated groups, which sendingTwiceFromOnePageKeepsOneRow counts.
        try (Cursor c = Screens.resolver().query(HostDetailTable.CONTENT_URI,
                new String[] { "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9" },
                "host_id=? AND type=?", new String[] { String.valueOf(mHostId), String.valueOf(type) }, "_id")) {
            while (c.moveToNext()) {
                sb.append(sb.length() == 0 ? "" : ",");
                for (int i = 0; i < 9; i++) {
                    // A null column would append the four letters null, so expected strings with
                    // empty fields require those columns to hold empty text, not NULL. Example:
                    // after store(1, "11", "22", "33") and a send, the row reads 11|22|99||||||.
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                }
            }
        }
        return sb.toString();
    }

    private void waitForRows(int type, String expected) {
        // Polled rather than read once, since the save may still be running on a background
        // thread.
        Screens.waitFor(() -> rows(type).equals(expected));
    }

    /**
     * Sets the field's text directly; no key events or focus changes happen.
     */
    private static void type(MainActivity page, int field, String text) {
        ((EditText) page.findViewById(field)).setText(text);
    }

    private static String text(MainActivity page, int field) {
        return ((TextView) page.findViewById(field)).getText().toString();
    }

    private static void choose(MainActivity page, int spinner, int position) {
        ((Spinner) page.findViewById(spinner)).setSelection(position);
        // Idling lets queued main-thread work, such as the spinner's selection callback, run
        // before the test goes on.
        Screens.idle();
    }

    private static int chosen(MainActivity page, int spinner) {
        // Spinners are checked by position, not by label; the tests below show where a page stores
        // the position and where it stores the position plus one.
        return ((Spinner) page.findViewById(spinner)).getSelectedItemPosition();
    }

    @Test
    public void phoneNumbersSendStoreAndReload() {
        // openPage uses the type both as the settings row to tap and, through rows, as the stored
        // type column.
        MainActivity page = openPage(0);
        type(page, R.id.phone_number1, "111");
        type(page, R.id.phone_number3, "333");
        type(page, R.id.phone_number6, "666");
        send(page, "123451111#52#53333#54#55#56666#");
        // Fields 1, 3 and 6 fill data1, data3 and data6; the other six of the nine columns are
        // stored empty.
        waitForRows(0, "111||333|||666|||");
        // Reopening reads the stored row back, so 333 must appear without being typed again.
        page = openPage(0);
        assertEquals("333", text(page, R.id.phone_number3));
        type(page, R.id.phone_number2, "222");
        send(page, "123451111#52222#53333#54#55#56666#");
        // Still one group with no comma: the second send updated the existing row instead of
        // adding one.
        waitForRows(0, "111|222|333|||666|||");
    }

    /** Stores a row of this host's settings as a page saves it: data1, data2, ... */
    private void store(int type, Object... data) {
        // Four slots for host_id and type, plus a name and a value for each datum. Example:
        // store(7, 29) gives host_id, id, type, 7, data1, 29, and Screens.insert stores each value
        // as text via String.valueOf.
        Object[] pairs = new Object[4 + 2 * data.length];
        pairs[0] = "host_id";
        pairs[1] = mHostId;
        pairs[2] = "type";
        pairs[3] = type;
        for (int i = 0; i < data.length; i++) {
            pairs[4 + 2 * i] = "data" + (i + 1);
            pairs[5 + 2 * i] = data[i];
        }
        Screens.insert(HostDetailTable.CONTENT_URI, pairs);
    }

    @Test
    public void smsNumbersLoadSendAndUpdate() {
        store(1, "11", "22", "33");
        MainActivity page = openPage(1);
        // The page loads the seeded row: data2, 22, shows in the second field.
        assertEquals("22", text(page, R.id.sms_number2));
        type(page, R.id.sms_number3, "99");
        send(page, "12345711#5822#5999#");
        // data3 becomes 99, and data1 and data2 keep their seeded values, all in the single
        // existing row.
        waitForRows(1, "11|22|99||||||");
    }

    /** Opens the zone list page, taps a zone, and returns to the list after sending. */
    private static ListView zoneList(MainActivity page) {
        Screens.idle();
        // Idles so pending fragment changes are applied before the lookup; the waits below call
        // this on each poll rather than keeping one ListView.
        return page.findViewById(android.R.id.list);
    }

    @Test
    public void zoneNameEditorSendsAndListShowsName() {
        MainActivity page = openPage(2);
        ListView list = zoneList(page);
        // The zone name page lists 99 zones.
        assertEquals(99, list.getAdapter().getCount());
        // Row 4 is scrolled into view before the tap, for the same reason as in openPage.
        list.setSelection(4);
        Screens.tapRow(list, 4);
        type(page, R.id.zone_number, "Door");
        send(page, "12349005Door#");
        // The stored row keeps the zone's position in data1 and the typed name in data2.
        waitForRows(2, "4|Door|||||||");
        // Top-left returns to the zone list, whose row 4 must then show Door in its second text
        // view.
        Screens.click(page.findViewById(R.id.btn_top_left));
        Screens.waitFor(() -> {
            ListView zones = zoneList(page);
            return zones != null && ((TextView) zones.getAdapter().getView(4, null, zones)
                    .findViewById(R.id.text2)).getText().toString().equals("Door");
        });
        Screens.tapRow(zoneList(page), 0);
        // Zone 0 has no stored name, so its editor opens empty: names are kept per zone, not
        // carried over from the last zone edited.
        assertEquals("", text(page, R.id.zone_number));
    }

    @Test
    public void zoneVoiceSendsActionAndListMarksZone() {
        MainActivity page = openPage(3);
        ListView list = zoneList(page);
        // The voice page lists 9 zones.
        assertEquals(9, list.getAdapter().getCount());
        Screens.tapRow(list, 2);
        choose(page, R.id.voice_recording, 1);
        send(page, "123492032#");
        // Zone 2 with voice option 1 is stored as 2|1.
        waitForRows(3, "2|1|||||||");
        Screens.click(page.findViewById(R.id.btn_top_left));
        Screens.waitFor(() -> {
            ListView zones = zoneList(page);
            return zones != null && zones.getAdapter().getView(2, null, zones).findViewById(R.id.icon)
                    .getVisibility() == android.view.View.VISIBLE;
        });
        ListView zones = zoneList(page);
        // Only the zone with a stored row shows the icon; zone 1 stays invisible.
        assertEquals(android.view.View.INVISIBLE,
                zones.getAdapter().getView(1, null, zones).findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void zoneAttributesLoadSendAndUpdate() {
        // Seeds zone 6 with the values 2, 1, 2, 1 and 5 after the zone number.
        store(4, 6, 2, 1, 2, 1, 5);
        MainActivity page = openPage(4);
        Screens.tapRow(zoneList(page), 6);
        assertEquals(1, chosen(page, R.id.zone_mode));
        // Positions here are one below the stored values: zone_mode 2 loads at position 1, and
        // zone_adb 5 at position 4.
        assertEquals(4, chosen(page, R.id.zone_adb));
        choose(page, R.id.zone_siren, 0);
        // Position 10 is stored as 11 in data6, while siren position 0 is stored as 0 in data5, so
        // that spinner is saved as its plain position.
        choose(page, R.id.zone_adb, 10);
        send(page, "123460072120120#");
        waitForRows(4, "6|2|1|2|0|11|||");
    }

    @Test
    public void voiceRecordingAddressSendsAddressOrRecording() {
        // Seeds address 555 with recording option 0.
        store(5, "555", 0);
        MainActivity page = openPage(5);
        assertEquals("555", text(page, R.id.address));
        type(page, R.id.address, "777");
        send(page, "12349000777#");
        waitForRows(5, "777|0|||||||");
        // With voice recording at 1, the confirm dialog gains a recording checkbox labelled from
        // the recording_actions array.
        choose(page, R.id.voice_recording, 1);
        Screens.click(page.findViewById(R.id.btn_top_right));
        android.widget.CheckBox recording = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recording);
        assertEquals(page.getResources().getStringArray(R.array.recording_actions)[1], recording.getText().toString());
        // Ticking the box makes OK send the recording command instead of the address; the row
        // keeps 777 and records option 1.
        Screens.click(recording);
        Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // sendForText is not used here; the clear done by the earlier send is what lets this wait
        // see only the new message.
        Screens.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("123492002#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        waitForRows(5, "777|1|||||||");
    }

    @Test
    public void ademcoContactLoadSendAndUpdate() {
        // Seeds centre number 888, user id 01, and spinner positions 1 and 0.
        store(6, "888", "01", 1, 0);
        MainActivity page = openPage(6);
        assertEquals("888", text(page, R.id.ademco_center_no));
        assertEquals(1, chosen(page, R.id.upload_alarm_data));
        type(page, R.id.user_id, "02");
        choose(page, R.id.upload_host_status, 1);
        send(page, "123450888#7802#731#741#");
        // The typed user id replaces data2, and host status position 1 replaces data4.
        waitForRows(6, "888|02|1|1|||||");
    }

    @Test
    public void armDelayLoadSendAndUpdate() {
        store(7, 29);
        MainActivity page = openPage(7);
        // Stored 29 loads as position 29.
        assertEquals(29, chosen(page, R.id.set_delay_time));
        choose(page, R.id.set_delay_time, 179);
        // Position 179 is sent as 180 but stored as 179: the SMS carries the position plus one,
        // the row the position itself.
        send(page, "123444180#");
        waitForRows(7, "179||||||||");
    }

    @Test
    public void alarmDelayAndSirenDurationSendTheirOwnPrefix() {
        MainActivity page = openPage(8);
        choose(page, R.id.set_delay_time, 9);
        // Same rule here: position 9 is sent as 10 and stored as 9.
        send(page, "12344510#");
        waitForRows(8, "9||||||||");
        // Type 12 sends with its spinner untouched: position 0 goes out as 1 and is stored as 0.
        page = openPage(12);
        send(page, "1234461#");
        waitForRows(12, "0||||||||");
    }

    @Test
    public void systemDateTimeSendsThePhonesTime() {
        MainActivity page = openPage(9);
        // Reformats the date the page shows, written as yyyy-M-d, two spaces, then H:m:s, into
        // yyyyMMddHHmmss, which both the SMS and data1 must carry.
        String time = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(
                new java.text.SimpleDateFormat("yyyy-M-d  H:m:s").parse(text(page, R.id.system_date_time),
                        new java.text.ParsePosition(0)));
        send(page, "123432" + time + "#");
        waitForRows(9, time + "||||||||");
    }

    @Test
    public void timelyArmLoadSendAndUpdate() {
        // Seeds timer 1 as hour 9, minute 31 and weekdays 135, with timers 2 and 3 at zero and no
        // weekdays.
        store(10, 9, 31, 0, 0, 0, 0, "135", "", "");
        MainActivity page = openPage(10);
        assertEquals(31, chosen(page, R.id.timely_minute_1));
        assertEquals("135", text(page, R.id.time_week_one_et));
        choose(page, R.id.timely_hour_2, 24);
        choose(page, R.id.timely_minute_2, 1);
        type(page, R.id.time_week_two_et, "67");
        // A half-set third timer is reset, so it is neither sent nor stored.
        choose(page, R.id.timely_hour_3, 5);
        send(page, "1234330830135#34230067#35#");
        // Timer 2 is stored as positions 24 and 1 with weekdays 67, while timer 3 stays 0|0 with
        // data9 empty.
        waitForRows(10, "9|31|24|1|0|0|135|67|");
        // After the send, the half-set third hour spinner is back at position 0.
        assertEquals(0, chosen(page, R.id.timely_hour_3));
    }

    @Test
    public void timelyDisarmSendsItsOwnPrefix() {
        // Type 11 stores in the same column layout as type 10 but sends its own command prefixes.
        MainActivity page = openPage(11);
        choose(page, R.id.timely_hour_1, 1);
        choose(page, R.id.timely_minute_1, 1);
        send(page, "1234360000#37#38#");
        // Hour and minute positions 1 and 1 of timer 1 are stored, and the other four values are
        // zeros.
        waitForRows(11, "1|1|0|0|0|0|||");
    }

    @Test
    public void changePasswordsSendsStoresAndPrefixesLaterCommands() {
        MainActivity page = openPage(13);
        // With no stored row, the page shows 1234 as the first password, the prefix most expected
        // texts in these tests start with.
        assertEquals("1234", text(page, R.id.sms_number1));
        type(page, R.id.sms_number1, "5678");
        type(page, R.id.sms_number2, "8765");
        // Both new passwords are stored, as data1 and data2.
        send(page, "1234305678#318765#");
        waitForRows(13, "5678|8765|||||||");
        // Sent again from the same page, the new setup password leads and the row is updated.
        send(page, "8765305678#318765#");
        // Still one row after the second send: the update reused it.
        assertEquals("5678|8765|||||||", rows(13));
        page = openPage(15);
        // Page 15 also leads with 8765, so the stored data2 prefixes commands from the host's
        // other pages too.
        send(page, "8765830#");
    }

    /** Top-right button: the error dialog shows the message; its OK sends and stores nothing. */
    private void assertErrorSendsNothing(MainActivity page, int message, int type) {
        // Each validation error shows a dialog, whose message is checked before OK is pressed.
        Screens.click(page.findViewById(R.id.btn_top_right));
        assertEquals(page.getString(message), Screens.latestDialogMessage());
        Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // OK on an error dialog must not send; the earlier clear means null shows that nothing
        // went out.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // Empty text means no row at all for this type and host.
        assertEquals("", rows(type));
    }

    @Test
    public void passwordOfWrongLengthShowsErrorAndSendsNothing() {
        MainActivity page = openPage(13);
        type(page, R.id.sms_number1, "567");
        // A 3-digit first password is refused before the second field is checked.
        Screens.click(page.findViewById(R.id.btn_top_right));
        assertEquals(page.getString(R.string.operation_password_valid), Screens.latestDialogMessage());
        type(page, R.id.sms_number1, "5678");
        // A valid first password with a 5-digit second one hits the second rule.
        type(page, R.id.sms_number2, "87654");
        assertErrorSendsNothing(page, R.string.set_up_password_valid, 13);
    }

    @Test
    public void otherFunctionsLoadSendAndUpdate() {
        // Seeds wireless code 4321 and four spinner positions.
        store(14, "4321", 1, 0, 1, 0);
        MainActivity page = openPage(14);
        assertEquals("4321", text(page, R.id.wireless_code_enc));
        assertEquals(1, chosen(page, R.id.siren_r_amr_disarm));
        choose(page, R.id.sms_notify_arm_disarm, 1);
        send(page, "1234411#434321#470#751#771#");
        // Position 1 chosen for sms_notify_arm_disarm lands in data5, and the other values are
        // kept.
        waitForRows(14, "4321|1|0|1|1||||");
    }

    @Test
    public void wirelessCodeOfWrongLengthShowsErrorAndSendsNothing() {
        MainActivity page = openPage(14);
        // A 2-digit wireless code is refused, with the field's hint text as the message.
        type(page, R.id.wireless_code_enc, "12");
        assertErrorSendsNothing(page, R.string.wireless_code_enc_hint, 14);
    }

    /** Pages 15 to 18: one spinner each; the stored position loads and the new one is sent. */
    private void oneSpinnerPage(int type, int spinner, String sms) {
        // Seeds position 1, so the loaded value can be told apart from a spinner's starting
        // position 0.
        store(type, 1);
        MainActivity page = openPage(type);
        assertEquals(1, chosen(page, spinner));
        choose(page, spinner, 0);
        send(page, sms);
        // Position 0 is stored as data1, still in one row.
        waitForRows(type, "0||||||||");
    }

    @Test
    public void lowBatteryRemindLoadSendAndUpdate() {
        oneSpinnerPage(15, R.id.low_remind_status, "1234830#");
    }

    @Test
    public void ringCountLoadSendAndUpdate() {
        oneSpinnerPage(16, R.id.set_ring_count, "1234841#");
    }

    @Test
    public void pstnModeLoadSendAndUpdate() {
        oneSpinnerPage(17, R.id.pstn_mode_setting_status, "1234850#");
    }

    @Test
    public void doorbellSwitchLoadSendAndUpdate() {
        oneSpinnerPage(18, R.id.door_bell_switch_status, "1234860#");
    }

    @Test
    public void smartSocketLoadSendAndUpdate() {
        // Seeds socket number 99 and the values 4, 9, 31, 1 and 0.
        store(19, "99", 4, 9, 31, 1, 0);
        MainActivity page = openPage(19);
        assertEquals("99", text(page, R.id.smart_socket_five_et));
        assertEquals(31, chosen(page, R.id.smart_socket_two_sp_minute));
        choose(page, R.id.smart_socket_four_sp, 1);
        send(page, "12348705083012" + "99#");
        // Choosing position 1 on smart_socket_four_sp changes data6 from 0 to 1.
        waitForRows(19, "99|4|9|31|1|1|||");
    }

    /** One page of each kind: the zone pages open their first zone. */
    private static final int[] PAGES = { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 13, 14, 15, 16, 17, 18, 19 };

    /** Opens the page ready to send: on its first zone, or with a valid wireless code. */
    private static MainActivity readyPage(HostDetailFragmentActivity host, int type) {
        MainActivity page = openPage(host, type);
        // Types 2 to 4 are the zone pages, which need a zone open before the top-right button
        // sends; type 14 needs a 4-digit code, since a 2-digit one is refused, as
        // wirelessCodeOfWrongLengthShowsErrorAndSendsNothing shows.
        if (type >= 2 && type <= 4) {
            Screens.tapRow(zoneList(page), 0);
        } else if (type == 14) {
            type(page, R.id.wireless_code_enc, "4321");
        }
        return page;
    }

    @Test
    public void sendingTwiceFromOnePageKeepsOneRow() {
        for (int type : PAGES) {
            // The date page loads no row, so each of its sends stores a row of its own.
            if (type != 9) {
                // Both sends come from the same open page, so the second must update the row its
                // first send created.
                MainActivity page = readyPage(mHost, type);
                sendForText(page);
                sendForText(page);
                // The message names the failing type.
                assertEquals("page " + type, 1, rows(type).split(",").length);
            }
        }
    }

    @Test
    public void withSmsDeniedNoPageStoresItsSettings() {
        // Denied after @Before granted it, so pages see the refused permission through the
        // context's permission state.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        for (int type : PAGES) {
            MainActivity page = readyPage(mHost, type);
            Screens.click(page.findViewById(R.id.btn_top_right));
            Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            // There is no SMS to wait for, so this waits only for background work before checking.
            Screens.waitForBackgroundWork();
            assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
            // For each type, nothing was sent and no row was written.
            assertEquals("page " + type, "", rows(type));
        }
    }

    @Test
    public void pagesOfTwoHostsOpenAtOnceSendTheirOwnPassword() {
        // A second host whose stored passwords differ from Garage's default 1234.
        long shed = Screens.addHost("Shed", "5550143");
        Screens.insert(HostDetailTable.CONTENT_URI, "host_id", shed, "type", 13, "data1", "4321", "data2", "8765");
        for (int type : PAGES) {
            // Fresh host screens, so each settings list takes its own host's passwords.
            HostDetailFragmentActivity garageScreen = HostScreenTest.openHost(2, 0);
            HostDetailFragmentActivity shedScreen = HostScreenTest.openHost(2, 1);
            // Both pages of the same type are open at once, with Shed's opened last; the Garage
            // page must still send with Garage's password and not with the Shed row's.
            MainActivity garagePage = readyPage(garageScreen, type);
            readyPage(shedScreen, type);
            String sms = sendForText(garagePage);
            // Garage has no password row, so its commands keep the 1234 prefix.
            assertTrue("page " + type + ": " + sms, sms.startsWith("1234"));
        }
    }
}
