/*
 * Shows one host, picked by the intent's data URI, in a pager with three indicator images, and
 * sends it alarm commands by SMS or calls it. onCreate reads the host row and its change-password
 * row on a background thread. onPostExecute then builds the FragmentAdapter from the resulting
 * HostInfo, wires up the pager and indicators, and posts the host name to mHandler for the title.
 * onCreateDialog builds confirmation dialogs whose OK button requests the SMS or call permission
 * through Acp and sends the operation password plus a command suffix. saveArmLog records each sent
 * command in the arm log table, and the selected tab survives recreation through saved state.
 */
package com.g10a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cz.common.ArmLogTable;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

public class HostDetailFragmentActivity extends BaseFragmentActivity {
	static final int NUM_ITEMS = 10;
	/**
	 * Columns read from the host row in onCreate.
	 */
	static final String[] PROJECTION = { "_id", "host", "phone", };
	static final int MSG_UPDATE_MAIN_TITLE = 1;
	/**
	 * Dialog ids passed to showDialog. For ids 1 to 4 the id is also stored as the log type,
	 * because onGranted passes it to saveArmLog.
	 */
	static final int DIALOG_ARM = 1;
	static final int DIALOG_HOME_ARM = 2;
	static final int DIALOG_DIS_ARM = 3;
	static final int DIALOG_STATUS = 4;
	static final int DIALOG_INTERCOM = 5;
	static final int DIALOG_PROGRESS = 6;
	/**
	 * Command suffixes appended to the operation password; for example, with operation password P,
	 * arming sends the text P1#.
	 */
	private static final String MSG_ARM = "1#";
	private static final String MSG_DIS_ARM = "2#";
	private static final String MSG_HOME_ARM = "3#";
	private static final String MSG_STATUS = "4#";

	private TextView mMainHomeTitle;
	private ImageView mIndicator1;
	private ImageView mIndicator2;
	private ImageView mIndicator3;
	private FragmentAdapter mAdapter;
	private ViewPager mPager;

	private Uri mUri;
	private int mCurrentTab = 0;
	private HostInfo mHostInfo;
	/**
	 * Kept so that a new save can cancel one that is still pending.
	 */
	private AsyncTask<Void, Void, Void> mSaveArmLogTask;
	private TextView mTopBarLeftBtn;

	private static final String EXTRA_KEY_SELECTED_TAB = "selected_indicator";

	/**
	 * Created on the main thread, so the title TextView is updated there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_MAIN_TITLE:
				String host = (String) msg.obj;
				mMainHomeTitle.setText(host);
				break;
			}
		}
	};

	public void onDestroy() {
		super.onDestroy();
		// Drops a pending title update so it cannot touch views after destroy.
		mHandler.removeMessages(MSG_UPDATE_MAIN_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);

		Intent data = getIntent();
		mUri = data.getData();
		// Only the tab index is restored here; the host itself is always read again from the URI.
		if (savedInstanceState != null) {
			mCurrentTab = savedInstanceState.getInt(EXTRA_KEY_SELECTED_TAB);
		}

		mTopBarLeftBtn = (TextView) findViewById(R.id.btn_top_left);
		mTopBarLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mMainHomeTitle = (TextView) findViewById(R.id.main_home_title);

		mIndicator1 = (ImageView) findViewById(R.id.indicator_1);
		mIndicator2 = (ImageView) findViewById(R.id.indicator_2);
		mIndicator3 = (ImageView) findViewById(R.id.indicator_3);

		// mHostInfo stays null until onPostExecute runs, so the dialogs depend on this task having
		// finished first.
		new AsyncTask<Void, Void, HostInfo>() {

			@Override
			protected HostInfo doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}

				Cursor c = getContentResolver().query(mUri, PROJECTION, null,
						null, null);
				// If the cursor is null or empty, host and phone stay empty and id stays 0, so the
				// password lookup below uses host_id 0.
				String host = "";
				String phone = "";
				int id = 0;
				if (c != null) {
					if (c.moveToFirst()) {
						int colId = c.getColumnIndex("_id");
						int colHost = c
								.getColumnIndex("host");
						int colPhone = c
								.getColumnIndex("phone");
						id = c.getInt(colId);
						host = c.getString(colHost);
						phone = c.getString(colPhone);
					}
					c.close();
				}

				// Finds the host's CHANGE_PASSWORD detail row, where data1 holds the operation
				// password and data2 the setup password.
				c = getContentResolver().query(HostDetailTable.CONTENT_URI,
						ChangePwdFragment.PROJECTION,
						"host_id=? AND type=?",
						new String[] { String.valueOf(id),
								String.valueOf(HostDetailAdpter.CHANGE_PASSWORD) },
						null);

				String sPwd = "", oPwd = "";
				if (c != null) {
					if (c.moveToFirst()) {
						int colOPwd = c
								.getColumnIndex("data1");
						int colSPwd = c
								.getColumnIndex("data2");
						oPwd = c.getString(colOPwd);
						sPwd = c.getString(colSPwd);
					}
					Log.e("z.c", "1---------------------------sPwd:***, oPwd:***");
					// An empty value falls back to a fixed default. This happens per field here,
					// or for both fields when the cursor is null below.
					if (TextUtils.isEmpty(oPwd)) {
						oPwd = "1234";
					}
					if (TextUtils.isEmpty(sPwd)) {
						sPwd = "1234";
					}
					c.close();
				} else {
					Log.e("z.c", "2---------------------------sPwd:" + sPwd
							+ ", oPwd:" + oPwd);
					oPwd = "1234";
					sPwd = "1234";
				}

				HostInfo info = new HostInfo();
				info.uri = mUri;
				info.id = id;
				info.host = host;
				info.phone = phone;
				info.oPwd = oPwd;
				info.sPwd = sPwd;

				return info;
			}

			@Override
			protected void onPostExecute(HostInfo result) {
				// Runs on the main thread, so the views and the fragment manager can be used here.
				mHostInfo = result;
				mAdapter = new FragmentAdapter(getSupportFragmentManager(),
						mHostInfo);

				mPager = (ViewPager) findViewById(R.id.pager);
				mPager.setAdapter(mAdapter);

				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						mCurrentTab = position;
						mPager.setCurrentItem(mCurrentTab, false);
						updateIndicator(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
				// Applies the tab restored in onCreate, or 0 on a first start.
				mPager.setCurrentItem(mCurrentTab, false);
				updateIndicator(mCurrentTab);

				// The title is set through mHandler's MSG_UPDATE_MAIN_TITLE case.
				mHandler.obtainMessage(MSG_UPDATE_MAIN_TITLE, result.host)
						.sendToTarget();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_KEY_SELECTED_TAB, mCurrentTab);
	}

	/**
	 * Highlights one tab by giving its indicator the selected drawable and resetting the other
	 * two. Any position not listed leaves all three unchanged.
	 */
	private void updateIndicator(int position) {
		switch (position) {
		case FragmentAdapter.TAB_MAIN:
			mIndicator1.setImageResource(R.drawable.indicators1);
			mIndicator2.setImageResource(R.drawable.indicator2);
			mIndicator3.setImageResource(R.drawable.indicator3);
			break;
		case FragmentAdapter.TAB_LOG:
			mIndicator1.setImageResource(R.drawable.indicator1);
			mIndicator2.setImageResource(R.drawable.indicators2);
			mIndicator3.setImageResource(R.drawable.indicator3);
			break;
		case FragmentAdapter.TAB_DETAIL:
			mIndicator1.setImageResource(R.drawable.indicator1);
			mIndicator2.setImageResource(R.drawable.indicator2);
			mIndicator3.setImageResource(R.drawable.indicators3);
			break;
		default:
			break;
		}
	}

	private void saveArmLog(final int type) {
		// cancel(false) never interrupts an insert already running; it only stops a task that has
		// not yet reached its isCancelled check.
		if (mSaveArmLogTask != null) {
			mSaveArmLogTask.cancel(false);
		}
		mSaveArmLogTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				ContentResolver resolver = getContentResolver();
				ContentValues values = new ContentValues();
				// Each row records the host id, the dialog id as the command type, and the send
				// time in epoch milliseconds.
				values.put("host_id", mHostInfo.id);
				values.put("type", type);
				values.put("arm_time",
						System.currentTimeMillis());

				resolver.insert(ArmLogTable.CONTENT_URI, values);

				return null;
			}
		};

		mSaveArmLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Ids 1 to 4 each pair a title with the operation password plus a command suffix. Intercom has
	 * no message, progress is a spinner the user cannot cancel, and any other id goes to the
	 * superclass. For example, DIALOG_HOME_ARM with operation password P gives the message P3#.
	 */
	public Dialog onCreateDialog(final int id) {
		int title = 0;
		String msg = null;
		switch (id) {
		case DIALOG_ARM:
			title = R.string.arm;
			msg = mHostInfo.oPwd + MSG_ARM;
			break;
		case DIALOG_HOME_ARM:
			title = R.string.home_arm;
			msg = mHostInfo.oPwd + MSG_HOME_ARM;
			break;
		case DIALOG_DIS_ARM:
			title = R.string.dis_arm;
			msg = mHostInfo.oPwd + MSG_DIS_ARM;
			break;
		case DIALOG_STATUS:
			title = R.string.status;
			msg = mHostInfo.oPwd + MSG_STATUS;
			break;
		case DIALOG_INTERCOM:
			title = R.string.intercom;
			break;
		case DIALOG_PROGRESS:
			title = R.string.waiting_msg;
			break;
		default:
			return super.onCreateDialog(id);
		}

		if (id == DIALOG_PROGRESS) {
			ProgressDialog dialog = new ProgressDialog(this,
					ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setMessage(getString(R.string.waiting_msg));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			return dialog;
		}

		// Copied into a final local so the anonymous listeners can read it.
		final String finalMsg = msg;

		return new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).setTitle(title)
				.setMessage(R.string.confirm_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Every id except intercom sends an SMS, inside a task that shows
								// the progress dialog before it runs and dismisses it afterwards.
								if (id != DIALOG_INTERCOM) {
									new AsyncTask<Void, Void, Void>() {

										@Override
										protected Void doInBackground(
												Void... params) {
											if (isCancelled()) {
												return null;
											}
											Acp.getInstance(
													HostDetailFragmentActivity.this)
													.request(new AcpOptions.Builder()
															.setPermissions(
																	"android.permission.SEND_SMS")
															.build(),
															new AcpListener() {

																@Override
																public void onGranted() {
																	SmsManager smsm = SmsManager
																			.getDefault();
																	// divideMessage splits text longer than one SMS into
																	// parts. Each part goes to the host's phone with no
																	// sent or delivery intents.
																	List<String> msgs = smsm
																			.divideMessage(finalMsg);
																	for (String msg : msgs) {
																		smsm.sendTextMessage(
																				mHostInfo.phone,
																				null,
																				msg,
																				null,
																				null);
																	}
																	// Logs the command only after all parts have been
																	// handed to SmsManager, using the dialog id as the
																	// log type.
																	saveArmLog(id);
																}

																@Override
																public void onDenied(
																		List<String> permissions) {

																}
															});

											return null;
										}

										@Override
										protected void onPreExecute() {
											showDialog(DIALOG_PROGRESS);
										}

										@Override
										protected void onPostExecute(
												Void result) {
											dismissDialog(DIALOG_PROGRESS);
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								} else {
									// The intercom option calls the host directly once CALL_PHONE
									// is granted.
									Acp.getInstance(
											HostDetailFragmentActivity.this)
											.request(new AcpOptions.Builder()
													.setPermissions(
															"android.permission.CALL_PHONE")
													.build(), new AcpListener() {

												@Override
												public void onGranted() {

													// ACTION_CALL dials at once, whereas ACTION_DIAL
													// would only fill in the number.
													Intent it = new Intent(
															Intent.ACTION_CALL,
															Uri.parse("tel:"
																	+ mHostInfo.phone));
													startActivity(it);
												}

												@Override
												public void onDenied(
														List<String> permissions) {

												}
											});
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}

}
