/*
 * Shows a pattern lock and compares the drawn pattern, turned into a string by
 * LockPatternView.patternToString, with the string saved under "LOCK_PATTERN" in private shared
 * preferences. On a match it adds a HostListFragment to the simple_fragment container and sends
 * MSG_SHOW_MAIN to the handler. On a mismatch the drawing is cleared after one second. The handler
 * is a static field set by newInstance, so newInstance must run before a pattern is detected, and
 * every instance shares the handler from the most recent call.
 */
package com.g10a;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ConfirmLockFragment extends Fragment {

    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 1000;
    
	// message handler
	private static Handler mHandler;

    static String patternString;
	
    /**
     * The pattern lock view, initialized in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    private LockPatternView mLockPatternView;

    private String mPattern;
    
    
    /**
     * Stores the handler in the static field rather than the new instance, so each call replaces
     * it for all instances.
     */
    static ConfirmLockFragment newInstance(Handler mHandler) {
        ConfirmLockFragment blankFragment = new ConfirmLockFragment();
        ConfirmLockFragment.mHandler = mHandler;
        return blankFragment;
    }

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ConfirmLockFragment() {
    }
            
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_lock_pattern, container, false);
    	mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
    	mLockPatternView.setOnPatternListener(mConfirmExistingLockPatternListener);
    	
        return view;
    }

    /**
     * Runs on the view's thread through postDelayed and wipes a wrong pattern from the screen.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        @Override
		public void run() {
            mLockPatternView.clearPattern();
        }
    };

    // Wait for confirmation of existing pattern
    private LockPatternView.OnPatternListener mConfirmExistingLockPatternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Starting a new drawing cancels a pending clear, so the new pattern is not wiped
            // halfway through.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCleared() {
        	mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        	mPattern = LockPatternView.patternToString(pattern);
        	SharedPreferences prefs = getActivity().getSharedPreferences("g10a_shared_pref", Activity.MODE_PRIVATE);
    		// With no saved pattern the stored value defaults to "".
    		String lockpattern = prefs.getString("LOCK_PATTERN", "");
    		// The host list is passed the same static handler that then receives MSG_SHOW_MAIN.
    		if (mPattern.equals(lockpattern)) {
    			HostListFragment hostListFragment = HostListFragment.newInstance(mHandler);
    			FragmentManager manager = getFragmentManager();
    			FragmentTransaction transaction = manager.beginTransaction();
    			transaction.add(R.id.simple_fragment, hostListFragment, "frg_host_list");
    			transaction.commit();
    			mHandler.sendEmptyMessage(HostMainActivity.MSG_SHOW_MAIN);
    		} else {
    			postClearPatternRunnable();
    		}
        }

        @Override
        public void onPatternCellAdded(List<com.g10a.LockPatternView.Cell> pattern) {
        }

    };

    /**
     * Removing before posting keeps at most one clear pending, and the one-second wait restarts
     * after each wrong attempt.
     */
    private void postClearPatternRunnable() {
    	mLockPatternView.removeCallbacks(mClearPatternRunnable);
    	mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

}
