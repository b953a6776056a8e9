package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Live video of the camera in the "cam" extra, in one tile filling the screen. The list has
 * already requested the stream; leaving stops playback, which saves the last picture as the
 * camera's thumbnail, and the list then disconnects the device (request code 1).
 */
public class CamLiveActivity extends Activity
{
    LayCamShow liveShow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_live);

        BeanCam cam = (BeanCam)getIntent().getSerializableExtra("cam");
        liveShow = (LayCamShow)findViewById(R.id.layLive);
        // Full screen, so pinch zoom and pan are allowed here.
        liveShow.liveView.setTouchEnabled(true);
        liveShow.setCamera(cam != null ? cam.getUID() : "");
        // setCamera shows the info button for a camera, so it is hidden afterwards.
        liveShow.hideInfoButton();
        AppContextHolder.getInstance().liveViews.add(liveShow);
    }

    @Override
    protected void onPause()
    {
        // Stopped here rather than in onDestroy so the thumbnail is saved before the list gets
        // the result and disconnects the device.
        if(isFinishing())
            liveShow.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        AppContextHolder.getInstance().liveViews.remove(liveShow);
        super.onDestroy();
    }
}
