/*
 * Adds touch control to the video surface and drives the inherited renderer. A pinch zooms in
 * fixed steps. Once zoom passes 1, drags pan the picture and a double tap resets zoom. At zoom 1
 * or below, a single-finger drag is reported to swipeListener as a swipe. onTouchEvent sends each
 * action to a handler, and the handlers share the touch mode, the control flags and the stored
 * positions. If zoom falls below 1, a background task steps it back up while isAnimating blocks
 * further zoom-out.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GLESMyCamView extends VideoSurfaceView {

	private enum TouchMode {
	  NONE, DRAG, ZOOM;
	}
	
	/**
	 * Receives the down position and the up position of a single-finger gesture made while not
	 * zoomed in.
	 */
	public interface SwipeListener{
		public boolean onSwipe(int startX, int startY, int afterX, int afterY);
	}
	
	private boolean isFling = false; 
    private boolean touchEnabled = true;
	
	private TouchMode touchMode = TouchMode.NONE;
	/**
	 * Both flags are set together by stepZoom when zoom exceeds 1. They turn on drag panning and
	 * double-tap reset, and they suppress swipes.
	 */
	private boolean controlVertical = false;
	private boolean controlHorizontal = false;
	private ScaleAnimTask scaleAnimTask;
	private boolean shouldAnimate = false;

	private int lastX = 0;
	private int lastY = 0;
	private int lastRawX = 0;
	private int lastRawY = 0;
	private int downRawX = 0;
	private int downRawY = 0;

	public SwipeListener swipeListener = null;
	
	/**
	 * Volatile because the background animation task clears it while the touch handlers read it.
	 */
	private volatile boolean isAnimating = false;
	
	public GLESMyCamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	public GLESMyCamView(Context context)
	{
		super(context);
	}
	
	/**
	 * Runs the zoom-back task asynchronously and clears the request flag so it starts only once.
	 */
	public void startScaleAnimation() {
		scaleAnimTask = new ScaleAnimTask();
		scaleAnimTask.setBounds(getLeft(), getTop(), getRight(), getBottom());
		scaleAnimTask.execute();
		shouldAnimate = false;
	}

	long lastTapTime = 0;
	long 		 lastEventTime = 0;

	/**
	 * isFling marks a gesture begun while not zoomed in. When zoomed in, a second down within 400
	 * ms and 12 px of the previous down resets zoom to 1. It also clears the pan controls and sets
	 * isFling, so this release can count as a swipe.
	 */
	void handleDown(MotionEvent event) {
		touchMode = TouchMode.DRAG;

		lastRawX = (int)event.getRawX();
		lastRawY = (int)event.getRawY();
		downRawX = (int)event.getRawX();
		downRawY = (int)event.getRawY();
		this.isFling = (!controlHorizontal && !controlVertical);

		if (!this.isFling && event.getPointerCount() == 1) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastTapTime) < 400) {
				// double tap
				int tapX = (int) event.getX();
				int tapY = (int) event.getY();
				int tapDx = Math.abs(tapX - lastX);
				int tapDy = Math.abs(tapY - lastY);
				if (tapDx < 12 && tapDy < 12) {
					lastTapTime = 0;
					renderer.setZoom(1f);
					controlVertical = false;
					controlHorizontal = false;
					touchMode = TouchMode.NONE;
					shouldAnimate = false;

					this.isFling = true;
				}
			} else {
				lastTapTime = currentTime;
			}
		}
		else
		{
			lastTapTime = 0;
		}
		
		// Stored after the double-tap check, so the next down is compared with this one; these
		// also act as the swipe start point.
		lastX = (int) event.getX();
		lastY = (int) event.getY();
	}
	
	public void setTouchEnabled(boolean bEnable)
	{
		this.touchEnabled = bEnable;
	}

	void handlePointerDown(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			touchMode = TouchMode.ZOOM;
			pinchStartDistance = spacing(event);
		}
	}

	private void onPanned(int startX, int startY, int stopX, int stopY) {
	}
	
	/**
	 * While zoomed in, each move of more than 2 px moves the picture one fixed 0.015 step against
	 * the finger and re-anchors there. For example, a down at rawX 100 and a move to 104 give a
	 * delta of 4, so moveX(-0.015) runs and the anchor becomes 104.
	 */
	void handleMove(MotionEvent event) {
		boolean moved = false;
		if (!touchEnabled) return;
		
		if (touchMode == TouchMode.DRAG) {
			int deltaX = 0, deltaY = 0;

			lastRawX = (int)event.getRawX();
			lastRawY = (int)event.getRawY();
			
			deltaX = lastRawX - downRawX;
			deltaY = lastRawY - downRawY;

			if (controlHorizontal) {
				if (deltaX > 2) {
					renderer.moveX(-0.015f);
					downRawX = lastRawX;
					moved = true;
				} else if (deltaX < -2) {
					renderer.moveX(0.015f);
					downRawX = lastRawX;
					moved = true;
				}
			}

			if (controlVertical) {
				if (deltaY > 2) {
					renderer.moveY(-0.015f);
					downRawY = lastRawY;
					moved = true;
				} else if (deltaY < -2) {
					renderer.moveY(0.015f);
					downRawY = lastRawY;
					moved = true;
				}
			}
			
			if (controlHorizontal || controlVertical) {
				onPanned(deltaX, deltaY, deltaX, deltaY);
			}
			
			if (moved) {
				renderer.redrawView();
			}			
			
		} else if (touchMode == TouchMode.ZOOM) {
			// The zoom steps only when the distance changes by more than 5 px, or shrinks by more
			// than 0.5 px. The reference is then reset, so each step is measured from the last
			// one.
			pinchDistance = spacing(event);
			GLLog.debug("GLES", "Scale Move :"+pinchDistance
					                    +", Before :"+pinchStartDistance);
			float pinchDelta = pinchDistance - pinchStartDistance;
			if (Math.abs(pinchDelta) > 5f || pinchDistance + 0.5F < pinchStartDistance) {
				if (pinchDistance < pinchStartDistance)
					pinchDelta = Math.abs(pinchDelta) * -1f;
				stepZoom(pinchDelta);
				pinchStartDistance = pinchDistance;
			}
		}
	}

	/**
	 * Needs at least two pointers, because it reads indices 0 and 1.
	 */
	float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float pinchStartDistance, pinchDistance;

	public float getCurrScaleRate()
	{
		float zoom = 1.0f;
		if (renderer != null)
			zoom = renderer.getZoom();
		
		return zoom;
	}
	
	/**
	 * Returns true for every event so the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			handleDown(event);
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			handlePointerDown(event);
			break;
			
		case MotionEvent.ACTION_MOVE:
			handleMove(event);
			break;
		// When a finger lifts while zoom is under 1, or a pending zoom-back has been flagged, the
		// zoom-back animation starts.
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = TouchMode.NONE;
			if (renderer.getZoom() < 1 && !isAnimating) {
				shouldAnimate = true;
				isAnimating = true;
			}
			if (shouldAnimate)
				startScaleAnimation();
			break;
		case MotionEvent.ACTION_UP:
			GLLog.info("GLES", 
				"this.m_bfling " + this.isFling +
				",isControl_H:" +this.controlHorizontal +
				",isControl_V" + this.controlVertical +
				", Mode:" + this.touchMode +
				", PointerCount:" + event.getPointerCount() +
				", isAnimTuning :"+ this.isAnimating); 
			
			// A swipe is reported only for an unzoomed single-finger release with no pinch and no
			// animation running.
			if (this.isFling && 
				!this.controlHorizontal && 
				!this.controlVertical && 
				this.touchMode != TouchMode.ZOOM && 
				event.getPointerCount() == 1 &&			    
				!this.isAnimating) {
				if (swipeListener != null)
					swipeListener.onSwipe(lastX, lastY, (int)event.getX(), (int)event.getY());
			} else if (!this.isFling && event.getPointerCount() == 1) {
				lastTapTime = System.currentTimeMillis();
			}
			touchMode = TouchMode.NONE;
			break;
		}
		return true;
	}

	/**
	 * Each call changes zoom by a fixed 0.15 whatever the pinch size. Zooming out is ignored while
	 * animating. A rate below 0.6 flags the zoom-back, and the pan controls turn on only above 1.
	 */
	void stepZoom(float pinchDelta) {
		float dRate = 0.15f;
		if (pinchDelta < 0)
		{
			if (isAnimating) return;
			dRate = dRate * -1f;
		}
		float zoomRate = renderer.zoomBy(dRate);
		GLLog.debug("GLES", "stepZoom pinchDelta:"+pinchDelta+", NewRate :"+zoomRate);
		if (zoomRate < 0.6f && !isAnimating) {
			shouldAnimate = true;
			isAnimating = true;
		}
		if (zoomRate > 1.0f) {
			controlVertical = true;
			controlHorizontal = true;
		} else {
			controlVertical = false;
			controlHorizontal = false;
		}
	}

	class ScaleAnimTask extends AsyncTask<Void, Void, Void> {
		private int left, top, right, bottom;
		private float maxRate = 8f;

		public ScaleAnimTask() {
		}

		public void setBounds(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		@Override
		protected Void doInBackground(Void... args) {
			float rate, dRate;
			rate = renderer.zoomBy(0.1f);

			// zoom back in small steps until the view is at full scale again
			while (rate < 1.0f) {
				if (1-rate > 0.015f)
				{
					dRate = 0.015f;
				}
				else {
					dRate = 1-rate;
				}
				rate = renderer.zoomBy(dRate);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isAnimating = false;
			return null;
		}
	}
}
