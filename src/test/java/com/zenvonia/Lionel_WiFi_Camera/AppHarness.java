package com.zenvonia.Lionel_WiFi_Camera;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.AppDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of starting the app, which Robolectric records but does not do: mounts the
 * SD card, launches MainActivity, creates the service and the list activity it asked for.
 */
public class AppHarness {
    public MainActivity main;
    public P2PCommSev service;
    public CamListActivity list;
    ActivityController<CamListActivity> listController;
    ServiceController<P2PCommSev> serviceController;

    /** Saves a camera before the start, as an earlier run of the app would have. */
    public static BeanCam saveCam(String name, String uid, String pwd, int type) {
        BeanCam cam = new BeanCam();
        cam.setName(name);
        cam.setUID(uid);
        cam.setPwd(pwd);
        cam.setCamType(type);
        // Goes through getInstance(Context) so the helper belongs to this test's application; the
        // camera gets its database id here.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).saveCam(cam);
        return cam;
    }

    public AppHarness start() {
        // Mounted before MainActivity so the SD card is present from the app's first check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedService consumes the intent MainActivity passed to startService, so the
        // service sees that intent's extras.
        serviceController = Robolectric.buildService(P2PCommSev.class, shadowOf(main).getNextStartedService());
        service = serviceController.create().startCommand(0, 1).get();
        // The list activity is built from the intent MainActivity started, after the service has
        // been created and started.
        listController = Robolectric.buildActivity(CamListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        list = listController.get();
        // Runs a second of delayed main-looper work so what launch started has settled before
        // callers look.
        idle(1000);
        return this;
    }

    public static void idle(int millis) {
        // Advances Robolectric's clock and runs the main-looper tasks due by then; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public P2PCamDevice device(String uid) {
        return AppContextHolder.getInstance().getCamera(uid);
    }

    /** Creates the activity that the given activity started last. */
    public static <T extends android.app.Activity> ActivityController<T> open(android.app.Activity from, Class<T> type) {
        // Consumes the intent, so each started activity can be opened once; the assert fails early
        // if another one was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    public void stop() {
        // A test may already have finished the list or stopped the service, so only what is still
        // live is destroyed.
        if (!list.isDestroyed())
            listController.destroy();
        if (P2PCommSev.getInstance() != null)
            serviceController.destroy();
    }
}
