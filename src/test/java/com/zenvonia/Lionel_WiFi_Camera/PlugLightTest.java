/*
 * Robolectric tests of the plug and light screens, opened from their rows in the device list. The
 * tests set and read each device's state with nvcP2PComm's IR LED calls: setDevIRLedOn,
 * setDevIRLedControl and readP2PDevIRLedConfigData. They check that a screen shows that state when
 * opened and after its own controls change it. For the plug they also check the list row's action
 * button, and they check that each screen's static getInstance is set while it is open and cleared
 * on destroy.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PDataIRLedConfig;
import com.zenvonia.p2pComm.nvcP2PComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlugLightTest {
    AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    /** Clicks the device's row in the list, presses Skip in the change-password dialog, opens the screen. */
    <T extends Activity> ActivityController<T> openFromRow(String uid, Class<T> type) {
        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        int pos = AppContextHolder.getInstance().devices.indexOf(app.device(uid));
        // Converts the device's list index to a visible child, as rowText does, and passes the
        // index as both position and id.
        rows.performItemClick(rows.getChildAt(pos - rows.getFirstVisiblePosition()), pos, pos);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle(0) lets the work queued by the dialog button run before the screen's intent is
        // read.
        AppHarness.idle(0);
        ActivityController<T> screen = AppHarness.open(app.list, type);
        AppHarness.idle(100);
        return screen;
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void plugSwitchedFromItsScreenAndFromTheListShowsTheDevicesState() {
        AppHarness.saveCam("Plug", "PL2000001", "8888", 4);
        app.start();
        // Switched on at the plug itself: the screen learns it from the device's answer.
        nvcP2PComm.setDevIRLedOn(app.device("PL2000001").getHandle(), 1);

        ActivityController<PlugMacinActivity> screen = openFromRow("PL2000001", PlugMacinActivity.class);
        // The open screen registers itself as the static instance.
        assertSame(screen.get(), PlugMacinActivity.getInstance());
        assertEquals("Plug", text(screen.get(), R.id.tvPlugName));
        // The screen shows the state set on the device before it opened.
        assertEquals("Power on", text(screen.get(), R.id.tvPlugState));

        screen.get().findViewById(R.id.tglPlugPower).performClick();
        // The new state appears only after idling.
        AppHarness.idle(100);
        assertEquals("Power off", text(screen.get(), R.id.tvPlugState));
        screen.pause().stop().destroy();
        // Destroying the screen clears the static instance.
        assertNull(PlugMacinActivity.getInstance());

        screen = openFromRow("PL2000001", PlugMacinActivity.class);
        // Reopening reads the state the screen left on the device.
        assertEquals("Power off", text(screen.get(), R.id.tvPlugState));
        screen.pause().stop().destroy();

        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        // The plug is the only saved device, so child 0 is its row; its action button switches it
        // back on without the screen open.
        rows.getChildAt(0).findViewById(R.id.btnAction).performClick();
        screen = openFromRow("PL2000001", PlugMacinActivity.class);
        assertEquals("Power on", text(screen.get(), R.id.tvPlugState));
        screen.pause().stop().destroy();
    }

    @Test
    public void listButtonSwitchesAPlugThatIsOnInTheDataFileOffThenOn() {
        AppHarness.saveCam("Plug", "PL2000001", "8888", 4);
        app.start();
        int handle = app.device("PL2000001").getHandle();
        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        // A freshly built row view is used; its button must act on the device just as a displayed
        // row's button does.
        View action = rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnAction);

        action.performClick();
        // The first press turns the plug, which starts on, off (IRLED_Opened 0); the second turns
        // it back on (1).
        assertEquals(0, nvcP2PComm.readP2PDevIRLedConfigData(handle, new P2PDataIRLedConfig()).IRLED_Opened);
        action.performClick();
        assertEquals(1, nvcP2PComm.readP2PDevIRLedConfigData(handle, new P2PDataIRLedConfig()).IRLED_Opened);
    }

    @Test
    public void lightSwitchedOnAtABrightnessShowsTheSameStateWhenReopened() {
        AppHarness.saveCam("Lamp", "LD2000001", "8888", 5);
        app.start();

        ActivityController<LightMainActivity> screen = openFromRow("LD2000001", LightMainActivity.class);
        assertSame(screen.get(), LightMainActivity.getInstance());
        assertEquals("Lamp", text(screen.get(), R.id.tvLightName));
        assertEquals("Off", text(screen.get(), R.id.tvLightState));

        SeekBar bar = (SeekBar) screen.get().findViewById(R.id.skLightBright);
        bar.setProgress(128);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // to make the screen act on the new brightness.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        screen.get().findViewById(R.id.tglLightPower).performClick();
        // The screen shows both the power state and the brightness chosen before switching on.
        assertEquals("On, brightness 128", text(screen.get(), R.id.tvLightState));
        screen.pause().stop().destroy();
        assertNull(LightMainActivity.getInstance());

        screen = openFromRow("LD2000001", LightMainActivity.class);
        assertEquals("On, brightness 128", text(screen.get(), R.id.tvLightState));
        // The reopened screen sets its seek bar to the brightness read back from the device.
        assertEquals(128, ((SeekBar) screen.get().findViewById(R.id.skLightBright)).getProgress());
        screen.pause().stop().destroy();
    }

    @Test
    public void lightScreenRedrawsWithTheDevicesAnswer() {
        AppHarness.saveCam("Lamp", "LD2000001", "8888", 5);
        app.start();
        // Switched on at the light itself, at brightness 200.
        nvcP2PComm.setDevIRLedControl(app.device("LD2000001").getHandle(), 1, 1, 200);

        ActivityController<LightMainActivity> screen = openFromRow("LD2000001", LightMainActivity.class);
        // The brightness shown, 200, comes from the device, set before the screen opened.
        assertEquals("On, brightness 200", text(screen.get(), R.id.tvLightState));
        screen.pause().stop().destroy();
    }
}
