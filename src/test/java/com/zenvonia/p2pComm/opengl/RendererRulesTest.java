/*
 * Checks GLFrameRenderer and GLESMyCamView without a GL context. Sizes, uploads and zoom are
 * driven either directly on the renderer or through touch events on the view. Results come from
 * the renderer's getters or, by reflection, from its private glProgram and yBuffer fields. touch
 * builds a MotionEvent for any number of pointers, and pinchOut strings such events into a
 * complete two-finger gesture.
 */
package com.zenvonia.p2pComm.opengl;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the GL renderer and the view (the view starts at 600x800, no EGL runs). */
@RunWith(RobolectricTestRunner.class)
public class RendererRulesTest {
    GLESMyCamView view;
    GLFrameRenderer renderer;

    @Before
    public void setUp() {
        view = new GLESMyCamView(RuntimeEnvironment.getApplication());
        view.setTouchEnabled(true);
        renderer = view.renderer;
    }

    /**
     * getDeclaredField looks only at obj's own class, so a field declared in a superclass is not
     * found.
     */
    static Object field(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    VideoTextureRenderer program() throws Exception {
        return (VideoTextureRenderer) field(renderer, "glProgram");
    }

    /**
     * Pointers get ids 0 to n-1 in the order of the coordinate pairs. Down time and event time are
     * both now, and the event is recycled once the view has handled it.
     */
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** Two fingers 100 px apart, spread by 20 px per step, then lifted. */
    void pinchOut(int steps) {
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        // The pointer index is shifted into the action so that the second finger, index 1, is the
        // one going down; the lift below does the same.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        for (int i = 1; i <= steps; ++i)
            touch(MotionEvent.ACTION_MOVE, 100, 300, 200 + 20 * i, 300);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200 + 20 * steps, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
    }

    @Test
    public void letterboxKeepsTheVideoAspectInThePortraitView() throws Exception {
        // For the 600x800 view, 320x240 fitted to the width is 450 tall, and 450/800 = 0.5625.
        // 160x480 fitted to the height is 266.7 wide, and 266.7/600 = 0.4444.
        renderer.updateSize(320, 240);
        float[] wide = program().getVertices();
        assertEquals(1f, wide[2], 1e-4);
        assertEquals(0.5625f, wide[5], 1e-4);

        renderer.updateSize(160, 480);
        float[] tall = program().getVertices();
        assertEquals(0.4444f, tall[2], 1e-4);
        assertEquals(1f, tall[5], 1e-4);
    }

    @Test
    public void yuvFramesOfAnotherSizeAreDroppedEvenAfterAnImage() throws Exception {
        renderer.uploadImage(new byte[64]);
        assertEquals(VideoTextureRenderer.DisplayMode.IMAGEMODE, program().getDisplayMode());
        renderer.updateSize(320, 240);
        assertFalse(renderer.isFrameReady());

        // Planes for 640x480 do not match the 320x240 size, so the frame is dropped; the U and V
        // planes are each a quarter of Y.
        renderer.uploadYuv(new byte[640 * 480], new byte[640 * 120], new byte[640 * 120]);
        assertFalse(renderer.isFrameReady());

        byte[] y = new byte[320 * 240];
        y[5] = 9;
        renderer.uploadYuv(y, new byte[320 * 60], new byte[320 * 60]);
        assertTrue(renderer.isFrameReady());
        assertEquals(VideoTextureRenderer.DisplayMode.YUVMODE, program().getDisplayMode());
        // Byte 5 of yBuffer carries the 9 set in y, which shows the planes were copied in.
        assertEquals(9, ((ByteBuffer) field(renderer, "yBuffer")).get(5));
    }

    @Test
    public void pinchZoomsInStepsAndStopsAtTheLimits() {
        pinchOut(1);
        // One 20 px step gives 1.15 and two give 1.3, so zoom grows by 0.15 per step rather than
        // by a factor (1.15 squared would be 1.3225). The zoom stops at 5 going in and at 0.5
        // going out.
        assertEquals(1.15f, renderer.getZoom(), 1e-4);
        pinchOut(40);
        assertEquals(5f, renderer.getZoom(), 1e-4);
        assertEquals(0.5f, renderer.zoomBy(-10f), 1e-4);
    }

    @Test
    public void doubleTapWhileZoomedGoesBackToFullScale() {
        pinchOut(2);
        assertEquals(1.3f, renderer.getZoom(), 1e-4);
        // Two quick taps a few pixels apart count as a double tap and reset the zoom to 1.
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        touch(MotionEvent.ACTION_DOWN, 152, 151);
        touch(MotionEvent.ACTION_UP, 152, 151);
        assertEquals(1f, renderer.getZoom(), 1e-4);
    }
}
