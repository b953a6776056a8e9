package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * The plug (type 4) screen: its name, its power state (IRLED_Opened) and a power switch. The
 * state is asked for on opening; the answer comes back through CamListActivity.sendCameraUpdate,
 * which calls refreshCam.
 */
public class PlugMacinActivity extends Activity implements View.OnClickListener
{
    private static PlugMacinActivity instance = null;

    private P2PCamDevice plug = null;
    private TextView nameView = null;
    private TextView stateView = null;
    private ToggleButton powerButton = null;

    public static PlugMacinActivity getInstance()
    {
        return instance;
    }

    /**
     * Redraws the screen when camId is its plug's id, or 0 for every device.
     */
    public void refreshCam(int camId)
    {
        if(camId != 0 && camId != plug.getId())
            return;

        boolean bOn = plug.irLedConfig.IRLED_Opened != 0;
        nameView.setText(plug.getName());
        stateView.setText(getString(bOn ? R.string.str_PowerOn : R.string.str_PowerOff));
        powerButton.setChecked(bOn);
    }

    public void onClick(View view)
    {
        if(view == powerButton)
        {
            plug.setIrLedOn(powerButton.isChecked() ? 1 : 0);
            // The list and this screen are redrawn together, so both show the new state.
            CamListActivity list = CamListActivity.getInstance();
            if(list != null)
                list.sendCameraUpdate(plug.getId());
            else
                refreshCam(plug.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        BeanCam cam = (BeanCam)getIntent().getSerializableExtra("cam");
        plug = cam == null ? null : AppContextHolder.getInstance().getCamById(cam.getID());
        if(plug == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_plug_main);
        nameView = (TextView)findViewById(R.id.tvPlugName);
        stateView = (TextView)findViewById(R.id.tvPlugState);
        powerButton = (ToggleButton)findViewById(R.id.tglPlugPower);
        powerButton.setOnClickListener(this);

        instance = this;
        refreshCam(plug.getId());
        plug.requestIrLedConfig();
    }

    @Override
    protected void onDestroy()
    {
        if(instance == this)
            instance = null;
        super.onDestroy();
    }
}
