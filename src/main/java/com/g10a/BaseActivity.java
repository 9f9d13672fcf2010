package com.g10a;

import android.app.Activity;

/**
 * Base of the activities that hold framework fragments and loaders (HostMainActivity,
 * MainActivity).
 */
public class BaseActivity extends Activity {

    /**
     * Back pops the fragment back stack first, and leaves the activity only when it is empty, on
     * every host (Robolectric's Activity.onBackPressed only finishes).
     */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
