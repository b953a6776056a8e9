package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.AppContextHolder;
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
    AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    ListView rows() {
        return (ListView) app.list.findViewById(R.id.lstFun);
    }

    int pos(String uid) {
        for (int i = 0; i < rows().getCount(); ++i)
            if (((P2PCamDevice) rows().getItemAtPosition(i)).isSameUid(uid))
                return i;
        return -1;
    }

    /** The row of the device, laid out on a 480x800 screen. */
    View row(String uid) {
        View screen = app.list.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return rows().getChildAt(pos(uid));
    }

    void tap(String uid) {
        rows().performItemClick(row(uid), pos(uid), pos(uid));
    }

    /** Long-presses the row and picks the menu item. */
    void menu(String uid, int item) {
        rows().getOnItemLongClickListener().onItemLongClick(rows(), row(uid), pos(uid), pos(uid));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Types into the screen's EditTexts in order, then clicks the button below them. */
    static void fill(View first, String... texts) {
        ViewGroup form = (ViewGroup) first.getParent();
        for (int i = 0; i < texts.length; ++i)
            ((EditText) form.getChildAt(i)).setText(texts[i]);
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
    }

    static String toast() {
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
        assertTrue(select.isFinishing());
        CamDetailActivity detail = AppHarness.open(select, CamDetailActivity.class).get();
        fill(detail.nameEdit, name, uid, pwd);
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
        assertTrue(pir.isChecked());

        pir.performClick();
        assertFalse(door.isPIRAlarmEnabled());
        row("PL2000001").findViewById(R.id.btnAction).performClick();
        assertEquals(1, app.device("PL2000001").irLedConfig.IRLED_Opened);
        row("CAM000001").findViewById(R.id.btnMenu).performClick();
        assertEquals("Door", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void addTwoByHandOneWithWrongPassword() {
        app.start();
        app.list.findViewById(R.id.btnAdd).performClick();
        CamAddSelectAvtivity select = AppHarness.open(app.list, CamAddSelectAvtivity.class).get();
        select.searchButton.performClick();
        assertEquals(CamSehActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        CamDetailActivity detail = addByHand("Door", "CAM000001", "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        addByHand("Porch", "CAM000002", "0000");
        assertEquals(2, rows().getCount());
        assertEquals("Online", app.device("CAM000001").getDisplayStatus());
        assertEquals("Password error", app.device("CAM000002").getDisplayStatus());
        assertEquals(2, AppDatabase.getInstance().loadCams().size());
    }

    @Test
    public void addRefusesEmptyUid() {
        app.start();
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
        Intent request = shadowOf(app.list).peekNextStartedActivityForResult().intent;
        CamSehActivity seh = AppHarness.open(app.list, CamSehActivity.class).get();
        ListView found = seh.listView;
        assertEquals(3, found.getCount());
        assertEquals("LD2000001", found.getItemAtPosition(1));
        found.performItemClick(null, 1, 1);
        assertTrue(seh.isFinishing());
        shadowOf(app.list).receiveResult(request, shadowOf(seh).getResultCode(), null);
        AppHarness.idle(1000);

        P2PCamDevice led = app.device("LD2000001");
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
        fill(detail.nameEdit, "Front");
        P2PCamDevice dev = app.device("CAM000001");
        AppHarness.idle(100);
        assertFalse(dev.isDeviceOnline());
        AppHarness.idle(1000);

        assertTrue(dev.isDeviceOnline());
        assertEquals("Front", dev.getName());
        assertTrue(dev.getCam().isNeedUpdateCamName());
        assertEquals("Front", AppDatabase.getInstance().loadCams().get(0).getName());
        BeanCam result = (BeanCam) shadowOf(detail).getResultIntent().getSerializableExtra("cam");
        assertEquals("Front", result.getName());
    }
}
