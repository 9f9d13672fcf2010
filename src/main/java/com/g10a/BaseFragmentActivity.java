package com.g10a;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities that hold support-library fragments (HostDetailFragmentActivity).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
