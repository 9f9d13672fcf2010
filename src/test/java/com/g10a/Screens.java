package com.g10a;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.cz.common.MainTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as a user: wait for the app's background work, read and tap the screen.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Runs the main looper until the condition holds; the app's AsyncTasks and loaders run on
     * real threads.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as the system does, to resumed. */
    static HostMainActivity startApp() {
        return Robolectric.buildActivity(HostMainActivity.class).setup().get();
    }

    /**
     * The intent the activity started, as the system hands it to the new activity: parcelled,
     * so its extras are copies and not the starting screen's own objects.
     */
    static Intent startedIntent(Activity from) {
        Parcel parcel = Parcel.obtain();
        shadowOf(from).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(from.getClassLoader());
        return intent;
    }

    /** Stores a host as the add form does; returns its row id. */
    static long addHost(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(MainTable.COLUMN_NAME_HOST, name);
        values.put(MainTable.COLUMN_NAME_PHONE, phone);
        return ContentUris.parseId(resolver().insert(MainTable.CONTENT_URI, values));
    }

    /** Inserts a row of column/value pairs into a provider table. */
    static void insert(Uri table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        resolver().insert(table, values);
    }

    static int count(Uri table) {
        try (Cursor c = resolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Every stored host as name/phone, sorted by name, joined by commas. */
    static String hosts() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = resolver().query(MainTable.CONTENT_URI, new String[] { "host", "phone" }, null, null, null)) {
            while (c.moveToNext()) {
                sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0)).append('/').append(c.getString(1));
            }
        }
        return sb.toString();
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a list row as the user does. */
    static void tapRow(ListView list, int position) {
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * The user allows the permission, on a phone that can send SMS (Robolectric has no SMS
     * service, which SmsManager.divideMessage asks for the subscription).
     */
    static void grant(String permission) {
        Binder binder = new Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? binder
                            : type == int.class ? 0 : type == boolean.class ? false : null;
                }));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        clearSentSms();
    }

    /** SmsManager.getDefault() outlives a test, and so does the last message it sent. */
    static void clearSentSms() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** Waits until the app's AsyncTasks, and the saves they start, have all finished. */
    static void waitForBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** The host list on the launcher screen, once it shows the given number of rows. */
    static ListView waitForRows(Activity activity, int rows) {
        waitFor(() -> {
            ListView list = activity.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
        });
        return activity.findViewById(android.R.id.list);
    }

    /** The text of a list row as the row's view shows it. */
    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text1)).getText().toString();
    }
}
