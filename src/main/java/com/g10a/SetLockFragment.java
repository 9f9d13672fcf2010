/*
 * Shows a lock-pattern grid and a switch that turns the app lock on or off in shared preferences.
 * Drawing the stored pattern sets unLock and reveals the switch. Otherwise the switch is visible
 * only while lock_init is false. Each toggle writes lock_enable at once. getPattern and isUnLock
 * report the last drawn pattern and whether it matched, and pauses and resumes reset the match.
 */
package com.g10a;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.List;

public class SetLockFragment extends Fragment {
    private LockPatternView mLockPatternView;
    /**
     * Set on every completed drawing, matching or not, so it can hold a wrong pattern.
     */
    private String mPattern;

    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 1000;
    private Switch mSwitch;
    /**
     * Reset in onCreate, onCreateView, onPause and onResume, so a match only lasts until the next
     * pause or resume. onResume hides the switch again with it, once a pattern is stored.
     */
    private boolean unLock = false;

    /**
     * Clears the drawn pattern; the listener removes any pending post of it so a new drawing is
     * not wiped.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
        }
    };
    private LockPatternView.OnPatternListener mConfirmExistingLockPatternListener =
            new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Compared as text with the LOCK_PATTERN preference from the same file that holds
            // lock_enable and lock_init.
            mPattern = LockPatternView.patternToString(pattern);
            Activity activity = getActivity();
            String existing = activity.getSharedPreferences("g10a_shared_pref", 0).
                    getString("LOCK_PATTERN", "");
            if (mPattern.equals(existing)) {
                unLock = true;
                // The match changes nothing beyond this flag and the switch's visibility.
                mSwitch.setVisibility(View.VISIBLE);
            }
        }
    };

    static SetLockFragment newInstance(int type) {
        SetLockFragment fragment = new SetLockFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unLock = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_lock_pattern, container, false);

        mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
        mLockPatternView.setOnPatternListener(mConfirmExistingLockPatternListener);
        mSwitch = (Switch) view.findViewById(R.id.lock_enable);
        final SharedPreferences mSharedPref = getActivity().getSharedPreferences("g10a_shared_pref", 0);
        final boolean enable = mSharedPref.getBoolean("lock_enable", false);
        // Both flags are read once here; later changes to lock_init are picked up only in
        // onResume.
        final boolean initlock = mSharedPref.getBoolean("lock_init", false);
        mSwitch.setChecked(enable);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes asynchronously, so each toggle is kept without blocking the UI
                // thread.
                final SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putBoolean("lock_enable", isChecked);
                editor.apply();
            }
        });
        if (!initlock) {
            mSwitch.setVisibility(View.VISIBLE);
        } else {
            mSwitch.setVisibility(View.INVISIBLE);
        }
        unLock = false;
        return view;
    }

    public String getPattern() {
        return mPattern;
    }

    public boolean isUnLock() {
        return unLock;
    }

    @Override
    public void onPause() {
        super.onPause();
        unLock = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        unLock = false;
        if (getActivity().getSharedPreferences("g10a_shared_pref", 0).getBoolean("lock_init", false)) {
            mSwitch.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removing before posting leaves at most one pending clear, which runs on the next pass of the
     * view's message queue.
     */
    private void postClearPatternRunnable() {
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.post(mClearPatternRunnable);
    }
}
