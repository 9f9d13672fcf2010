/*
 * Shows a host's name and phone number in two text fields. A HostInfo given through newInstance or
 * setHostInfo fills the fields when the view is built. getHostInfo copies the current field text
 * back into that same object, creating one if none was set. Before onCreateView runs the fields
 * are null, so the getters return empty strings and getHostInfo returns the object unchanged.
 */
package com.g10a;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cz.common.HostInfo;

public class AddHostFragment extends Fragment {
    private EditText mHostName;
    private EditText mPhoneNO;
    private HostInfo mHostInfo;

    static AddHostFragment newInstance(HostInfo info) {
        AddHostFragment f =  new AddHostFragment();
        f.mHostInfo = info;
        return f;
    }
    public void setHostInfo(HostInfo info) {
        mHostInfo = info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_host_layout, container, false);
        mHostName = (EditText) v.findViewById(R.id.host_name);
        mPhoneNO  = (EditText) v.findViewById(R.id.phone_number);
        // Only onCreateView reads the held object into the fields, so calling setHostInfo after
        // the view exists does not refresh them.
        if (mHostInfo != null) {
            mHostName.setText(mHostInfo.host);
            mPhoneNO.setText(mHostInfo.phone);
        }
        return v;
    }

    /**
     * Writes into the held instance rather than a copy, so the object passed to newInstance or
     * setHostInfo is itself changed and returned.
     */
    public HostInfo getHostInfo() {
        if (mHostInfo == null) {
            mHostInfo = new HostInfo();
        }
        if (mHostName != null) {
            mHostInfo.host = mHostName.getText().toString();
        }
        if (mHostName != null) {
            mHostInfo.phone = mPhoneNO.getText().toString();
        }

        return mHostInfo;
    }

    public String getHostName() {
        if (mHostName != null) {
            return mHostName.getText().toString();
        }
        return "";
    }

    public String getPhoneNumber() {
        if (mPhoneNO != null) {
            return mPhoneNO.getText().toString();
        }
        return "";
    }
}
