package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * The light (type 5) screen: on/off and brightness, shown from LED_EXTCNT (bit 0 on, bits 8-15
 * the brightness). The state is asked for on opening; AppContextHolder calls refreshCam once the
 * answer has been read.
 */
public class LightMainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private static LightMainActivity instance = null;

    private P2PCamDevice light = null;
    private TextView nameView = null;
    private TextView stateView = null;
    private ToggleButton powerButton = null;
    private SeekBar brightBar = null;

    public static LightMainActivity getInstance()
    {
        return instance;
    }

    /**
     * Redraws the screen when camId is its light's id, or 0 for every device. May be called from
     * the P2P layer's thread.
     */
    public void refreshCam(final int camId)
    {
        if(camId != 0 && camId != light.getId())
            return;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                int nExt = light.irLedConfig.LED_EXTCNT;
                boolean bOn = (nExt & 0x1) != 0;
                int nBright = (nExt >> 8) & 0xFF;
                nameView.setText(light.getName());
                stateView.setText(bOn ? getString(R.string.str_LightOn, nBright) : getString(R.string.str_LightOff));
                powerButton.setChecked(bOn);
                brightBar.setProgress(nBright);
            }
        });
    }

    void sendLightState()
    {
        light.setIrLedControl(powerButton.isChecked() ? 1 : 0, brightBar.getProgress());
        refreshCam(light.getId());
    }

    public void onClick(View view)
    {
        if(view == powerButton)
            sendLightState();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    // The brightness is sent once the finger is lifted, not on every step of the bar.
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        sendLightState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        BeanCam cam = (BeanCam)getIntent().getSerializableExtra("cam");
        light = cam == null ? null : AppContextHolder.getInstance().getCamById(cam.getID());
        if(light == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_light_main);
        nameView = (TextView)findViewById(R.id.tvLightName);
        stateView = (TextView)findViewById(R.id.tvLightState);
        powerButton = (ToggleButton)findViewById(R.id.tglLightPower);
        brightBar = (SeekBar)findViewById(R.id.skLightBright);
        powerButton.setOnClickListener(this);
        brightBar.setOnSeekBarChangeListener(this);

        instance = this;
        refreshCam(light.getId());
        light.requestIrLedConfig();
    }

    @Override
    protected void onDestroy()
    {
        if(instance == this)
            instance = null;
        super.onDestroy();
    }
}
