package com.g10a;

import android.app.Activity;

/**
 * Base of the activities that hold framework fragments and loaders (HostMainActivity,
 * MainActivity).
 */
public class BaseActivity extends Activity {
}
