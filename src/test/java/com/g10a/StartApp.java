package com.g10a;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: stores two example hosts, starts the launcher activity as the
 * system does, to resumed, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Screens.addHost("Home", "5550100");
        Screens.addHost("Office", "5550199");
        HostMainActivity activity = Screens.startApp();
        ListView list = Screens.waitForRows(activity, 2);
        System.out.println("Title:     " + ((TextView) activity.findViewById(R.id.top_title)).getText());
        System.out.println("Top left:  " + ((TextView) activity.findViewById(R.id.btn_top_left)).getText());
        System.out.println("Top right: " + ((TextView) activity.findViewById(R.id.btn_top_right)).getText());
        System.out.println("Bottom:    " + ((TextView) activity.findViewById(R.id.add_host)).getText());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("Host:      " + Screens.rowText(list, i));
        }
    }
}
