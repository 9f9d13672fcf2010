/*
 * Hosts one fragment container that shows a lock-confirmation screen, a host list, an add/edit
 * host form or a lock-pattern setup screen, and runs a top bar whose buttons change meaning with
 * the screen on display. Fragments report back through mHandler messages, which swap in the list
 * or the edit form. mCurrentFragmentIndex records which screen is up and picks what each top-bar
 * button does, and doBackPressed resets the bar to list state on leaving the form or the lock
 * setup. Hosts are saved to a content provider on a background task, and lock settings live in
 * private shared preferences.
 */
package com.g10a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cz.common.HostInfo;
import com.cz.common.MainTable;

public class HostMainActivity extends BaseActivity {
    static final String TAG = "LoaderThrottle";

    /**
     * Message codes handled by mHandler; MSG_SHOW_MAIN and MSG_DEL_RELOAD both rebuild the list
     * fragment by replacement.
     */
    static final int MSG_SHOW_MAIN = 1;
    static final int MSG_EDIT = 2;
    static final int MSG_DEL_RELOAD = 3;

    /**
     * Screen indices stored in mCurrentFragmentIndex; the two top-bar listeners and doBackPressed
     * switch on them.
     */
    static final int FRAGMENT_INDEX_LIST = 1;
    static final int FRAGMENT_INDEX_ADD = 2;
    static final int FRAGMENT_INDEX_PWD = 3;
    
    /**
     * Tags used to find the shown fragment again with findFragmentByTag; the password tag is
     * shared by the lock-confirm and lock-setup screens.
     */
    static final String FRAGMENT_TAG_HOST_LIST = "frg_host_list";
    static final String FRAGMENT_TAG_ADD_HOST = "frg_add_host";
    static final String FRAGMENT_TAG_PASSWORD = "frg_password";

    /**
     * KEY_LOCK_ENABLE decides at startup whether the lock screen comes first, KEY_LOCK_PATTERN
     * holds the pattern saved from the setup screen, and KEY_LOCK_INIT marks that a pattern has
     * been saved at least once.
     */
    static final String SHARED_PREFS_NAME = "g10a_shared_pref";
    static final String KEY_LOCK_ENABLE = "lock_enable";
    static final String KEY_LOCK_PATTERN = "LOCK_PATTERN";
    static final String KEY_LOCK_INIT = "lock_init";

    private View mTopBar;
    private TextView mTopBarLeftBtn;
    private TextView mTopBarRightBtn;
    private View mAddHostBtn;
    private TextView mTopTitle;

    /**
     * Starts at the list screen; set to ADD or PWD when those screens are pushed and put back to
     * LIST in doBackPressed.
     */
    private int mCurrentFragmentIndex = FRAGMENT_INDEX_LIST;
    /**
     * Last fragment attached, updated in onAttachFragment; after a save, its view is the one whose
     * soft keyboard gets hidden.
     */
    private Fragment mCurrentFragment;
    /**
     * Whether the host list is in edit mode; toggled by the left button on the list screen and
     * read to pick the edit or done label on returning to the list.
     */
    private boolean mEditMode;

    /**
     * Static and reassigned in every onCreate, so all instances share the most recent reference.
     */
    private static SharedPreferences mSharedPref;

    /**
     * Most recent save task, kept so that a new save can cancel one that has not begun its work.
     */
    private AsyncTask<Void, Void, Void> mSaveHostTask = null;

    /**
     * Ids passed to showDialog when the form's host name or phone is empty; onCreateDialog builds
     * the matching alert.
     */
    static final int DIALOG_HOST_NAME_NULL_MESSAGE = 1;
    static final int DIALOG_PHONE_NULL_MESSAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);

        FragmentManager fm = getFragmentManager();
        mSharedPref = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        
        mTopBarLeftBtn = (TextView) findViewById(R.id.btn_top_left);
        mTopBarLeftBtn.setOnClickListener(mTopBarLeftBtnListener);
        mTopBarRightBtn = (TextView) findViewById(R.id.btn_top_right);
        mTopBarRightBtn.setOnClickListener(mTopBarRightBtnListener);
        mAddHostBtn = findViewById(R.id.add_host);
        mAddHostBtn.setOnClickListener(mBottomAddBtnListener);
        mTopBar = findViewById(R.id.top_bar);
        mTopTitle = (TextView) findViewById(R.id.top_title);
        
        // If the container already holds a fragment, for example one restored by the framework,
        // the startup fragment replaces it instead of adding a second one.
        boolean running = fm.findFragmentById(R.id.simple_fragment) != null;
        initFragment(running);
    }

    /**
     * Shows the lock-confirmation fragment when locking is enabled and otherwise goes straight to
     * the host list; the confirm fragment is given mHandler, whose MSG_SHOW_MAIN case replaces it
     * with the list.
     */
    private void initFragment(boolean running) {
        if (mSharedPref.getBoolean(KEY_LOCK_ENABLE, false)) {
            Fragment fragment = ConfirmLockFragment.newInstance(mHandler);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (running) {
                ft.replace(R.id.simple_fragment, fragment, FRAGMENT_TAG_PASSWORD);
            } else {
                ft.add(R.id.simple_fragment, fragment, FRAGMENT_TAG_PASSWORD);
            }
            ft.commit();
        } else {
            showMainFragment(running);
        }
    }

    /**
     * Builds a fresh list fragment wired to mHandler and replaces or adds it with no back-stack
     * entry, then shows the bottom add button and the top bar.
     */
    private void showMainFragment(boolean replace) {
        HostListFragment mf = HostListFragment.newInstance(mHandler);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (replace) {
            ft.replace(R.id.simple_fragment, mf, FRAGMENT_TAG_HOST_LIST).commit();
        } else {
            ft.add(R.id.simple_fragment, mf, FRAGMENT_TAG_HOST_LIST).commit();
        }
        mAddHostBtn.setVisibility(View.VISIBLE);
        mTopBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof HostListFragment) {
            ;
        } else if (fragment instanceof AddHostFragment) {
            ;
        }
        mCurrentFragment = fragment;
    }

    /**
     * Builds the two validation alerts asked for through showDialog, each with one OK button that
     * dismisses it; any other id goes to the default implementation.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_HOST_NAME_NULL_MESSAGE:
            return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
            .setTitle(R.string.error)
            .setMessage(R.string.enter_host_hint)
            .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
            .create();
        case DIALOG_PHONE_NULL_MESSAGE:
            return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
            .setTitle(R.string.error)
            .setMessage(R.string.enter_phone_hint)
            .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
            .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called with null from the bottom add button and with the tapped host from MSG_EDIT. The form
     * goes on the back stack so Back returns to the list, the bottom button hides, and the top bar
     * turns into back and add buttons.
     */
    private void showAddHostFragment(View view, HostInfo hostInfo) {
        mCurrentFragmentIndex = FRAGMENT_INDEX_ADD;
        Fragment addHostFragment = new AddHostFragment();
        ((AddHostFragment) addHostFragment).setHostInfo(hostInfo);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.simple_fragment, addHostFragment, FRAGMENT_TAG_ADD_HOST);
        ft.addToBackStack(null);
        ft.commit();
        if (mAddHostBtn != null) {
            mAddHostBtn.setVisibility(View.GONE);
        }
        mTopBarLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.back, 0, 0, 0);
        mTopBarLeftBtn.setText(R.string.btn_back_label);
        mTopBarRightBtn.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.add, 0, 0, 0);
        mTopBarRightBtn.setText(R.string.btn_add_label);
    }

    /**
     * Writes the host and phone columns, updating the row at hostInfo.uri when there is one and
     * inserting into MainTable.CONTENT_URI otherwise. cancel(false) does not interrupt a write
     * already running; the isCancelled check only skips a task cancelled before it began.
     * THREAD_POOL_EXECUTOR lets it run in parallel with other AsyncTasks instead of waiting in the
     * serial queue.
     */
    private void saveHost(final HostInfo hostInfo) {
        if (mSaveHostTask != null) {
            mSaveHostTask.cancel(false);
        }
        mSaveHostTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                if (isCancelled()) {
                    return null;
                }
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("host", hostInfo.host);
                values.put("phone", hostInfo.phone);
                if (hostInfo.uri != null) {
                    resolver.update(hostInfo.uri, values, null, null);
                } else {
                    resolver.insert(MainTable.CONTENT_URI, values);
                }
                return null;
            }
        };
        mSaveHostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * may touch views; MSG_EDIT carries the HostInfo to edit in msg.obj.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_MAIN:
                    showMainFragment(true);
                    break;

                case MSG_EDIT:
                    HostInfo hostInfo = (HostInfo) msg.obj;
                    showAddHostFragment(null, hostInfo);
                    break;

                case MSG_DEL_RELOAD:
                    showMainFragment(true);
                    break;

                default:
                    break;
            }
        }

    };

    private View.OnClickListener mBottomAddBtnListener =
    new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showAddHostFragment(view, null);
        }
    };

    /**
     * On the list this toggles edit mode, on the form it acts as Back, and on the lock setup
     * screen it acts as Done.
     */
    private View.OnClickListener mTopBarLeftBtnListener =
    new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (mCurrentFragmentIndex) {
                case FRAGMENT_INDEX_LIST:
                    mTopBarLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
                            !mEditMode ? R.drawable.done : R.drawable.edit,
                            0, 0, 0);
                    mTopBarLeftBtn.setText(
                            !mEditMode ? R.string.btn_done_label : R.string.btn_edit_label);
                    HostListFragment hostListFragment =
                            (HostListFragment) getFragmentManager()
                            .findFragmentByTag(FRAGMENT_TAG_HOST_LIST);
                    if (hostListFragment != null) {
                        hostListFragment.reload(!mEditMode);
                    }
                    // Flipped only after the reload, so the !mEditMode expressions above all
                    // describe the new state: starting from false, the button shows done,
                    // reload(true) runs, then mEditMode becomes true.
                    mEditMode = !mEditMode;
                    break;

                case FRAGMENT_INDEX_ADD:
                    // Puts the top bar back into list state and sets the index to LIST before the
                    // back stack is popped below.
                    doBackPressed();
                    // falls through to the password case, which pops the back stack

                case FRAGMENT_INDEX_PWD:
                    // Stores the pattern if the setup screen reports unlocked or if no pattern has
                    // been saved yet, so the first visit always stores one; KEY_LOCK_INIT then
                    // stays true. onBackPressed then pops the setup screen.
                    SetLockFragment setLockFragment =
                            (SetLockFragment) getFragmentManager()
                            .findFragmentByTag(FRAGMENT_TAG_PASSWORD);
                    if (setLockFragment != null) {
                        boolean isInit = mSharedPref.getBoolean(KEY_LOCK_INIT, false);
                        if (setLockFragment.isUnLock() || !isInit) {
                            SharedPreferences.Editor editor = mSharedPref.edit();
                            editor.putString(KEY_LOCK_PATTERN, setLockFragment.getPattern());
                            editor.putBoolean(KEY_LOCK_INIT, true);
                            editor.apply();
                        }
                    }
                    HostMainActivity.this.onBackPressed();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * On the list this opens the lock setup screen on the back stack and hides both the right
     * button and the add button; on the form it checks the fields and saves.
     */
    private View.OnClickListener mTopBarRightBtnListener =
    new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (mCurrentFragmentIndex) {
                case FRAGMENT_INDEX_LIST:
                    mCurrentFragmentIndex = FRAGMENT_INDEX_PWD;
                    SetLockFragment fragment = SetLockFragment.newInstance(1);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.simple_fragment, fragment, FRAGMENT_TAG_PASSWORD);
                    ft.addToBackStack(null);
                    ft.commit();
                    mTopTitle.setText(R.string.btn_key_label);
                    mTopBarLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.done, 0, 0, 0);
                    mTopBarLeftBtn.setText(R.string.btn_done_label);
                    mTopBarRightBtn.setVisibility(View.INVISIBLE);
                    mAddHostBtn.setVisibility(View.GONE);
                    break;

                case FRAGMENT_INDEX_ADD:
                    AddHostFragment addHostFragment = (AddHostFragment)
                        getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ADD_HOST);
                    if (addHostFragment != null) {
                        HostInfo hostInfo = addHostFragment.getHostInfo();
                        // Host name is checked before phone, so with both empty only the host-name
                        // alert appears. The save is queued in the background, and the keyboard is
                        // hidden before popping back to the list.
                        if (TextUtils.isEmpty(hostInfo.host)) {
                            HostMainActivity.this.showDialog(DIALOG_HOST_NAME_NULL_MESSAGE);
                        } else if (TextUtils.isEmpty(hostInfo.phone)) {
                            HostMainActivity.this.showDialog(DIALOG_PHONE_NULL_MESSAGE);
                        } else {
                            saveHost(hostInfo);
                            hideInputMethod(mCurrentFragment.getView());
                            HostMainActivity.this.onBackPressed();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Restores the list-state top bar when leaving the form or the lock screen: title, add button,
     * an edit or done label matching mEditMode, and the key button. On the list screen it changes
     * nothing.
     */
    private boolean doBackPressed() {
        boolean handled = false;

        switch (mCurrentFragmentIndex) {
            case FRAGMENT_INDEX_ADD:
            case FRAGMENT_INDEX_PWD:
                mTopTitle.setText(R.string.main_title_label);
                mAddHostBtn.setVisibility(View.VISIBLE);
                mTopBarLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
                        !mEditMode ? R.drawable.edit : R.drawable.done,
                        0, 0, 0);
                mTopBarLeftBtn.setText(
                        !mEditMode ? R.string.btn_edit_label : R.string.btn_done_label);
                mTopBarRightBtn.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.pwd, 0, 0, 0);
                mTopBarRightBtn.setText(R.string.btn_key_label);
                mTopBarRightBtn.setVisibility(View.VISIBLE);
                mCurrentFragmentIndex = FRAGMENT_INDEX_LIST;
                handled = false;
                break;

            default:
                break;
        }

        return handled;
    }
    
    /**
     * The framework pops the back stack first, then the bar is reset; when the left button has
     * already called doBackPressed, this second call finds the index at LIST and does nothing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        doBackPressed();
    }

    /**
     * Hides the soft keyboard for the window holding the given view; a null view or a missing
     * service is ignored.
     */
    public static void hideInputMethod(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager imm =
                    (InputMethodManager) view.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
