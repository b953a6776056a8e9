/*
 * The search runs once, on the main thread inside onCreate, before any view exists. Devices
 * already held by AppContextHolder are filtered out by UID. The same uids list backs both the
 * adapter and the click handler, so a list position is an index into it.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.ArrayList;
import java.util.List;

/**
 * LAN search: lists the devices that answer and are not added yet. Picking one adds it with its
 * default type, name and password, and returns RESULT_OK.
 */
public class CamSehActivity extends Activity {
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> uids = new ArrayList<>();
        // The screen appears only after searchLanDevices has returned.
        for (String uid : nvcP2PComm.searchLanDevices()) {
            if (AppContextHolder.getInstance().getCamera(uid) == null)
                uids.add(uid);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView emptyView = new TextView(this);
        emptyView.setText(R.string.str_NoNewDevice);
        layout.addView(emptyView);
        listView = new ListView(this);
        // setEmptyView shows the text view while the list has no rows and hides it otherwise.
        listView.setEmptyView(emptyView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, uids));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String uid = uids.get(position);
                // The bean gets its defaults from the UID, and the UID itself is set afterwards.
                // addCam then saves and connects the new device before the screen closes.
                BeanCam cam = BeanCam.GetDefaultDevTypeByID(uid);
                cam.setUID(uid);
                AppContextHolder.getInstance().addCam(cam);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(listView);
        setContentView(layout);
    }
}
