/*
 * Inflates a panel of action buttons and turns taps into dialog requests on the host activity.
 * Five buttons map to dialog ids defined on HostDetailFragmentActivity, while the camera button
 * launches another app. The fragment keeps no state of its own, and newInstance passes it no
 * arguments.
 */
package com.g10a;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HostMainFragment extends Fragment
    implements View.OnClickListener {

    static HostMainFragment newInstance() {
        HostMainFragment f = new HostMainFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.host_main, container, false);

        v.findViewById(R.id.main_arm).setOnClickListener(this);
        v.findViewById(R.id.main_home_arm).setOnClickListener(this);
        v.findViewById(R.id.main_dis_arm).setOnClickListener(this);
        v.findViewById(R.id.main_status).setOnClickListener(this);
        v.findViewById(R.id.main_intercom).setOnClickListener(this);
        v.findViewById(R.id.main_ip_camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts an activity in another package by its explicit class name; if launching
                // throws, for example because that package is not installed, a VIEW intent opens
                // the app's store listing instead.
                Intent i = new Intent();
                i.setClassName("com.yoosee", "com.jwkj.activity.LogoActivity");
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.yoosee"));
                    startActivity(intent);
                }
            }

        });

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids not listed leave num at 0, which is still passed to showDialog; each listed id only
        // chooses which dialog the activity shows.
        int num = 0;
        switch (id) {
            case R.id.main_arm: 
                num = HostDetailFragmentActivity.DIALOG_ARM;
                break;

            case R.id.main_home_arm: 
                num = HostDetailFragmentActivity.DIALOG_HOME_ARM;
                break;

            case R.id.main_dis_arm: 
                num = HostDetailFragmentActivity.DIALOG_DIS_ARM;
                break;

            case R.id.main_status: 
                num = HostDetailFragmentActivity.DIALOG_STATUS;
                break;

            case R.id.main_intercom: 
                num = HostDetailFragmentActivity.DIALOG_INTERCOM;
                break;

            default: 
                break;
        }
        getActivity().showDialog(num);
    }

}
