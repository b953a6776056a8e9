/*
 * Robolectric tests of live video in LayCamShow tiles, both on the single-camera screen opened
 * from the list and on the four-window screen. Frames and pictures are checked inside
 * GLFrameRenderer through reflection on its private fields, while the tests drive the screens
 * through the add and info buttons and their dialogs. The tests also check the snapshot written
 * when a screen is left, that camera choices on the four-window screen are kept when it is
 * reopened, the toast shown for an offline camera, and tile selection and double-click stopping.
 * AppContextHolder.liveViews is shared state: tiles are in it while a screen is open and must be
 * gone after leaving.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.opengl.GLFrameRenderer;
import com.zenvonia.p2pComm.opengl.VideoTextureRenderer;
import com.zenvonia.p2pComm.tools.ImagePathHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    /** The renderer holds a w x h frame of the stand-in's pattern (Y rises by 1 per pixel). */
    static void assertShowsFrame(LayCamShow show, int w, int h) throws Exception {
        GLFrameRenderer renderer = show.liveView.renderer;
        // yBuffer is private, so it is read by reflection.
        ByteBuffer y = (ByteBuffer) field(renderer, "yBuffer");
        assertTrue(show.playing);
        assertTrue(renderer.isFrameReady());
        // One luma byte per pixel, so 320 x 240 needs 76800 bytes.
        assertEquals(w * h, y.capacity());
        // Masking with 0xFF keeps the step equal to 1 when a byte wraps from 255 to 0.
        assertEquals(1, (y.get(1) - y.get(0)) & 0xFF);
        assertEquals(View.VISIBLE, show.liveView.getVisibility());
    }

    static Object field(GLFrameRenderer renderer, String name) throws Exception {
        // getDeclaredField searches GLFrameRenderer only, so the field must be declared in that
        // class itself, not in a superclass.
        Field f = GLFrameRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(renderer);
    }

    /** The renderer shows the last JPEG picture that the tile received, as an image. */
    static void assertShowsPicture(LayCamShow show) throws Exception {
        GLFrameRenderer renderer = show.liveView.renderer;
        byte[] picture = (byte[]) field(renderer, "imageData");
        assertTrue(show.playing);
        assertTrue(renderer.isFrameReady());
        assertEquals(VideoTextureRenderer.DisplayMode.IMAGEMODE, ((VideoTextureRenderer) field(renderer, "glProgram")).getDisplayMode());
        // The first two bytes are joined big-endian and must equal 0xFFD8, the JPEG start-of-image
        // marker.
        assertEquals(0xFFD8, ((picture[0] & 0xFF) << 8) | (picture[1] & 0xFF));
    }

    ActivityController<CamShow4Activity> openWin4() {
        app.list.findViewById(R.id.btnWin4).performClick();
        // The button only asks for the screen; AppHarness.open starts it from the intent the list
        // queued.
        return AppHarness.open(app.list, CamShow4Activity.class);
    }

    static LayCamShow[] tiles(Activity win4) {
        int[] ids = {R.id.layWin1, R.id.layWin2, R.id.layWin3, R.id.layWin4};
        LayCamShow[] tiles = new LayCamShow[4];
        // Index 0 to 3 follows layWin1 to layWin4.
        for (int i = 0; i < 4; ++i)
            tiles[i] = (LayCamShow) win4.findViewById(ids[i]);
        return tiles;
    }

    static void pick(View button, int item) {
        button.performClick();
        // Relies on the click showing its dialog at once; otherwise the latest dialog would be an
        // older one.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dlg).clickOnItem(item);
    }

    static void leave(ActivityController<? extends Activity> screen) {
        // finish comes before the lifecycle calls, so the activity is closing when it pauses,
        // stops and is destroyed.
        screen.get().finish();
        screen.pause().stop().destroy();
        AppHarness.idle(100);
    }

    @Test
    public void cameraOpenedFromListShowsItsFramesAndLeavingSavesThumbnail() throws Exception {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        // A freshly built row view is passed, as a real click would pass its row.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ActivityController<CamLiveActivity> live = AppHarness.open(app.list, CamLiveActivity.class);
        LayCamShow show = (LayCamShow) live.get().findViewById(R.id.layLive);
        AppHarness.idle(500);

        assertShowsFrame(show, 320, 240);
        assertEquals(View.GONE, show.infoButton.getVisibility());
        assertTrue(AppContextHolder.getInstance().liveViews.contains(show));
        P2PCamDevice dev = app.device("CAM000001");
        // A frame with buffers far too small for 320 x 240 is fed in, and the renderer must still
        // hold the earlier full frame.
        AppContextHolder.getInstance().onVideoFrame(dev.getHandle(), 0, 320, 240, new byte[1], new byte[8], new byte[8]);
        assertShowsFrame(show, 320, 240);

        File snap = new File(new ImagePathHelper(app.list).getSnapshotFileName("CAM000001"));
        // The snapshot is deleted first, so its existence after leaving proves that leaving wrote
        // it again.
        assertTrue(snap.delete());
        Bitmap before = dev.getSnapshot();
        live.get().finish();
        live.pause();
        // The result reaches the list between pause and stop, the order in which a closing
        // screen's result is delivered.
        shadowOf(app.list).receiveResult(live.get().getIntent(), Activity.RESULT_CANCELED, null);
        live.stop().destroy();
        AppHarness.idle(100);

        assertTrue(snap.exists());
        // Leaving replaces the device's snapshot with a new Bitmap object.
        assertNotSame(before, dev.getSnapshot());
        assertFalse(dev.isLiveActive());
        assertFalse(AppContextHolder.getInstance().liveViews.contains(show));
        // A fresh row view must show that new bitmap.
        ImageView thumb = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgSnap);
        assertSame(dev.getSnapshot(), ((BitmapDrawable) thumb.getDrawable()).getBitmap());
    }

    @Test
    public void fourWindowsPlayTwoAssignedCamerasAndReopenWithThem() throws Exception {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        AppHarness.saveCam("Yard", "CAM000002", "8888", 0);
        app.start();
        ActivityController<CamShow4Activity> win4 = openWin4();
        LayCamShow[] tiles = tiles(win4.get());
        pick(tiles[0].addButton, 0);
        pick(tiles[1].addButton, 1);
        // After a camera is chosen, pressing the add button again starts the tile playing.
        tiles[0].addButton.performClick();
        tiles[1].addButton.performClick();
        AppHarness.idle(500);

        assertShowsFrame(tiles[0], 320, 240);
        // The second camera sends 640 x 480 frames.
        assertShowsFrame(tiles[1], 640, 480);
        // All four tiles are registered, not only the two playing.
        assertEquals(4, AppContextHolder.getInstance().liveViews.size());
        leave(win4);
        assertFalse(app.device("CAM000001").isLiveActive());
        assertTrue(AppContextHolder.getInstance().liveViews.isEmpty());

        tiles = tiles(openWin4().get());
        // The choices made before leaving come back when the screen is reopened.
        assertEquals("CAM000001", tiles[0].camera.getUid());
        assertEquals("CAM000002", tiles[1].camera.getUid());
        assertNull(tiles[2].camera);
        // Item 0 of the info dialog removes the camera from the tile and brings back its add
        // button.
        pick(tiles[1].infoButton, 0);
        assertNull(tiles[1].camera);
        assertEquals(View.VISIBLE, tiles[1].addButton.getVisibility());
    }

    @Test
    public void pictureCameraShowsItsJpegsAndItsTileThenFillsI420BuffersOfAnotherCamera() throws Exception {
        AppHarness.saveCam("Gate", "CAM000003", "3333", 0);
        AppHarness.saveCam("Yard", "CAM000002", "8888", 0);
        app.start();
        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        // Row 0 is expected to be the first saved camera, CAM000003.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ActivityController<CamLiveActivity> live = AppHarness.open(app.list, CamLiveActivity.class);
        AppHarness.idle(500);
        assertShowsPicture((LayCamShow) live.get().findViewById(R.id.layLive));
        leave(live);

        ActivityController<CamShow4Activity> win4 = openWin4();
        LayCamShow tile = tiles(win4.get())[0];
        pick(tile.addButton, 0);
        tile.addButton.performClick();
        AppHarness.idle(500);
        assertShowsPicture(tile);
        // Item 2 of the info dialog followed by the add button switches the tile to the 640 x 480
        // camera.
        pick(tile.infoButton, 2);
        tile.addButton.performClick();
        AppHarness.idle(500);
        assertShowsFrame(tile, 640, 480);

        leave(win4);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // Only the image size is decoded, with no bitmap built.
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new ImagePathHelper(app.list).getSnapshotFileName("CAM000002"), saved);
        // A width of 640 shows the snapshot written on leaving came from CAM000002's frames.
        assertEquals(640, saved.outWidth);
    }

    @Test
    public void offlineCameraInTileShowsItsStatusInsteadOfPlaying() {
        AppHarness.saveCam("Shed", "NOSUCH001", "1234", 0);
        app.start();
        LayCamShow tile = tiles(openWin4().get())[0];
        pick(tile.addButton, 0);
        tile.addButton.performClick();
        AppHarness.idle(500);

        assertFalse(tile.playing);
        // The toast is the device's own display status, not fixed text.
        assertEquals(app.device("NOSUCH001").getDisplayStatus(), ShadowToast.getTextOfLatestToast());
        // The tile keeps its snapshot view visible instead of live video.
        assertEquals(View.VISIBLE, tile.snapshotImage.getVisibility());
    }

    @Test
    public void tileClickHighlightsItAndDoubleClickStopsItsPlayback() throws Exception {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        ActivityController<CamShow4Activity> win4 = openWin4();
        LayCamShow[] tiles = tiles(win4.get());
        pick(tiles[0].addButton, 0);
        tiles[0].addButton.performClick();
        AppHarness.idle(300);

        // Clicking an empty tile's snapshot image selects that tile.
        tiles[1].snapshotImage.performClick();
        int sel = win4.get().getColor(R.color.clr_4view_sel);
        assertEquals(sel, ((ColorDrawable) tiles[1].background.getBackground()).getColor());
        // The selection colour appears only on the clicked tile.
        assertTrue(sel != ((ColorDrawable) tiles[0].background.getBackground()).getColor());

        tiles[0].liveView.performClick();
        // Two clicks in a row count as a double click, which stops playback and brings back the
        // add button.
        tiles[0].liveView.performClick();
        assertFalse(tiles[0].playing);
        assertFalse(app.device("CAM000001").isLiveActive());
        assertEquals(View.VISIBLE, tiles[0].addButton.getVisibility());
    }
}
