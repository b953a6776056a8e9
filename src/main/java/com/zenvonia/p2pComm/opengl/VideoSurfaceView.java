/*
 * A GLSurfaceView that asks for an OpenGL ES 2.0 context with 8-bit RGBA and a 16-bit depth buffer
 * and installs a GLFrameRenderer, which draws only when it calls requestRender.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class VideoSurfaceView extends GLSurfaceView
{
    public GLFrameRenderer renderer = null;
    public AttributeSet attributeSet = null;

    public VideoSurfaceView(Context context) {
        super(context);
        this.initView();
    }
    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attributeSet = attrs;
        this.initView();
    }

    void initView()
    {
        // GLSurfaceView needs the client version and config chooser set before setRenderer.
        this.setEGLContextClientVersion(2);
        try {
            this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // 600x800 is only the starting view size; onSurfaceCreated replaces it with the real size.
        this.renderer = new GLFrameRenderer(this, 600, 800);
        this.setRenderer(this.renderer);
    }

   @Override
    protected void onAttachedToWindow ()
    {
        GLLog.info("GLES", "surface onAttachedToWindow()");
        super.onAttachedToWindow();
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        GLLog.info("GLES", "surface setRenderMode RENDERMODE_WHEN_DIRTY");
    }

    public void setBackGrdBitmap(Bitmap bmp) {

    }

    public void setBackGrdColor(int clr)
    {
        this.renderer.setBackgroundColor(clr);
    }
}
