package com.g10a;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HostListTest {
    @Test
    public void startShowsStoredHostsSortedByName() {
        Screens.addHost("Office", "5550199");
        Screens.addHost("barn", "5550123");
        Screens.addHost("Attic", "5550100");
        HostMainActivity activity = Robolectric.buildActivity(HostMainActivity.class).setup().get();
        ListView list = Screens.waitForRows(activity, 3);
        assertEquals("Attic", Screens.rowText(list, 0));
        assertEquals("barn", Screens.rowText(list, 1));
        assertEquals("Office", Screens.rowText(list, 2));
        assertEquals("Alarm hosts", ((TextView) activity.findViewById(R.id.top_title)).getText().toString());
        assertEquals("Edit", ((TextView) activity.findViewById(R.id.btn_top_left)).getText().toString());
    }
}
