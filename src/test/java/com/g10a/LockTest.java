/*
 * Tests the lock pattern on HostMainActivity by drawing on the real LockPatternView and checking
 * the shared preferences it writes and the views it shows or hides. draw() turns dot numbers into
 * touch events at dot centres, and shownPattern() reads the pad's current pattern through its
 * saved state. Tests cover setting a pattern, unlocking with a stored one and rejecting a wrong
 * one.
 */
package com.g10a;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import com.cz.common.SavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("g10a_shared_pref", 0);
    }

    /** Draws across the pad's dots (row * 3 + column) with one finger. */
    private static void draw(HostMainActivity activity, int... dots) {
        // Idling first lets the pad be laid out, so its width and height are real.
        Screens.idle();
        LockPatternView pad = activity.findViewById(R.id.lockPattern);
        float cellWidth = pad.getWidth() / 3f;
        float cellHeight = pad.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Dot 5 is column 2, row 1, so on a 300 by 300 pad the touch lands at (250, 150); this
            // assumes the pad has no padding.
            float x = (dots[i] % 3 + 0.5f) * cellWidth;
            float y = (dots[i] / 3 + 0.5f) * cellHeight;
            // The first dot goes down and later ones move, 50 ms apart in the same gesture; UP is
            // sent at the last dot, so a single dot gives DOWN then UP.
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, action, x, y, 0));
            if (i == dots.length - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        Screens.idle();
    }

    /** The pattern the pad shows, as its saved state holds it. */
    private static String shownPattern(HostMainActivity activity) {
        SparseArray<Parcelable> state = new SparseArray<>();
        // saveHierarchyState stores the pad's SavedState under its view id, and that state holds
        // the pattern as a digit string.
        activity.findViewById(R.id.lockPattern).saveHierarchyState(state);
        return ((SavedState) state.get(R.id.lockPattern)).getSerializedPattern();
    }

    @Test
    public void setLockStoresPatternAndSwitch() {
        ActivityController<HostMainActivity> app = Robolectric.buildActivity(HostMainActivity.class).setup();
        HostMainActivity activity = app.get();
        // With no lock set, the top-right button opens lock setup, where the enable switch shows
        // at once.
        Screens.click(activity.findViewById(R.id.btn_top_right));
        Switch lockEnable = activity.findViewById(R.id.lock_enable);
        assertEquals(View.VISIBLE, lockEnable.getVisibility());
        draw(activity, 0, 1, 2, 5, 8);
        Screens.click(lockEnable);
        Screens.click(activity.findViewById(R.id.btn_top_left));
        // Dots 0, 1, 2, 5, 8 are stored as "01258", as patternToString writes them.
        assertEquals("01258", prefs().getString("LOCK_PATTERN", ""));
        assertTrue(prefs().getBoolean("lock_init", false));
        assertTrue(prefs().getBoolean("lock_enable", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_host).getVisibility());

        Screens.click(activity.findViewById(R.id.btn_top_right));
        lockEnable = activity.findViewById(R.id.lock_enable);
        // Once a pattern exists the switch stays hidden until that pattern is drawn: 0, 4, 8
        // fails, while 0, 1, 2, 5, 8 shows it.
        assertEquals(View.INVISIBLE, lockEnable.getVisibility());
        draw(activity, 0, 4, 8);
        assertEquals(View.INVISIBLE, lockEnable.getVisibility());
        draw(activity, 0, 1, 2, 5, 8);
        assertEquals(View.VISIBLE, lockEnable.getVisibility());
        // Leaving the screen and coming back asks for the pattern again.
        app.pause().stop().restart().start().resume();
        assertEquals(View.INVISIBLE, lockEnable.getVisibility());
    }

    @Test
    public void storedPatternUnlocksAtStart() {
        // A stored, enabled lock with pattern 0, 3, 6, 7, 8; commit writes it before the activity
        // reads the preferences.
        prefs().edit().putBoolean("lock_enable", true).putBoolean("lock_init", true)
                .putString("LOCK_PATTERN", "03678").commit();
        Screens.addHost("Garage", "5550142");
        HostMainActivity activity = Screens.startApp();
        // While locked, the top bar and add button are gone until the right pattern is drawn.
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add_host).getVisibility());
        draw(activity, 0, 3, 6, 7, 8);
        assertEquals("Garage", Screens.rowText(Screens.waitForRows(activity, 1), 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_host).getVisibility());
        // Back from the unlocked list leaves the app; it does not go back to the lock screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPatternKeepsLockAndClearsAfterOneSecond() {
        prefs().edit().putBoolean("lock_enable", true).putBoolean("lock_init", true)
                .putString("LOCK_PATTERN", "03678").commit();
        HostMainActivity activity = Screens.startApp();
        // Dragging from the first dot to the third passes over the second, which joins the pattern.
        draw(activity, 0, 2);
        assertEquals("012", shownPattern(activity));
        // The wrong pattern leaves the app locked and the host list fragment not shown.
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.simple_fragment) instanceof HostListFragment);
        // After one second of main looper time the wrong pattern is cleared from the pad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", shownPattern(activity));
    }
}
