/*
 * Edits five attributes of one numbered zone of a host (mode, delay, place, siren and adb), sends
 * them as an SMS and then stores them. onCreateView labels the fields with the zone number, loads
 * saved values into mSelectedAttrs and selects the matching spinner items. One shared listener
 * writes each spinner change back into that array. send asks for SEND_SMS and, when it is granted,
 * sends createSMS's text to the host's phone and calls saveZoneAttrs. saveZoneAttrs updates the
 * zone's row, or inserts one and reads it back.
 */
package com.g10a;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cz.common.HostDetailSettingsAction;
import com.cz.common.HostDetailTable;
import com.cz.common.HostInfo;
import com.cz.common.Utils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

/**
 * Fragment to edit HostInfo.
 */
public class ZoneAttrsFragment extends Fragment implements HostDetailSettingsAction {
	/**
	 * The prefix passed to newInstance for this instance.
	 */
	private String PREFIX_BASE = "";
	private static final String SEPARATOR = "#";
	/**
	 * The zero-based zone index is added to this base, so zone index 0 gives 6001 and index 2
	 * gives 6003.
	 */
	private static final int PREFIX_ZONE_ATTRS = 6001;

	private HostInfo mHostInfo;
	/**
	 * Zero-based zone index; labels show mIndex + 1, and an insert stores the index in data1.
	 */
	private int mIndex;
	/**
	 * Mode, place and adb are kept one-based and delay and siren zero-based, matching the offsets
	 * the listener applies to spinner positions. The defaults select the first item of every
	 * spinner.
	 */
	private int[] mSelectedAttrs = new int[] {1, 0, 1, 0, 1};
	// mSelectedAttrs[0] is used for mode
	// mSelectedAttrs[1] is used for delay
	// mSelectedAttrs[2] is used for place
	// mSelectedAttrs[3] is used for siren
	// mSelectedAttrs[4] is used for adb

    private AsyncTask<Void, Void, Void> mSaveSettingsTask;
	
	/**
	 * Shared by all five spinners, which it tells apart by the parent's view id; any other id
	 * leaves the array unchanged.
	 */
	AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
			switch (parent.getId()) {
			case R.id.zone_mode:
				mSelectedAttrs[0] = index + 1;
				break;
			case R.id.zone_delay:
				mSelectedAttrs[1] = index;
				break;
			case R.id.zone_place:
				mSelectedAttrs[2] = index + 1;
				break;
			case R.id.zone_siren:
				mSelectedAttrs[3] = index;
				break;
			case R.id.zone_adb:
				mSelectedAttrs[4] = index + 1;
				break;
			default:
				break;
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Create a new ZoneAttrsFragment.
	 * @param prefix
	 * 		The prefix of the SMS.
	 * @param hostInfo
	 * @param index
	 * 		The index of zone
	 */

	static ZoneAttrsFragment newInstance(String prefix, HostInfo hostInfo, int index) {
		ZoneAttrsFragment fragment = new ZoneAttrsFragment();
		fragment.mHostInfo = hostInfo;
		fragment.mIndex = index;

		fragment.PREFIX_BASE = prefix;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.zone_attrs_fragment, container, false);
		final TextView modeLabel = (TextView) view.findViewById(R.id.zone_mode_label);
		modeLabel.setText(getString(R.string.zone_mode, mIndex + 1));
		final TextView delayLabel = (TextView) view.findViewById(R.id.zone_delay_label);
		delayLabel.setText(getString(R.string.zone_delay, mIndex + 1));
		final TextView placeLabel = (TextView) view.findViewById(R.id.zone_place_label);
		placeLabel.setText(getString(R.string.zone_place, mIndex + 1));
		final TextView sirenLabel = (TextView) view.findViewById(R.id.zone_siren_label);
		sirenLabel.setText(getString(R.string.zone_siren, mIndex + 1));
		final TextView adbLabel = (TextView) view.findViewById(R.id.zone_adb_label);
		adbLabel.setText(getString(R.string.zone_adb, mIndex + 1));
		// items[4] to items[8] are read into mode, delay, place, siren and adb in that order,
		// replacing the defaults.
		if (mHostInfo != null && mHostInfo.otherColumns != null) {
			// Update
			String[] items = mHostInfo.otherColumns.getItems();
			mSelectedAttrs[0] = Utils.parseInt(items[4]);
			mSelectedAttrs[1] = Utils.parseInt(items[5]);
			mSelectedAttrs[2] = Utils.parseInt(items[6]);
			mSelectedAttrs[3] = Utils.parseInt(items[7]);
			mSelectedAttrs[4] = Utils.parseInt(items[8]);
		}
		final Spinner modeSpinner = (Spinner) view.findViewById(R.id.zone_mode);
		modeSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		// One-based values are shifted back to spinner positions, so a stored mode, place or adb
		// must be at least 1 and within its spinner's range.
		modeSpinner.setSelection(mSelectedAttrs[0] - 1);
		final Spinner delaySpinner = (Spinner) view.findViewById(R.id.zone_delay);
		delaySpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		delaySpinner.setSelection(mSelectedAttrs[1]);
		final Spinner placeSpinner = (Spinner) view.findViewById(R.id.zone_place);
		placeSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		placeSpinner.setSelection(mSelectedAttrs[2] - 1);
		final Spinner sirenSpinner = (Spinner) view.findViewById(R.id.zone_siren);
		sirenSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		sirenSpinner.setSelection(mSelectedAttrs[3]);
		final Spinner adbSpinner = (Spinner) view.findViewById(R.id.zone_adb);
		adbSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		adbSpinner.setSelection(mSelectedAttrs[4] - 1);
        return view;
	}

	/**
	 * Maps the adb choices 1 to 11 to fixed three-digit codes; any other value falls back to the
	 * code for 1. The text is PREFIX_BASE, then 6001 plus the zone index, then the mode, delay,
	 * place and siren values as decimal text, then the code and "#". With prefix P, zone index 2
	 * and the defaults this gives "P60031010110#".
	 */
	private String createSMS() {
		final StringBuilder buf = new StringBuilder(0);
		int suffix = 0;
		switch (mSelectedAttrs[4]) {
		case 1:
			suffix = 110;
			break;
		case 2:
			suffix = 162;
			break;
		case 3:
			suffix = 151;
			break;
		case 4:
			suffix = 100;
			break;
		case 5:
			suffix = 130;
			break;
		case 6:
			suffix = 158;
			break;
		case 7:
			suffix = 159;
			break;
		case 8:
			suffix = 154;
			break;
		case 9:
			suffix = 132;
			break;
		case 10:
			suffix = 131;
			break;
		case 11:
			suffix = 120;
			break;
		default:
			suffix = 110;
			break;
		}
		buf.append(PREFIX_BASE);
		buf.append(String.valueOf(PREFIX_ZONE_ATTRS + mIndex));
		buf.append(mSelectedAttrs[0]);	// mode
		buf.append(mSelectedAttrs[1]);	// delay
		buf.append(mSelectedAttrs[2]);	// place
		buf.append(mSelectedAttrs[3]);	// siren
		buf.append(suffix);	// adb
		buf.append(SEPARATOR);
		String sms = buf.toString();
		buf.setLength(0);
		return sms;
	}

	private void saveZoneAttrs(int id) {
		// cancel(false) leaves a running task alone; only a task that has not yet passed the
		// isCancelled check skips its write.
		if (mSaveSettingsTask != null) {
            mSaveSettingsTask.cancel(false);
        }
        mSaveSettingsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                final ContentResolver resolver = getActivity().getContentResolver();
                final ContentValues values = new ContentValues(9);
                if (mHostInfo != null) {
                    if (mHostInfo.otherColumns != null) {
                        // Update
                        String[] items = mHostInfo.otherColumns.getItems();
                        // An update rewrites only data2 to data6; data1, the zone index, and the
                        // row's type and host_id stay as they were inserted.
                        values.put("data2", mSelectedAttrs[0]);
                        values.put("data3", mSelectedAttrs[1]);
                        values.put("data4", mSelectedAttrs[2]);
                        values.put("data5", mSelectedAttrs[3]);
                        values.put("data6", mSelectedAttrs[4]);
                        Uri uri = ContentUris.withAppendedId(HostDetailTable.CONTENT_ID_URI_BASE,
                                Long.valueOf(items[0]));
                        resolver.update(uri, values, null, null);
                    } else {
                        // Insert
                        values.put("type",
                            HostDetailAdpter.CHANGE_ZONE_ATTRIBUTE);
                        values.put("host_id", mHostInfo.id);
                        // data1 records which zone the row belongs to, and data2 to data6 follow
                        // the order of mSelectedAttrs.
                        values.put("data1", mIndex);
                        values.put("data2", mSelectedAttrs[0]);
                        values.put("data3", mSelectedAttrs[1]);
                        values.put("data4", mSelectedAttrs[2]);
                        values.put("data5", mSelectedAttrs[3]);
                        values.put("data6", mSelectedAttrs[4]);
                        // Read back, so the next send updates this row.
                        mHostInfo.otherColumns = ZoneAttrsListFragment.updateHostInfoByCusor(mHostInfo,
                                resolver.query(resolver.insert(HostDetailTable.CONTENT_URI, values),
                                        ZoneAttrsListFragment.PROJECTION, null, null, null)).get(mIndex).otherColumns;
                    }
                }
                return null;
            }

        };
        mSaveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/* (non-Javadoc)
	 * @see com.cz.common.HostDetailSettingsAction#send()
	 */
	@Override
	public void send() {
		// The progress dialog is shown and dismissed on the main thread around doInBackground,
		// which itself only issues the permission request.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... arg0) {
				if (isCancelled()) {
					return null;
				}
				Acp.getInstance(getActivity().getApplicationContext()).request(new AcpOptions.Builder()
						.setPermissions(Manifest.permission.SEND_SMS)
						.build(),
		                new AcpListener() {
		                    @Override
		                    public void onGranted() {
		                    	// Each part from divideMessage goes out as a separate SMS to the
		                    	// host's phone, with no sent or delivery callbacks.
		                    	SmsManager sms = SmsManager.getDefault();
		                		List<String> parts = sms.divideMessage(createSMS());
		                		for (String part : parts) {
		                			sms.sendTextMessage(mHostInfo.phone, null, part, null, null);
		                		}
		                		saveZoneAttrs(0);
		                    }
		                    @Override
		                    public void onDenied(List<String> permissions) {
		                    }
		                });
				// Saving happens in onGranted, with the SMS, so a denial stores nothing.
				return null;
			}

			@Override
			protected void onPreExecute() {
				getActivity().showDialog(MainActivity.DIALOG_PROGRESS);
			}

			@Override
			protected void onPostExecute(Void result) {
				getActivity().dismissDialog(MainActivity.DIALOG_PROGRESS);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/* (non-Javadoc)
	 * @see com.cz.common.HostDetailSettingsAction#check()
	 */
	@Override
	public int check() {
		return -1;
	}

	@Override
	public void save() {
	}
}
