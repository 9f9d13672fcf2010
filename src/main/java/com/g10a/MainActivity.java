/*
 * Shows one settings screen for a single host, chosen by the settings type passed in the launching
 * intent. For most types it queries HostDetailTable rows for that host and type through a
 * CursorLoader whose id equals the type. The finished cursor is handed through a Handler to
 * addFragmentToStack, which builds the matching fragment and keeps it as the current action. The
 * top-right button runs that action's check, then shows a confirmation dialog whose OK button
 * calls send. Zone screens can open an editor sub-fragment, and the top-left button then reloads
 * the zone list instead of leaving.
 */
package com.g10a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;

/**
 * Acts as the loader callback for every settings query, so a loader id is always one of the
 * settings type constants that initFragment starts.
 */
public class MainActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The current screen's validate-and-send object: check runs before the confirmation dialog,
	 * and send runs when the dialog's OK is pressed.
	 */
	private HostDetailSettingsAction mAction;
	private Uri mUri;
	private TextView mTopBarLeftBtn;
	private TextView mTopBarRightBtn;
	private TextView mTopTitle;
	/**
	 * Host the screen is editing; it is replaced with cursor-updated data when a fragment is
	 * built, and with the picked zone's host info when an editor opens.
	 */
	private HostInfo mHostInfo;
	/**
	 * Fragment last placed in the container, or null when the type had no matching case.
	 */
	private Fragment mCurrentFragment;
	int mStackLevel = 1;
	/**
	 * Settings type now on screen; it is also the dialog id for the confirmation dialog and an
	 * index into the title array.
	 */
	private int mType = 0;
	/**
	 * Zero-based zone column chosen in the list, shown one-based in zone dialog titles.
	 */
	private int mOtherColumnIndex;
	/**
	 * True while a zone editor sub-fragment is showing; initFragment reads it to pick
	 * restartLoader and then clears it.
	 */
	private boolean mSubFragment;
	static final int UPDATE_FRAGMENT = 1;

	/**
	 * Fragment changes are posted here from onLoadFinished, because the framework does not allow a
	 * fragment transaction to be committed inside that callback.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_FRAGMENT:
				// arg1 carries the loader id, which is the settings type, so the fragment matches
				// the query that produced the cursor.
				addFragmentToStack(msg.arg1, (Cursor) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.host_detail_settings_layout);

		Intent intent = getIntent();
		if (intent != null) {
			mUri = intent.getData();
			// With no extra the type falls back to 0, which must still be a valid index into the
			// title array below.
			mType = intent.getIntExtra(HostDetailAdpter.KEY_SETTINGS_TYPE, 0);
			mHostInfo = (HostInfo) intent.getParcelableExtra(HostDetailAdpter.KEY_HOST_INFO);
		}

		mTopBarLeftBtn = (TextView) findViewById(R.id.btn_top_left);
		mTopBarLeftBtn.setOnClickListener(mTopBarLeftBtnListener);

		mTopBarRightBtn = (TextView) findViewById(R.id.btn_top_right);
		mTopBarRightBtn.setOnClickListener(mTopBarRightBtnListener);
		mTopTitle = (TextView) findViewById(R.id.top_title);
		mTopBarRightBtn.setVisibility(View.GONE);
		// mType must lie within TITLES_TOP, or this throws ArrayIndexOutOfBoundsException before
		// any fragment is made.
		mTopTitle.setText(HostDetailAdpter.TITLES_TOP[mType]);
		// The host info from the intent seeds the query; the fragment itself appears only once the
		// load finishes.
		initFragment(mType, mHostInfo);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any queued fragment update so no transaction runs against a destroyed activity.
		mHandler.removeMessages(UPDATE_FRAGMENT);
	}

	/**
	 * Starts the data load for a type, or shows the date/time screen at once; an unlisted type
	 * leaves the container empty.
	 */
	private void initFragment(int type, HostInfo hostInfo) {
		mHostInfo = hostInfo;
		switch (type) {
		// 下面情况：type对应为Loader id
		case HostDetailAdpter.PHONE_NUMBERS:
		case HostDetailAdpter.SMS_NUMBERS:
		case HostDetailAdpter.CHANGE_ZONE_NAME:
		case HostDetailAdpter.CHANGE_ZONE_VOICE:
		case HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE:
		case HostDetailAdpter.VOICE_REC_ADDRESS:
		case HostDetailAdpter.ADEMCO_CONTACT:
		case HostDetailAdpter.SET_ARM_DELAY_TIME:
		case HostDetailAdpter.SET_ALARM_DELAY_TIME:
		case HostDetailAdpter.SET_TIMELY_ARM:
		case HostDetailAdpter.SET_TIMELY_DISARM:
		case HostDetailAdpter.ALARMING_SIREN_DURATION:
		case HostDetailAdpter.CHANGE_PASSWORD:
		case HostDetailAdpter.OTHER_FUNCTIONS:
		case HostDetailAdpter.LOW_REMIND:
		case HostDetailAdpter.RING_COUNT_SETTING:
		case HostDetailAdpter.PSTN_MODE_SETTING:
		case HostDetailAdpter.DOORBELL_SWITCH_SETTING:
		case HostDetailAdpter.SMART_SOCKET:
			// The bundle is the only way the host info reaches onCreateLoader, which needs its id
			// for the query.
			Bundle bundle = new Bundle();
			bundle.putParcelable(HostDetailAdpter.KEY_HOST_INFO, hostInfo);
			// initLoader with an id already in use hands back that loader's last data, so after a
			// zone edit restartLoader is used to run the query again and show the saved change.
			if (mSubFragment) {
				getLoaderManager().restartLoader(type, bundle, this);

			} else {
				getLoaderManager().initLoader(type, bundle, this);
			}
			mSubFragment = false;
			break;
		// The date/time screen needs no stored rows, so it is built directly with a null cursor
		// and no loader.
		case HostDetailAdpter.SYSTEM_DATE_TIME: // SystemDateTimeFragment:
			addFragmentToStack(type, null);
			mSubFragment = false;
			break;
		default:
			break;
		}

	}

	private View.OnClickListener mTopBarLeftBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// From a zone editor this reloads the zone list for the same type; otherwise it
			// behaves like the system back key and closes the activity.
			if (mSubFragment) {
				initFragment(mType, mHostInfo);
			} else {
				MainActivity.this.onBackPressed();
			}
		}
	};
	private View.OnClickListener mTopBarRightBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden first so it does not stay over the dialog that follows.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			switch (mType) {
			case HostDetailAdpter.PHONE_NUMBERS:
			case HostDetailAdpter.SMS_NUMBERS:
			case HostDetailAdpter.CHANGE_ZONE_NAME:
			case HostDetailAdpter.CHANGE_ZONE_VOICE:
			case HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE:
			case HostDetailAdpter.ADEMCO_CONTACT:
			case HostDetailAdpter.SET_ARM_DELAY_TIME:
			case HostDetailAdpter.SET_ALARM_DELAY_TIME:
			case HostDetailAdpter.SYSTEM_DATE_TIME:
			case HostDetailAdpter.SET_TIMELY_ARM:
			case HostDetailAdpter.SET_TIMELY_DISARM:
			case HostDetailAdpter.ALARMING_SIREN_DURATION:
			case HostDetailAdpter.CHANGE_PASSWORD:
			case HostDetailAdpter.OTHER_FUNCTIONS:
			case HostDetailAdpter.LOW_REMIND:
			case HostDetailAdpter.RING_COUNT_SETTING:
			case HostDetailAdpter.PSTN_MODE_SETTING:
			case HostDetailAdpter.DOORBELL_SWITCH_SETTING:
			case HostDetailAdpter.SMART_SOCKET:
				// check returns -1 when the input is valid, otherwise a string resource id that
				// doubles as the dialog id; with no action set, the check is skipped and the
				// confirmation shows directly.
				if (mAction != null) {
					int errorId = mAction.check();
					if (errorId != -1) {
						showDialog(errorId);
						break;
					}
				}
				// Built afresh each time, so a zone dialog's title names the zone now open.
				removeDialog(mType);
				showDialog(mType);
				break;

			// The voice address dialog carries the fragment's own view and skips the check step.
			case HostDetailAdpter.VOICE_REC_ADDRESS:
				if (mCurrentFragment != null
						&& mCurrentFragment instanceof VoiceRecAddressFragment) {
					((VoiceRecAddressFragment) mCurrentFragment)
							.getDialogView();
				}

				// There is no removeDialog here, so the managed dialog built on the first tap is
				// shown again on later taps.
				showDialog(mType);

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Arguments for one ContentResolver query; sortOrder is never set, so it stays null and the
	 * provider's default order applies.
	 */
	static class QueryParams {
		String[] projection;
		String selection;
		String[] selectionArgs;
		String sortOrder;
	}

	/**
	 * Maps a settings type to its projection and the row filter host_id and type; e.g. a host with
	 * id 7 gives selectionArgs {"7", the type as a string}. hostInfo must not be null, since every
	 * case reads its id.
	 */
	private QueryParams getQueryParams(int type, HostInfo hostInfo) {
		QueryParams queryParams = new QueryParams();
		switch (type) {
		case HostDetailAdpter.PHONE_NUMBERS:
			queryParams.projection = HostPhoneNumbersFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.PHONE_NUMBERS) };
			break;
		case HostDetailAdpter.SMS_NUMBERS:
			queryParams.projection = HostSmsNumbersFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.SMS_NUMBERS) };
			break;
		case HostDetailAdpter.CHANGE_ZONE_NAME:
			queryParams.projection = HostZoneListFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.CHANGE_ZONE_NAME) };
			break;

		case HostDetailAdpter.CHANGE_ZONE_VOICE:
			queryParams.projection = ZoneVoiceListFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.CHANGE_ZONE_VOICE) };
			break;

		case HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE:
			queryParams.projection = ZoneAttrsListFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE) };
			break;

		case HostDetailAdpter.VOICE_REC_ADDRESS:
			queryParams.projection = VoiceRecAddressFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.VOICE_REC_ADDRESS) };
			break;
		case HostDetailAdpter.ADEMCO_CONTACT:
			queryParams.projection = AdemcoContactFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.ADEMCO_CONTACT) };
			break;
		// These types share one projection but pass the type itself, so each one still selects
		// only its own rows.
		case HostDetailAdpter.SET_ARM_DELAY_TIME:
		case HostDetailAdpter.SET_ALARM_DELAY_TIME:
		case HostDetailAdpter.ALARMING_SIREN_DURATION:
			queryParams.projection = SetDelayTimeFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id), String.valueOf(type) };
			break;

		case HostDetailAdpter.SET_TIMELY_ARM:
		case HostDetailAdpter.SET_TIMELY_DISARM:
			queryParams.projection = SetTimelyFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id), String.valueOf(type) };

			break;

		case HostDetailAdpter.CHANGE_PASSWORD:
			queryParams.projection = ChangePwdFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id), String.valueOf(type) };
			break;

		case HostDetailAdpter.OTHER_FUNCTIONS:
			queryParams.projection = OtherFunFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id), String.valueOf(type) };
			break;

		case HostDetailAdpter.LOW_REMIND:
			queryParams.projection = LowRemindFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.LOW_REMIND) };
			break;

		case HostDetailAdpter.RING_COUNT_SETTING:
			queryParams.projection = RingCountSettingFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.RING_COUNT_SETTING) };
			break;

		case HostDetailAdpter.PSTN_MODE_SETTING:
			queryParams.projection = PSTNModeSetting.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.PSTN_MODE_SETTING) };
			break;

		case HostDetailAdpter.DOORBELL_SWITCH_SETTING:
			queryParams.projection = DoorBellSwitchFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.DOORBELL_SWITCH_SETTING) };
			break;
		case HostDetailAdpter.SMART_SOCKET:
			queryParams.projection = SmartSocketFragment.PROJECTION;
			queryParams.selection = "host_id=? AND type=?";
			queryParams.selectionArgs = new String[] {
					String.valueOf(hostInfo.id),
					String.valueOf(HostDetailAdpter.SMART_SOCKET) };
			break;

		}
		return queryParams;
	}

	/**
	 * Every settings type reads the same content URI; only the projection and the selection
	 * arguments differ.
	 */
	private CursorLoader createLoader(QueryParams queryParams) {
		return new CursorLoader(this, HostDetailTable.CONTENT_URI,
				queryParams.projection, queryParams.selection,
				queryParams.selectionArgs, queryParams.sortOrder);
	}

	/**
	 * Despite its name this replaces the container's fragment and adds no back-stack entry, so
	 * back leaves the activity. It also updates mType, mHostInfo and usually mAction to match the
	 * new screen.
	 */
	void addFragmentToStack(int type, Cursor cursor) {
		// Cleared first so that an unmatched type leaves no stale fragment behind.
		mCurrentFragment = null;
		mType = type;

		switch (type) {
		case HostDetailAdpter.PHONE_NUMBERS:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = HostPhoneNumbersFragment.updateHostInfoByCusor(
					mHostInfo, cursor);
			mCurrentFragment = HostPhoneNumbersFragment.newInstance(mHostInfo);
			mAction = (HostPhoneNumbersFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.SMS_NUMBERS:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = HostSmsNumbersFragment.updateHostInfoByCusor(mHostInfo,
					cursor);
			mCurrentFragment = HostSmsNumbersFragment.newInstance(mHostInfo);
			mAction = (HostSmsNumbersFragment) mCurrentFragment;
			break;
		case HostDetailAdpter.CHANGE_ZONE_NAME:
			// Zone lists hide the button but keep its space; editing and saving happen in the
			// sub-fragment that addSubFragment opens.
			mTopBarRightBtn.setVisibility(View.INVISIBLE);
			// For zone lists the cursor-updated host info goes only to the fragment, and mHostInfo
			// and mAction are not reassigned.
			mCurrentFragment = HostZoneListFragment.newInstance(HostZoneListFragment
					.updateHostInfoByCusor(mHostInfo, cursor));
			break;
		case HostDetailAdpter.CHANGE_ZONE_VOICE:
			mTopBarRightBtn.setVisibility(View.INVISIBLE);
			mCurrentFragment = ZoneVoiceListFragment.newInstance(ZoneVoiceListFragment
					.updateHostInfoByCusor(mHostInfo, cursor));
			break;
		case HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE:
			mTopBarRightBtn.setVisibility(View.INVISIBLE);
			mCurrentFragment = ZoneAttrsListFragment.newInstance(ZoneAttrsListFragment
					.updateHostInfoByCusor(mHostInfo, cursor));
			break;

		case HostDetailAdpter.VOICE_REC_ADDRESS:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = VoiceRecAddressFragment.updateHostInfoByCusor(
					mHostInfo, cursor);
			mCurrentFragment = VoiceRecAddressFragment.newInstance(mHostInfo);
			mAction = (VoiceRecAddressFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.ADEMCO_CONTACT:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = AdemcoContactFragment.updateHostInfoByCusor(mHostInfo,
					cursor);
			mCurrentFragment = AdemcoContactFragment.newInstance(mHostInfo);
			mAction = (AdemcoContactFragment) mCurrentFragment;
			break;

		// One fragment class serves all three timing settings; the type argument tells it which
		// value it is editing.
		case HostDetailAdpter.SET_ARM_DELAY_TIME:
		case HostDetailAdpter.SET_ALARM_DELAY_TIME:
		case HostDetailAdpter.ALARMING_SIREN_DURATION:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = SetDelayTimeFragment.updateHostInfoByCusor(mHostInfo,
					cursor);
			mCurrentFragment = SetDelayTimeFragment.newInstance(mHostInfo, type);
			mAction = (SetDelayTimeFragment) mCurrentFragment;
			break;

		// The cursor is null on this path and is not read.
		case HostDetailAdpter.SYSTEM_DATE_TIME:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mCurrentFragment = SystemDateTimeFragment.newInstance(mHostInfo);
			mAction = (SystemDateTimeFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.SET_TIMELY_ARM:
		case HostDetailAdpter.SET_TIMELY_DISARM:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = SetTimelyFragment
					.updateHostInfoByCusor(mHostInfo, cursor);
			mCurrentFragment = SetTimelyFragment.newInstance(mHostInfo, type);
			mAction = (SetTimelyFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.CHANGE_PASSWORD:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = ChangePwdFragment.updateHostInfoByCusor(mHostInfo,
					cursor);
			mCurrentFragment = ChangePwdFragment.newInstance(mHostInfo);
			mAction = (ChangePwdFragment) mCurrentFragment;
			break;
		case HostDetailAdpter.OTHER_FUNCTIONS:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = OtherFunFragment.updateHostInfoByCusor(mHostInfo,
					cursor);
			mCurrentFragment = OtherFunFragment.newInstance(mHostInfo);
			mAction = (OtherFunFragment) mCurrentFragment;
			break;
		case HostDetailAdpter.LOW_REMIND:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = LowRemindFragment
					.updateHostInfoByCusor(mHostInfo, cursor);
			mCurrentFragment = LowRemindFragment.newInstance(mHostInfo);
			mAction = (LowRemindFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.RING_COUNT_SETTING:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = RingCountSettingFragment.updateHostInfoByCusor(
					mHostInfo, cursor);
			mCurrentFragment = RingCountSettingFragment.newInstance(mHostInfo);
			mAction = (RingCountSettingFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.PSTN_MODE_SETTING:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = PSTNModeSetting.updateHostInfoByCusor(mHostInfo, cursor);
			mCurrentFragment = PSTNModeSetting.newInstance(mHostInfo);
			mAction = (PSTNModeSetting) mCurrentFragment;
			break;

		case HostDetailAdpter.DOORBELL_SWITCH_SETTING:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = DoorBellSwitchFragment.updateHostInfoByCusor(mHostInfo,
					cursor);
			mCurrentFragment = DoorBellSwitchFragment.newInstance(mHostInfo);
			mAction = (DoorBellSwitchFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.SMART_SOCKET:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mHostInfo = SmartSocketFragment.updateHostInfoByCusor(mHostInfo,
					cursor);
			mCurrentFragment = SmartSocketFragment.newInstance(mHostInfo);
			mAction = (SmartSocketFragment) mCurrentFragment;
			break;
		// Returns before the transaction, because there is no fragment to place.
		default:
			return;

		}

		// commit is asynchronous, so the new fragment is attached on a later pass of the main
		// thread, not before this method returns.
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.simple_fragment, mCurrentFragment);
		trans.commit();
	}

	/**
	 * Opens the editor for one zone. The zone list type in mType decides which editor opens, and
	 * mType itself is left unchanged so the back button can reload the same list.
	 */
	void addSubFragment(HostInfo hostInfo, int column) {
		mOtherColumnIndex = column;
		mSubFragment = true;
		mCurrentFragment = null;

		switch (mType) {
		case HostDetailAdpter.CHANGE_ZONE_NAME:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			// mHostInfo.sPwd is read from the host before mHostInfo is replaced by the zone's host
			// info, so this order must be kept.
			mCurrentFragment = ZoneNameEditorFragment.newInstance(mHostInfo.sPwd,
					hostInfo, column);
			mHostInfo = hostInfo;
			mAction = (ZoneNameEditorFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.CHANGE_ZONE_VOICE:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mCurrentFragment = ZoneVoiceRecordingFragment.newInstance(
					mHostInfo.sPwd, hostInfo, column);
			mHostInfo = hostInfo;
			mAction = (ZoneVoiceRecordingFragment) mCurrentFragment;
			break;

		case HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE:
			mTopBarRightBtn.setVisibility(View.VISIBLE);
			mCurrentFragment = ZoneAttrsFragment.newInstance(mHostInfo.sPwd,
					hostInfo, column);
			mHostInfo = hostInfo;
			mAction = (ZoneAttrsFragment) mCurrentFragment;
			break;
		default:
			return;
		}
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.simple_fragment, mCurrentFragment);
		trans.commit();
	}

	/**
	 * Dialog id for the wait spinner.
	 */
	static final int DIALOG_PROGRESS = 1001;

	/**
	 * Dialog ids are of three kinds: the progress id, three validation message string ids, and
	 * settings types, which give a confirmation titled for that screen.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		String title = "";
		if (id != DIALOG_PROGRESS) {
			// These validation failures get a message-only dialog with a single OK that sends
			// nothing.
			if (id == R.string.operation_password_valid
					|| id == R.string.set_up_password_valid
					|| id == R.string.wireless_code_enc_hint) {
				String errTitle = getString(R.string.error);
				return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(errTitle)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {

							}
						}).setMessage(id).create();
			}
			switch (id) {
			case HostDetailAdpter.PHONE_NUMBERS:
				title = getString(R.string.phone_numbers);
				break;
			case HostDetailAdpter.SMS_NUMBERS:
				title = getString(R.string.sms_numbers);
				break;
			case HostDetailAdpter.CHANGE_ZONE_NAME:
				// The stored column is zero-based, so column 0 fills the label with 1.
				title = getString(R.string.zone_name_label,
						mOtherColumnIndex + 1);
				break;
			case HostDetailAdpter.CHANGE_ZONE_VOICE:
				title = getString(R.string.zone_voice_label,
						mOtherColumnIndex + 1);
				break;
			case HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE:
				title = getString(R.string.zone_attrs, mOtherColumnIndex + 1);
				break;

			case HostDetailAdpter.VOICE_REC_ADDRESS:
				title = getString(R.string.voice_rec_address);
				break;

			case HostDetailAdpter.ADEMCO_CONTACT:
				title = getString(R.string.ademco_contact);
				break;

			case HostDetailAdpter.SET_ARM_DELAY_TIME:
				title = getString(R.string.set_arm_delay_time);
				break;

			case HostDetailAdpter.SET_ALARM_DELAY_TIME:
				title = getString(R.string.set_alarm_delay_time);
				break;

			case HostDetailAdpter.SYSTEM_DATE_TIME:
				title = getString(R.string.system_date_time);
				break;

			case HostDetailAdpter.SET_TIMELY_ARM:
				title = getString(R.string.set_timely_arm);
				break;

			case HostDetailAdpter.SET_TIMELY_DISARM:
				title = getString(R.string.set_timely_disarm);
				break;

			case HostDetailAdpter.ALARMING_SIREN_DURATION:
				title = getString(R.string.alarming_siren_duration);
				break;
			case HostDetailAdpter.CHANGE_PASSWORD:
				title = getString(R.string.change_password);
				break;

			case HostDetailAdpter.OTHER_FUNCTIONS:
				title = getString(R.string.other_functions);
				break;

			case HostDetailAdpter.LOW_REMIND:
				title = getString(R.string.low_remind);
				break;

			case HostDetailAdpter.RING_COUNT_SETTING:
				title = getString(R.string.ring_count_setting);
				break;

			case HostDetailAdpter.PSTN_MODE_SETTING:
				title = getString(R.string.pstn_mode_setting);
				break;

			case HostDetailAdpter.DOORBELL_SWITCH_SETTING:
				title = getString(R.string.doorbell_switch_setting);
				break;
			case HostDetailAdpter.SMART_SOCKET:
				title = getString(R.string.smart_socket);
				break;

			// An id with no case still gets a confirmation dialog, titled with the error string.
			default:
				title = getString(R.string.error);
			}
		}
		// Spinner that cannot be cancelled, so it stays up until code dismisses it.
		if (id == DIALOG_PROGRESS) {
			ProgressDialog dialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setMessage(getString(R.string.waiting_msg));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			return dialog;
		} else {
			// Both buttons close the dialog; only OK triggers a send, and back cannot cancel it.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(title)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Reads mAction when OK is pressed, not when the dialog was
									// built, so it sends through whatever screen is current.
									if (mAction != null) {
										mAction.send();
									}
								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			// The voice address dialog shows the fragment's input view in place of the
			// confirmation message.
			if (id == HostDetailAdpter.VOICE_REC_ADDRESS
					&& mCurrentFragment != null
					&& mCurrentFragment instanceof VoiceRecAddressFragment) {
				dialogBuilder
						.setView(((VoiceRecAddressFragment) mCurrentFragment)
								.getDialogView());
				return dialogBuilder.create();
			} else {
				return dialogBuilder.setMessage(R.string.confirm_msg).create();
			}
		}

	}

	/**
	 * args is the bundle from initFragment; the id is the settings type and picks both the
	 * projection and the type filter.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		HostInfo hostInfo = (HostInfo) args.getParcelable(HostDetailAdpter.KEY_HOST_INFO);
		QueryParams queryParams = getQueryParams(id, hostInfo);
		return createLoader(queryParams);
	}

	/**
	 * Called on the main thread; the cursor may be null and is passed on as it is.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			// The count is read and not used.
			cursor.getCount();
		}

		// The fragment is built later, when the Handler processes this message.
		mHandler.obtainMessage(UPDATE_FRAGMENT, loader.getId(), 0, cursor)
				.sendToTarget();

	}

	/**
	 * The activity keeps no reference to the cursor, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
