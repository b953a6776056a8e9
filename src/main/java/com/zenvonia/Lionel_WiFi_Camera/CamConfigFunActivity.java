/*
 * Builds a plain ListView whose row positions map straight onto device commands. Each click
 * resolves the live P2PCamDevice from AppContextHolder by the bean's id. The password row opens
 * CAmCfgSetAccPwdActivity instead of running a command. The other three rows run their command and
 * report its boolean result as a toast.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * The advanced functions of the "cam" extra that need no form of their own: change the device
 * password, sync the time, format the SD card and reboot.
 */
public class CamConfigFunActivity extends Activity {
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BeanCam cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // Positions 0 to 3 here are the case labels of the click handler, so reordering or
        // inserting items changes which command a row runs.
        String[] items = new String[]
                {
                        getString(R.string.str_ChangeDevPwd),
                        getString(R.string.str_SyncTime),
                        getString(R.string.str_FormatSD),
                        getString(R.string.str_Reboot)
                };
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is looked up on each click: its bean holds the current password
                P2PCamDevice dev = AppContextHolder.getInstance().getCamById(cam.getID());
                // Stays false when the device is gone or the position has no case, so those clicks
                // show the failure toast.
                boolean done = false;
                if (dev != null) {
                    switch (position) {
                        case 0: {
                            Intent intent = new Intent(CamConfigFunActivity.this, CAmCfgSetAccPwdActivity.class);
                            intent.putExtra("cam", dev.getCam());
                            // The current password travels separately as "curr_pwd"; the setter
                            // screen passes it as the first argument of setDevicePassword.
                            intent.putExtra("curr_pwd", dev.getCam().getPwd());
                            startActivity(intent);
                        }
                        // Returns instead of breaking: opening the setter screen has no command
                        // result, so no toast is shown.
                        return;
                        case 1:
                            done = dev.syncNtpTime();
                            break;
                        case 2:
                            done = dev.formatSdCard();
                            break;
                        case 3:
                            done = dev.rebootDevice();
                            break;
                    }
                }
                Toast.makeText(CamConfigFunActivity.this, done ? R.string.str_OpDone : R.string.str_OpFailed,
                        Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(listView);
    }
}
