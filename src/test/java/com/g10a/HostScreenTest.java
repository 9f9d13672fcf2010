/*
 * Exercises the host screen HostDetailFragmentActivity, reached the way the app reaches it:
 * tapping a row in HostMainActivity fires a VIEW intent that must resolve to that activity, which
 * the test then builds with the same intent. Command buttons go through a confirm dialog, then,
 * with the needed permission granted, send an SMS or start a call, and each sent command adds an
 * arm log row read back by armLog(). Other tests cover the pager's tabs: the arm log list filtered
 * to this host, and a settings list whose rows start MainActivity with a HostInfo.
 */
package com.g10a;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.cz.common.ArmLogTable;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostScreenTest {
    /** Starts the app, taps the only host and opens the host screen from the VIEW intent. */
    static HostDetailFragmentActivity openHost() {
        return openHost(1);
    }

    /** Starts the app with this many hosts, taps the first and opens its host screen. */
    static HostDetailFragmentActivity openHost(int hosts) {
        return openHost(hosts, 0);
    }

    /** Starts the app with this many hosts, taps the given row and opens its host screen. */
    static HostDetailFragmentActivity openHost(int hosts, int row) {
        HostMainActivity main = Screens.startApp();
        // Rows are sorted by name, so row is an index in that order, not in insert order.
        Screens.tapRow(Screens.waitForRows(main, hosts), row);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("vnd.android.cursor.dir/vnd.g10a-arm", view.getType());
        // Resolving through the package manager checks that the manifest routes this type to the
        // host screen, not only that some intent was sent.
        ComponentName handler = view.resolveActivity(main.getPackageManager());
        assertEquals(HostDetailFragmentActivity.class.getName(), handler.getClassName());
        HostDetailFragmentActivity host = Robolectric.buildActivity(HostDetailFragmentActivity.class, view)
                .setup().get();
        // The command buttons appear only once the screen's content has loaded, so callers can use
        // them right away.
        Screens.waitFor(() -> host.findViewById(R.id.main_arm) != null);
        return host;
    }

    /** Taps a command button and OK in its confirm dialog. */
    static void command(HostDetailFragmentActivity host, int button) {
        Screens.click(host.findViewById(button));
        // Every command asks first; the positive button goes on with it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        Screens.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Arm log rows as host_id:type, comma-joined in insert order: two commands for host 1 give
     * "1:1,1:2".
     */
    static String armLog() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = Screens.resolver().query(ArmLogTable.CONTENT_URI, new String[] { "host_id", "type" },
                null, null, "_id")) {
            while (c.moveToNext()) {
                sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0)).append(':').append(c.getString(1));
            }
        }
        return sb.toString();
    }

    @Test
    public void openShowsNameTabsAndStoredPasswords() {
        long id = Screens.addHost("Garage", "5550142");
        Screens.insert(HostDetailTable.CONTENT_URI, "host_id", id, "type", 13, "data1", "4321", "data2", "8765");
        HostDetailFragmentActivity host = openHost();
        assertEquals("Garage", ((TextView) host.findViewById(R.id.main_home_title)).getText().toString());
        // Three pages; the tests below find the log list on page 1 and the settings list on page
        // 2, and indicator 1 marks page 0 as current.
        assertEquals(3, ((ViewPager) host.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(R.drawable.indicators1, shadowOf(((ImageView) host.findViewById(R.id.indicator_1)).getDrawable())
                .getCreatedFromResId());
        // Granted just before the command, since without SEND_SMS nothing is sent or logged, as
        // the denied test shows.
        Screens.grant(Manifest.permission.SEND_SMS);
        command(host, R.id.main_arm);
        Screens.waitFor(() -> armLog().equals(id + ":1"));
        // The sent text begins with the data1 value stored above rather than the value the other
        // tests see, so the stored row is the one read.
        assertEquals("43211#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void commandsSendOperationPasswordAndLogEach() {
        long id = Screens.addHost("Garage", "5550142");
        HostDetailFragmentActivity host = openHost();
        Screens.grant(Manifest.permission.SEND_SMS);
        int[] buttons = { R.id.main_arm, R.id.main_home_arm, R.id.main_dis_arm, R.id.main_status };
        String[] texts = { "12341#", "12343#", "12342#", "12344#" };
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < buttons.length; i++) {
            command(host, buttons[i]);
            // Log types follow button order, 1 to 4; the SMS texts are checked separately against
            // texts[i].
            log.append(i == 0 ? "" : ",").append(id).append(':').append(i + 1);
            // waitFor is used because the log row may be written after the click returns; the
            // StringBuilder is effectively final, so the lambda sees its latest content.
            Screens.waitFor(() -> armLog().equals(log.toString()));
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            assertEquals("5550142", sms.getDestinationAddress());
            assertEquals(texts[i], sms.getText());
        }
    }

    @Test
    public void commandWithSmsDeniedSendsAndLogsNothing() {
        Screens.addHost("Garage", "5550142");
        HostDetailFragmentActivity host = openHost();
        // Drops any message recorded before, so the null check below reflects only this command.
        Screens.clearSentSms();
        command(host, R.id.main_arm);
        // Waits until the confirm dialog is dismissed, then lets queued work run, so a send or log
        // write that was going to happen would already have.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Screens.idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals("", armLog());
    }

    @Test
    public void intercomCallsTheHost() {
        Screens.addHost("Garage", "5550142");
        HostDetailFragmentActivity host = openHost();
        // CALL_PHONE must be granted for the call intent to be started.
        Screens.grant(Manifest.permission.CALL_PHONE);
        command(host, R.id.main_intercom);
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5550142"), call.getData());
    }

    @Test
    public void ipCameraStartsCameraAppElseStorePage() {
        Screens.addHost("Garage", "5550142");
        HostDetailFragmentActivity host = openHost();
        Screens.click(host.findViewById(R.id.main_ip_camera));
        // Without activity checks Robolectric starts any intent, so the first click starts the
        // camera app's launch activity directly.
        assertEquals("com.jwkj.activity.LogoActivity",
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // From here an intent starts only if something resolves it; the camera app does not, and
        // the store page is registered to, so the second click must fall back to the store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.yoosee"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store,
                new ResolveInfo());
        Screens.click(host.findViewById(R.id.main_ip_camera));
        assertEquals(store.getData(), shadowOf(host).getNextStartedActivity().getData());
    }

    @Test
    public void armLogTabShowsOnlyThisHostsRows() {
        long id = Screens.addHost("Garage", "5550142");
        long other = Screens.addHost("Shed", "5550143");
        Screens.insert(ArmLogTable.CONTENT_URI, "host_id", id, "type", 3, "arm_time", 0L);
        Screens.insert(ArmLogTable.CONTENT_URI, "host_id", other, "type", 1, "arm_time", 0L);
        // Two hosts so the filter is tested; openHost(2) taps row 0, Garage, which sorts before
        // Shed.
        HostDetailFragmentActivity host = openHost(2);
        ((ViewPager) host.findViewById(R.id.pager)).setCurrentItem(1);
        // The log list appears with its page and fills through its loader, so both are waited for;
        // a count of 1 means Shed's row was left out.
        Screens.waitFor(() -> logList(host) != null && logList(host).getAdapter().getCount() == 1);
        ListView list = logList(host);
        LinearLayout row = (LinearLayout) list.getAdapter().getView(0, null, list);
        TwoLineListItem lines = (TwoLineListItem) row.getChildAt(1);
        // The row stored with type 3 must read Disarm.
        assertEquals("Disarm", ((TextView) lines.getChildAt(0)).getText().toString());
        // Time 0 is formatted with the same pattern in the local zone, so the check holds in any
        // time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0)),
                ((TextView) lines.getChildAt(1)).getText().toString());
        assertEquals(R.drawable.indicators2, shadowOf(((ImageView) host.findViewById(R.id.indicator_2)).getDrawable())
                .getCreatedFromResId());
    }

    private static ListView logList(HostDetailFragmentActivity host) {
        return listWith(host.findViewById(R.id.pager), CursorAdapter.class);
    }

    /** The pager page's list whose adapter is of the given kind, or null. */
    static ListView listWith(View view, Class<?> adapter) {
        // Depth-first, children in order; the first ListView whose adapter is of the given class
        // wins.
        if (view instanceof ListView && adapter.isInstance(((ListView) view).getAdapter())) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = listWith(group.getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsTabOpensTwentyPages() {
        long id = Screens.addHost("Garage", "5550142");
        HostDetailFragmentActivity host = openHost();
        ((ViewPager) host.findViewById(R.id.pager)).setCurrentItem(2);
        Screens.idle();
        // The settings list is told apart from the log list by its adapter class.
        ListView list = listWith(host.findViewById(R.id.pager), HostDetailAdpter.class);
        assertEquals(20, list.getAdapter().getCount());
        // Row 3 must start MainActivity with settings_type 3, the row's position.
        Screens.tapRow(list, 3);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(3, page.getIntExtra("settings_type", -1));
        HostInfo info = page.getParcelableExtra("host_info");
        assertEquals(id, info.id);
        assertEquals("5550142", info.phone);
        // No password row was stored for this host, yet sPwd comes out as 1234.
        assertEquals("1234", info.sPwd);
    }

    @Test
    public void settingsTabStillOpensPagesAfterTheScreenIsRecreated() {
        long id = Screens.addHost("Garage", "5550142");
        HostMainActivity main = Screens.startApp();
        Screens.tapRow(Screens.waitForRows(main, 1), 0);
        ActivityController<HostDetailFragmentActivity> screen = Robolectric.buildActivity(
                HostDetailFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Screens.waitFor(() -> screen.get().findViewById(R.id.main_arm) != null);
        ((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(2);
        Screens.idle();
        // recreate destroys the activity and builds a new one from saved state, so fragments and
        // the settings list are rebuilt; the click below checks they still reach this host's data.
        screen.recreate();
        Screens.waitFor(() -> listWith(screen.get().findViewById(R.id.pager), HostDetailAdpter.class) != null);
        // The restored page is not laid out here, so the row is the one its adapter makes.
        ListView list = listWith(screen.get().findViewById(R.id.pager), HostDetailAdpter.class);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        HostInfo info = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra("host_info");
        assertEquals(id, info.id);
    }
}
