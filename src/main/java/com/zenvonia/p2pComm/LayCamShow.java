/*
 * A camera tile that shows either a saved still image or live video drawn by a GL view, and
 * forwards taps to a listener. setCamera binds a device by uid, stops any earlier playback and
 * redraws the tile. startPlayback requests live data and sets playing. From then on, handleFrame
 * or handleFrameWithPlanes, called with the device handle, cache the latest frame, resize and feed
 * the renderer, and post message 5 to reveal the GL view. stopPlayback clears playing,
 * disconnects, saves a snapshot to storage when it can and shows it again, then discards the
 * cached frame. The handler applies the view changes that the frame paths and the delayed snapshot
 * reload queue.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvonia.Lionel_WiFi_Camera.CamListActivity;
import com.zenvonia.Lionel_WiFi_Camera.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.ImagePathHelper;

import java.io.IOException;

/**
 * One camera tile: a still image (snapshotImage) and a GL surface (liveView), with exactly one of
 * them visible at a time, chosen by snapshotVisible.
 */
public class LayCamShow extends FrameLayout implements View.OnClickListener, GLESMyCamView.SwipeListener {
    public FrameLayout background;
    public ImageView snapshotImage, addButton, infoButton;
    public GLESMyCamView liveView;
    private ImagePathHelper mediaSaver;

    /**
     * Latest whole frame, kept for snapshots; hasCachedImage treats it as usable only above 32
     * bytes.
     */
    private byte[] frameData = null;
    /**
     * Last size passed to the renderer; starting at 0 makes the first real frame trigger
     * updateSize.
     */
    int videoHeight = 0;
    int videoWidth = 0;
    int frameType = 0;
    /**
     * Time of the last single tap in milliseconds; 0 after a double tap or after handleSingleClick
     * runs.
     */
    long lastClickTime = 0;
    boolean snapshotVisible = true;

    public OnLayCamListener listener = null;
    public P2PCamDevice camera = null;
    /**
     * Gates both frame paths: frames are ignored unless this is true.
     */
    public boolean playing = false;
    public int pendingCount = 0;

    public interface OnLayCamListener {
        boolean onAddClick( LayCamShow layCamShow );
        boolean onInfoClick( LayCamShow layCamShow );
        boolean onDoubleClick( LayCamShow layCamShow );
        boolean onSingleClick( LayCamShow layCamShow );
    }
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this view; the frame paths post here instead of changing visibility directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    handleFrameMessage(msg);
                    break;
                }
                case 4: {
                    handleSingleClick();
                    break;
                }
                case 5: {
                    // Sent by the frame paths on each frame while snapshotVisible is true;
                    // switches from the still image to the GL surface.
                    setSnapshotVisible(false);
                    break;
                }
                // Posted by saveSnapshot with the hardware decoder, so the snapshot is reloaded
                // 2500 ms after the renderer capture is requested.
                case 6: {
                    showLastFrame();
                    break;
                }
            }
        }
    };

    /**
     * Reloads the camera's snapshot, shows it as the still image and asks the camera list, if one
     * exists, to refresh; with no camera it just blanks the still image.
     */
    void showLastFrame(){
        if( camera == null ) {
            snapshotImage.setImageBitmap(null);
            setSnapshotVisible(true);
        }
        else{
            camera.loadSnapshotFromCam();
            snapshotImage.setImageBitmap(camera.getSnapshot());
            setSnapshotVisible(true);
            CamListActivity camListActivity = CamListActivity.getInstance();
            if( camListActivity != null )
                camListActivity.refreshList();
            setSnapshotVisible(true);
        }
    }

    /**
     * Needs lay_cam_show to contain the five views looked up below. Because camera is still null,
     * setCamera("") always passes its change check, so stopPlayback does nothing and updateView
     * draws the first state for whatever the holder returns for an empty uid.
     */
    public LayCamShow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate the layout into this view
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lay_cam_show, this);

        mediaSaver = new ImagePathHelper( getContext() );
        background = (FrameLayout) findViewById(R.id.layShowBG);
        snapshotImage = (ImageView) findViewById(R.id.imgLive);
        liveView = (GLESMyCamView) findViewById(R.id.surfaceLive);
        infoButton= (ImageView) findViewById(R.id.imgBtnInfor);
        addButton= (ImageView) findViewById(R.id.imgBtnAdd);
        addButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        snapshotImage.setOnClickListener(this);
        liveView.setOnClickListener(this);

        liveView.renderer.clearFrameReady();
        liveView.setTouchEnabled( false );
        liveView.swipeListener = this;
        setCamera( "" );
    }

    public void handleFrameMessage(Message msg) {
        // A message whose arg1 and arg2 are both zero leaves the cached frame as it was.
        if( playing && (msg.arg1 != 0 || msg.arg2 != 0)) {
            frameData = (byte[])msg.obj;
        }
    }

    void showToast( String msg ){
        Context context = getContext().getApplicationContext();
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public boolean onSwipe(int x0, int y0, int x1, int y1) {
        // A swipe on the GL view counts as a tap on it, so it feeds the same single and double tap
        // timing in onClick.
        onClick( liveView );
        return false;
    }

    /**
     * Returns true when the frame is for this tile's camera while playing, even if a 0 or 1 byte
     * frame is dropped; false tells the caller the frame belongs to another tile or playback is
     * off.
     */
    public boolean handleFrame(int handle, int nRemoteIp, int index, int videoWidth, int videoHeight, int type, byte[] frameData, int packets) {
        boolean ret = false;
        if( playing && camera != null && camera.getHandle() == handle ){
            frameType = type;
            // Frames shorter than 2 bytes are neither cached nor uploaded.
            if( frameData.length > 1 ) {
                this.frameData = frameData;
                // The renderer is resized only when the dimensions change, so steady frames skip
                // updateSize.
                if( videoWidth != this.videoWidth || videoHeight != this.videoHeight) {
                    liveView.renderer.updateSize(videoWidth, videoHeight);
                    this.videoWidth = videoWidth;
                    this.videoHeight = videoHeight;
                }
                if( snapshotVisible ) {
                    // Several message 5 posts can queue up before the handler runs, since
                    // snapshotVisible stays true until then; the extras do nothing because
                    // setSnapshotVisible ignores calls that change nothing.
                    Message msg = Message.obtain();
                    msg.what = 5;
                    msg.arg1 = videoWidth;
                    msg.arg2 = videoHeight;
                    msg.obj = null;
                    handler.sendMessage(msg);
                }

                liveView.renderer.uploadImage(frameData);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Frames with no U plane, or with a U plane under 32 bytes where the first two frame bytes are
     * not both zero, take the plain handleFrame path.
     */
    public boolean handleFrameWithPlanes( int handle, int nRemoteIp, int index, int videoWidth, int videoHeight, int type, byte[] frameData, int packets, byte[] uPlane, byte[] vPlane ) throws IOException {
        boolean ret = false;
        // Example of the routing below: a 16-byte uPlane with frameData starting 0,0 takes the
        // plane branch, while the same uPlane with frameData starting 0,1 goes to handleFrame; a
        // uPlane of 32 bytes or more always takes the plane branch.
        if( playing && camera != null && camera.getHandle() == handle ) {
            // frameData[0] and [1] are read only when uPlane has 1 to 31 bytes; shorter frames
            // take the plain path, which drops them.
            if( uPlane == null || ( uPlane.length < 32 && ( frameData.length < 2 || !( frameData[ 0 ] == 0 && frameData[ 1 ] == 0 ) ) ) )
                ret = handleFrame( handle, nRemoteIp, index, videoWidth, videoHeight, type, frameData, packets );
            else {
                // Unlike handleFrame, this branch caches frameData only for type 1, so after plane
                // or decoder frames hasCachedImage still reflects the last type 1 frame, or none.
                frameType = type;
                if (frameData.length > 1) {
                    if( videoWidth != this.videoWidth || videoHeight != this.videoHeight) {
                        liveView.renderer.updateSize(videoWidth, videoHeight);
                        this.videoWidth = videoWidth;
                        this.videoHeight = videoHeight;
                    }
                    if( snapshotVisible ) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.arg1 = videoWidth;
                        msg.arg2 = videoHeight;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    // Type 1 is stored and rendered as a whole frame; other types go to planes
                    // when the U plane is present, and otherwise to the hardware decoder if that
                    // mode is on.
                    if( frameType != 1 ){
                        if( uPlane != null && uPlane.length > 0 )
                            liveView.renderer.uploadYuv( frameData, uPlane, vPlane );
                        else {
                            if( nvcP2PComm.isH264HWdecoder() )
                                liveView.renderer.decodeFrame(frameData, index, handle );
                        }
                    }else{
                        this.frameData = frameData;
                        liveView.renderer.uploadImage(frameData);
                    }
                }
                // True whenever the plane branch is taken, even if the frame is too short to
                // render or neither planes nor the hardware decoder apply.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * With a cached frame over 32 bytes, that frame is written as the image. Otherwise the
     * snapshot comes from the camera, or from the renderer when hardware decoding is on. Only when
     * addRecord is true is a media record added and a toast shown.
     */
    boolean saveSnapshot( String filename, boolean addRecord ){
        boolean ret = false;
        if( !hasCachedImage() ){
            if( camera != null ){
                // With the hardware decoder the renderer writes the capture itself and message 6
                // reloads it 2500 ms later; camera.saveSnapshot is still called, and its result
                // alone decides ret.
                if( nvcP2PComm.isH264HWdecoder() ) {
                    liveView.renderer.captureFrame(filename);
                    Message msg = Message.obtain();
                    msg.what = 6;
                    handler.sendMessageDelayed(msg, 2500);
                }
                ret = camera.saveSnapshot( filename );
                if( ret && addRecord ) {
                    BeanMediaRec mediaRec = new BeanMediaRec();
                    mediaRec.SetupNewImageSnapshotJPG(filename, camera.getCam());
                    AppDatabase.getInstance(getContext()).insertMediaRec(mediaRec);
                    showToast( getResources().getString(R.string.strinfo_SnapshotSave) );
                }
            }
        } else {
            byte[] snapShot = frameData;
            if(addRecord ){
                StringBuffer sb = new StringBuffer( 256 );
                sb.append(getResources().getString(R.string.strinfo_SnapshotSave));
                // The same buffer is passed to saveImageFile and shown as the toast afterwards, so
                // any text the helper adds to it appears in the toast.
                ret = mediaSaver.saveImageFile( filename, snapShot, snapShot.length, sb, true );
                if( ret ){
                    BeanMediaRec mediaRec = new BeanMediaRec();
                    mediaRec.SetupNewImageSnapshotJPG(filename, camera.getCam());
                    AppDatabase.getInstance(getContext()).insertMediaRec(mediaRec);
                    showToast(sb.toString());
                }
            } else
                ret = mediaSaver.saveImageFile(filename, snapShot, snapShot.length, null, true);
        }
        return ret;
    }

    /**
     * The 32-byte threshold treats tiny frames as no image, so a 20-byte frame sends saveSnapshot
     * to the camera path.
     */
    boolean hasCachedImage(){
        return frameData != null && frameData.length > 32;
    }

    /**
     * Returns true if live data is already flowing or was just requested. bUserOp decides whether
     * failures become toasts, except connect errors, which always show. A failed relay check or
     * media request closes the device.
     */
    public boolean startPlayback( boolean bUserOp ){
        boolean ret = false;
        if( camera != null ) {
            if (camera.isLiveActive() )
                ret = true;
            else{
                if( camera.isConnectError() ) {
                    String msg = camera.getDisplayStatus();
                    showToast( msg );
                } else if( camera.isDeviceOnline() ) {
                    if( camera.checkAndRequRelayConnect() < 1 &&  camera.checkAndRequRelayConnect() < 1 ) {
                        if( bUserOp )
                            showToast(getResources().getString(R.string.stralm_network_timeout));
                        camera.closeDevice();
                    } else {
                        liveView.renderer.clearFrameReady();
                        if( camera.requsetLiveData( true, false ) ) {
                            // playing must be set before handleFrame will accept frames from this
                            // camera.
                            playing = true;
                            addButton.setVisibility(View.GONE);
                            ret = true;
                        } else {
                            if( bUserOp )
                                showToast(getResources().getString(R.string.stralm_RequMediaErr));
                            camera.closeDevice();
                        }
                    }
                }else {
                    if( bUserOp ) {
                        String msg = camera.getDisplayStatus();
                        showToast( msg );
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Runs only when the camera is live or playing is set. playing is cleared first so the frame
     * paths stop caching, and the snapshot is saved from the frame still in frameData before it is
     * nulled.
     */
    public void stopPlayback(){
        if( camera != null  ) {
            if( camera.isLiveActive() || playing ) {
                playing = false;
                camera.disconnect();
                camera.stopRecording();
                if( mediaSaver.hasSdCard() && camera != null ){
                    String filename = mediaSaver.getSnapshotFileName( camera.getUid() );
                    if( saveSnapshot(filename, false) ) {
                        // With the hardware decoder and no cached frame, the saved image shows up
                        // through the delayed message 6 instead of being loaded here.
                        if( !nvcP2PComm.isH264HWdecoder() || hasCachedImage() ) {
                            camera.loadSnapshot(filename);
                            CamListActivity camListActivity = CamListActivity.getInstance();
                            if (camListActivity != null)
                                camListActivity.refreshList();
                            snapshotImage.setImageBitmap(camera.getSnapshot());
                            setSnapshotVisible(true);
                        }
                    }
                }
                // The cached frame belongs to this session and is not saved for the next one.
                frameData = null;
                liveView.renderer.clearFrameReady();
                liveView.renderer.resetDecoder();
                System.gc();
            }
        }
    }

    public void setHighlighted( boolean highlighted ){
        if( highlighted )
            background.setBackgroundResource( R.color.clr_4view_sel );
        else
            background.setBackgroundResource( R.color.clr_tabbg );
    }

    /**
     * The uid comparison ignores case, and binding the same camera again does nothing, so its
     * playback keeps running; ret is always true.
     */
    public boolean setCamera(String uid ){
        boolean ret = true;
        if( camera == null || !camera.getUid().equalsIgnoreCase( uid ) ) {
            stopPlayback();
            camera = AppContextHolder.getInstance().getCamera( uid );
            updateView();
        }
        return ret;
    }

    /**
     * With no camera the tile shows a blank still and the add button. With a camera, playing
     * follows the device's live state, and the still image is shown only when the device is not
     * live.
     */
    public void updateView(){
        snapshotImage.setBackgroundColor( Color.WHITE );
        if( camera == null ) {
            snapshotImage.setImageBitmap(null);
            snapshotImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            liveView.renderer.clearFrameReady();
            liveView.invalidate();
            addButton.setImageResource(R.drawable.btn_add_w);
            addButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
            // snapshotVisible is forced to false first so the next setSnapshotVisible(true) passes
            // its change check and actually updates visibility.
            snapshotVisible = false;
            setSnapshotVisible( true );
        } else {
            // Taking playing from the device lets a tile bound to a camera that is already live
            // keep accepting frames.
            playing = camera.isLiveActive();
            snapshotImage.setImageBitmap(camera.getSnapshot());
            if( !playing ){
                snapshotVisible = false;
                setSnapshotVisible( true );
            }
            addButton.setImageResource(R.drawable.btn_play_w);
            if( !playing )
                addButton.setVisibility(View.VISIBLE);
            else
                addButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After any change exactly one of the two views is visible.
     */
    void setSnapshotVisible( boolean snapshotVisible ){
        if( this.snapshotVisible != snapshotVisible ){
            this.snapshotVisible = snapshotVisible;
            snapshotImage.setVisibility( this.snapshotVisible ? View.VISIBLE : View.GONE );
            liveView.setVisibility( !this.snapshotVisible ? View.VISIBLE : View.GONE );
        }
    }

    public void hideInfoButton(){
        infoButton.setVisibility(View.GONE);
    }

    /**
     * Fires the single-click callback only if a tap is still pending, and clears it so a later
     * call does nothing.
     */
    public void handleSingleClick(){
        if( lastClickTime != 0 ){
            lastClickTime = 0;
            listener.onSingleClick(this);
        }
    }

    @Override
    public void onClick(View view){
        if( listener != null ) {
            if (view == addButton)
                listener.onAddClick( this );
            else
            if (view == infoButton)
                listener.onInfoClick( this );
            else
            if (view == snapshotImage || view == liveView) {
                long now = System.currentTimeMillis();
                if ((now - lastClickTime) < 200) {
                    lastClickTime = 0;
                    listener.onDoubleClick( this );
                } else {
                    lastClickTime = now;
                    listener.onSingleClick( this );
                }
            }
        }
    }
}
