/*
 * Starts the app through AppHarness, then drives the camera list with its rows, menus, add and
 * search screens, edit, delete, reconnect, password and config functions. It checks each action
 * against the devices the test environment answers for. The helpers find a device's row by UID and
 * lay the window out at 480x800, so that rows exist as child views. They then fake taps, touches,
 * long presses, form entry and dialog clicks. Many device actions finish on the main looper, so
 * tests idle the looper between an action and its checks. Each test's @After stops the list and
 * the service.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.AppDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamListTest {
    /**
     * A fresh harness per test. tearDown stops whatever it started.
     */
    AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    ListView rows() {
        return (ListView) app.list.findViewById(R.id.lstFun);
    }

    /**
     * Linear scan over adapter items by UID. Returns -1 when the UID is not listed, in which case
     * row() gets null from getChildAt.
     */
    int pos(String uid) {
        for (int i = 0; i < rows().getCount(); ++i)
            if (((P2PCamDevice) rows().getItemAtPosition(i)).isSameUid(uid))
                return i;
        return -1;
    }

    /** The row of the device, laid out on a 480x800 screen. */
    View row(String uid) {
        // Without measure and layout the ListView has no child views. Child index equals adapter
        // position only while every row fits on the 800 px screen and nothing is scrolled.
        View screen = app.list.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return rows().getChildAt(pos(uid));
    }

    void tap(String uid) {
        // The position is passed as both the position and the item id.
        rows().performItemClick(row(uid), pos(uid), pos(uid));
    }

    /** Touches the row over its thumbnail, as a finger would, held for the given time. */
    void touch(String uid, int holdMs) {
        View row = row(uid);
        // x = 10 lands on the row's left edge. y is the row's vertical middle. Both events share
        // the down time t, and the up event is stamped t + holdMs.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rows().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        // Idling between down and up lets a long-press timeout posted on the looper fire when the
        // hold is long enough.
        AppHarness.idle(holdMs);
        rows().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + holdMs, android.view.MotionEvent.ACTION_UP, 10, y, 0));
        // Lets the click or dialog triggered by the up event run before the caller checks.
        AppHarness.idle(500);
    }

    /** Long-presses the row and picks the menu item. */
    void menu(String uid, int item) {
        // Calls the long-click listener directly instead of faking a hold. In these tests, item 0
        // is edit, 1 delete, 2 reconnect and 3 advanced.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), row(uid), pos(uid), pos(uid));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Types into the screen's EditTexts in order, then clicks the button below them. */
    static void fill(View first, String... texts) {
        // Assumes the EditTexts are the first children of first's parent, in the same order as
        // texts, and that the last child is the submit button.
        ViewGroup form = (ViewGroup) first.getParent();
        for (int i = 0; i < texts.length; ++i)
            ((EditText) form.getChildAt(i)).setText(texts[i]);
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    /** Clicks the dialog's button; the dialog hands the click on through the main looper. */
    static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // idle(0) runs what is already queued without advancing the clock.
        AppHarness.idle(0);
    }

    static String toast() {
        // Only the latest toast is seen. A test that checks several in a row resets the shadow
        // between them.
        return ShadowToast.getTextOfLatestToast();
    }

    String text(int id) {
        return app.list.getString(id);
    }

    /** Adds a device by hand from the list's add button. */
    CamDetailActivity addByHand(String name, String uid, String pwd) {
        app.list.findViewById(R.id.btnAdd).performClick();
        CamAddSelectAvtivity select = AppHarness.open(app.list, CamAddSelectAvtivity.class).get();
        select.handButton.performClick();
        // Picking the manual route closes the selection screen before the detail screen opens.
        assertTrue(select.isFinishing());
        CamDetailActivity detail = AppHarness.open(select, CamDetailActivity.class).get();
        fill(detail.nameEdit, name, uid, pwd);
        // One second lets the new device finish connecting before the caller checks its status.
        AppHarness.idle(1000);
        return detail;
    }

    @Test
    public void rowShowsDeviceAndItsButtonsAct() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        AppHarness.saveCam("Plug", "PL2000001", "8888", 4);
        app.start();
        P2PCamDevice door = app.device("CAM000001");
        View row = row("CAM000001");
        assertEquals("Door", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Online", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        assertSame(door.getSnapshot(), ((BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.imgSnap)).getDrawable()).getBitmap());
        EsnCheckBox pir = (EsnCheckBox) row.findViewById(R.id.chkPir);
        // The PIR box of an online device starts checked.
        assertTrue(pir.isChecked());

        // A click turns the device's PIR alarm off as well as the box.
        pir.performClick();
        assertFalse(door.isPIRAlarmEnabled());
        // The plug is on in the data file, so its button switches it off.
        row("PL2000001").findViewById(R.id.btnAction).performClick();
        // 0 means the plug's IR LED is now off.
        assertEquals(0, app.device("PL2000001").irLedConfig.IRLED_Opened);
        // The row's menu button opens the same dialog as a long press, titled with the camera's
        // name.
        row("CAM000001").findViewById(R.id.btnMenu).performClick();
        assertEquals("Door", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    String status(String uid) {
        return ((TextView) row(uid).findViewById(R.id.tvStatus)).getText().toString();
    }

    @Test
    public void networkChangeReconnectsEveryListedCamera() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        AppHarness.saveCam("Porch", "CAM000002", "8888", 0);
        app.start();
        app.list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle(0) delivers the broadcast but gives no time to connect, so both rows show
        // Connecting.
        AppHarness.idle(0);
        assertEquals("Connecting", status("CAM000001"));
        assertEquals("Connecting", status("CAM000002"));

        // Half a second is enough for both cameras to come back online.
        AppHarness.idle(500);
        assertEquals("Online", status("CAM000001"));
        assertEquals("Online", status("CAM000002"));
    }

    @Test
    public void addTwoByHandOneWithWrongPassword() {
        app.start();
        app.list.findViewById(R.id.btnAdd).performClick();
        CamAddSelectAvtivity select = AppHarness.open(app.list, CamAddSelectAvtivity.class).get();
        select.searchButton.performClick();
        // The search button only starts the search screen, which is not opened here. Taking the
        // intent keeps it out of the way of the manual adds below.
        assertEquals(CamSehActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        CamDetailActivity detail = addByHand("Door", "CAM000001", "1234");
        // Only the first detail screen's result code is checked.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // A wrong password still saves and lists the device; its status becomes Password error
        // instead of Online.
        addByHand("Porch", "CAM000002", "0000");
        assertEquals(2, rows().getCount());
        assertEquals("Online", app.device("CAM000001").getDisplayStatus());
        assertEquals("Password error", app.device("CAM000002").getDisplayStatus());
        assertEquals(2, AppDatabase.getInstance().loadCams().size());
    }

    @Test
    public void addRefusesEmptyUid() {
        app.start();
        // A UID made only of a space counts as empty. The toast appears, the detail screen stays
        // open and no row is added.
        CamDetailActivity detail = addByHand("Door", " ", "1234");
        assertEquals(text(R.string.str_UidEmpty), toast());
        assertFalse(detail.isFinishing());
        assertEquals(0, rows().getCount());
    }

    @Test
    public void lanSearchListsNewDevicesAndAddsThePickedOne() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        app.list.findViewById(R.id.btnSeh).performClick();
        // peek leaves the intent queued for open below, and keeps the request needed later by
        // receiveResult.
        Intent request = shadowOf(app.list).peekNextStartedActivityForResult().intent;
        CamSehActivity seh = AppHarness.open(app.list, CamSehActivity.class).get();
        ListView found = seh.listView;
        java.util.List<Object> uids = new java.util.ArrayList<>();
        for (int i = 0; i < found.getCount(); ++i)
            uids.add(found.getItemAtPosition(i));
        // A camera that is already saved is left out of the search results.
        assertFalse(uids.contains("CAM000001"));
        assertTrue(uids.contains("CAM000002"));
        int pos = uids.indexOf("LD2000001");
        found.performItemClick(null, pos, pos);
        assertTrue(seh.isFinishing());
        // Robolectric does not pass a finished activity's result back, so the result code is
        // delivered by hand with no data intent.
        shadowOf(app.list).receiveResult(request, shadowOf(seh).getResultCode(), null);
        AppHarness.idle(1000);

        P2PCamDevice led = app.device("LD2000001");
        // The added device gets type 5, the name LED and the password 8888 even though none were
        // typed.
        assertEquals(5, led.getCamType());
        assertEquals("LED", led.getName());
        assertEquals("8888", led.getCam().getPwd());
        assertTrue(led.isDeviceOnline());
        assertEquals(2, rows().getCount());
        assertEquals("LED", ((TextView) row("LD2000001").findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void editRenamesAndReconnects() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        menu("CAM000001", 0);
        CamDetailActivity detail = AppHarness.open(app.list, CamDetailActivity.class).get();
        // Only the name field is changed.
        fill(detail.nameEdit, "Front");
        P2PCamDevice dev = app.device("CAM000001");
        AppHarness.idle(100);
        // After 100 ms the device is in the middle of reconnecting.
        assertFalse(dev.isDeviceOnline());
        AppHarness.idle(1000);

        assertTrue(dev.isDeviceOnline());
        assertEquals("Front", dev.getName());
        // Pushed once the device's IP info arrived after the reconnect
        assertFalse(dev.getCam().isNeedUpdateCamName());
        // Clearing the cached name and re-reading the IP info shows the new name came back from
        // the device, not from the local copy.
        dev.devIpInfo.CamName = "";
        assertTrue(dev.readIpInfo());
        assertEquals("Front", dev.devIpInfo.CamName);
        assertEquals("Front", AppDatabase.getInstance().loadCams().get(0).getName());
        // The detail screen returns the edited camera as a serializable "cam" extra.
        BeanCam result = (BeanCam) shadowOf(detail).getResultIntent().getSerializableExtra("cam");
        assertEquals("Front", result.getName());
    }

    @Test
    public void deleteRemovesTheCamera() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        AppHarness.saveCam("Porch", "CAM000002", "8888", 0);
        app.start();
        menu("CAM000001", 1);
        // Deleting removes the device from the holder, from the list and from the database. Only
        // the other camera's row is left.
        assertNull(app.device("CAM000001"));
        assertEquals(1, rows().getCount());
        assertEquals("CAM000002", AppDatabase.getInstance().loadCams().get(0).getUID());
    }

    @Test
    public void reconnectClosesAndConnectsAgain() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        menu("CAM000001", 2);
        AppHarness.idle(100);
        // Menu item 2 drops the connection, so 100 ms later the device is still connecting.
        assertEquals("Connecting", app.device("CAM000001").getDisplayStatus());
        AppHarness.idle(1000);
        assertEquals("Online", app.device("CAM000001").getDisplayStatus());
    }

    @Test
    public void rowTouchOpensLiveViewAndLongPressTheMenu() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        // A one-second hold counts as a long press. It opens the menu dialog and starts no
        // activity.
        touch("CAM000001", 1000);
        assertEquals("Door", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app.list).getNextStartedActivity());
        // A 50 ms touch counts as a tap. It starts live view for result with request code 1 and
        // the camera in the "cam" extra.
        touch("CAM000001", 50);
        org.robolectric.shadows.ShadowActivity.IntentForResult live = shadowOf(app.list).getNextStartedActivityForResult();
        assertEquals(CamLiveActivity.class.getName(), live.intent.getComponent().getClassName());
        assertEquals(1, live.requestCode);
        assertEquals("CAM000001", ((BeanCam) live.intent.getSerializableExtra("cam")).getUID());
    }

    @Test
    public void defaultPasswordAsksFirstAndSkipOpensPlugAndLight() {
        AppHarness.saveCam("Plug", "PL2000001", "8888", 4);
        AppHarness.saveCam("Lamp", "LD2000001", "8888", 5);
        app.start();
        // Both devices use 8888, which these tests show is treated as the default password, so a
        // tap first asks to change it.
        tap("PL2000001");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.str_ChangedPwdTips), shadowOf(dialog).getMessage().toString());
        button(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Skipping opens the screen for the device type: type 4 opens PlugMacinActivity and type 5
        // opens LightMainActivity.
        assertEquals(PlugMacinActivity.class.getName(), shadowOf(app.list).getNextStartedActivity().getComponent().getClassName());
        tap("LD2000001");
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(LightMainActivity.class.getName(), shadowOf(app.list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void defaultPasswordChangeSetsTheDevicePassword() {
        AppHarness.saveCam("Porch", "CAM000002", "8888", 0);
        app.start();
        tap("CAM000002");
        // The positive button leads to the password screen instead of the device.
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        CAmCfgSetAccPwdActivity set = AppHarness.open(app.list, CAmCfgSetAccPwdActivity.class).get();
        fill(set.pwdEdit, "4321", "4321");
        assertEquals(text(R.string.str_PwdChanged), toast());
        assertTrue(set.isFinishing());
        // The new password is saved both on the in-memory camera and in the database. A reconnect
        // with it brings the device back online.
        assertEquals("4321", app.device("CAM000002").getCam().getPwd());
        assertEquals("4321", AppDatabase.getInstance().loadCams().get(0).getPwd());
        assertTrue(app.device("CAM000002").reconnectDevice());
        AppHarness.idle(1000);
        assertEquals("Online", app.device("CAM000002").getDisplayStatus());
    }

    @Test
    public void passwordEntriesEmptyOrDifferentAreRefused() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        menu("CAM000001", 3);
        CamConfigFunActivity fun = AppHarness.open(app.list, CamConfigFunActivity.class).get();
        fun.listView.performItemClick(null, 0, 0);
        Intent intent = shadowOf(fun).peekNextStartedActivity();
        // The password screen is started with the camera's current password in curr_pwd.
        assertEquals("1234", intent.getStringExtra("curr_pwd"));
        CAmCfgSetAccPwdActivity set = AppHarness.open(fun, CAmCfgSetAccPwdActivity.class).get();
        // An empty entry and two different entries are each refused with their own toast. The
        // screen stays open and the stored password is kept.
        fill(set.pwdEdit, "", "");
        assertEquals(text(R.string.str_PwdEmpty), toast());
        fill(set.pwdEdit, "4321", "4322");
        assertEquals(text(R.string.str_PwdNotSame), toast());
        assertFalse(set.isFinishing());
        assertEquals("1234", app.device("CAM000001").getCam().getPwd());
    }

    @Test
    public void passwordErrorDialogSavesThePasswordAndReconnects() {
        // 0000 is wrong for this device, so tapping it opens the password-correction dialog
        // instead of the device.
        AppHarness.saveCam("Porch", "CAM000002", "0000", 0);
        app.start();
        tap("CAM000002");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.str_pwd_correct), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.etPwd)).setText("8888");
        // The password typed in etPwd is saved and the device reconnects with it.
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        AppHarness.idle(1000);
        assertTrue(app.device("CAM000002").isDeviceOnline());
        assertEquals("8888", AppDatabase.getInstance().loadCams().get(0).getPwd());
    }

    @Test
    public void offlineDeviceShowsToastAndKeepsPirOff() {
        AppHarness.saveCam("Shed", "NOSUCH001", "1234", 0);
        app.start();
        tap("NOSUCH001");
        // An offline device shows a toast on tap and opens no dialog.
        assertEquals(text(R.string.stralm_CameraOffLine), toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        EsnCheckBox pir = (EsnCheckBox) row("NOSUCH001").findViewById(R.id.chkPir);
        // The PIR box of an offline device cannot be checked.
        pir.performClick();
        assertFalse(pir.isChecked());
    }

    @Test
    public void advancedRunsTheConfigFunctions() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        menu("CAM000001", 3);
        CamConfigFunActivity fun = AppHarness.open(app.list, CamConfigFunActivity.class).get();
        for (int i = 1; i <= 3; ++i) {
            // The reset ensures a toast left from the previous item cannot satisfy this check.
            ShadowToast.reset();
            fun.listView.performItemClick(null, i, i);
            assertEquals(text(R.string.str_OpDone), toast());
        }
        AppHarness.idle(100);
        // After item 3 the device drops offline, then returns within a second.
        assertFalse(app.device("CAM000001").isDeviceOnline());
        AppHarness.idle(1000);
        P2PCamDevice dev = app.device("CAM000001");
        assertTrue(dev.isDeviceOnline());
        dev.readRecFiles();
        // After these functions the device reports no recorded files.
        assertEquals(0, dev.recFileItems.size());
    }

    @Test
    public void configFunctionsFailWhileTheDeviceRestarts() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        menu("CAM000001", 3);
        CamConfigFunActivity fun = AppHarness.open(app.list, CamConfigFunActivity.class).get();
        // Item 3 is run first, then item 1 and a password change are tried within 100 ms, while
        // the device is offline.
        fun.listView.performItemClick(null, 3, 3);
        AppHarness.idle(100);
        fun.listView.performItemClick(null, 1, 1);
        assertEquals(text(R.string.str_OpFailed), toast());
        fun.listView.performItemClick(null, 0, 0);
        CAmCfgSetAccPwdActivity set = AppHarness.open(fun, CAmCfgSetAccPwdActivity.class).get();
        fill(set.pwdEdit, "4321", "4321");
        // A failed password change keeps the old password on the camera.
        assertEquals(text(R.string.str_PwdChangeFailed), toast());
        assertEquals("1234", app.device("CAM000001").getCam().getPwd());
    }

    @Test
    public void advancedRefusedOfflineAndNotOfferedForOldProtocol() {
        AppHarness.saveCam("Door", "CAM000001", "bad", 0);
        AppHarness.saveCam("Porch", "CAM000002", "8888", 0);
        app.start();
        menu("CAM000001", 3);
        // CAM000001 stays offline with the password "bad", so the advanced entry only shows the
        // offline toast and opens nothing.
        assertEquals(text(R.string.stralm_CameraOffLine), toast());
        assertNull(shadowOf(app.list).getNextStartedActivity());
        row("CAM000002").findViewById(R.id.btnMenu).performClick();
        // CAM000002's menu has three entries, so advanced, the fourth, is not offered for it.
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void logoAndTitleTapsToggleUsersAndDecoder() throws InterruptedException {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        View logo = app.list.findViewById(R.id.imgLogo);
        View title = app.list.findViewById(R.id.lbTitle);
        // Three logo taps add the user count to the status. Three more remove it.
        for (int i = 0; i < 3; ++i)
            logo.performClick();
        assertEquals("Online,1 Users(P2P)", status("CAM000001"));
        for (int i = 0; i < 3; ++i)
            logo.performClick();
        assertEquals("Online", app.device("CAM000001").getDisplayStatus());

        for (int i = 0; i < 3; ++i)
            title.performClick();
        assertEquals(text(R.string.str_H264DecoderUserSoftware), toast());
        assertEquals("S", AppDatabase.getInstance().getSysCfg("h264dec_type").m_strValue);
        // One tap, a 3.1 s pause, then two taps leave the setting as it was, because the pause
        // restarts the count. The tap after that makes three in a row and switches to the hardware
        // decoder, "H".
        title.performClick();
        Thread.sleep(3100); // the title reads the wall clock
        title.performClick();
        title.performClick();
        assertEquals("S", AppDatabase.getInstance().getSysCfg("h264dec_type").m_strValue);
        title.performClick();
        assertEquals(text(R.string.str_H264DecoderUserHardware), toast());
        assertEquals("H", AppDatabase.getInstance().getSysCfg("h264dec_type").m_strValue);
    }
}
