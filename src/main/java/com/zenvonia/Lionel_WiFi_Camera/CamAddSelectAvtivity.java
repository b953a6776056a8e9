package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Asks how a device is added: by hand (CamDetailActivity with a new camera) or by a LAN search
 * (CamSehActivity). It closes as it opens the chosen screen, so back returns to the list.
 */
public class CamAddSelectAvtivity extends Activity implements View.OnClickListener {
    Button handButton;
    Button searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        handButton = addButton(layout, R.string.str_AddByHand);
        searchButton = addButton(layout, R.string.str_SearchLan);
        setContentView(layout);
    }

    Button addButton(LinearLayout layout, int textId) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(this);
        layout.addView(button);
        return button;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == handButton) {
            intent = new Intent(this, CamDetailActivity.class);
            intent.putExtra("cam", new BeanCam());
        } else {
            intent = new Intent(this, CamSehActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
