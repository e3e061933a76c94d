/*
 * Stand-in for the Mega Drive emulator core's native video view (it can't be had here): a focusable
 * surface that owns the on-screen pad, draws it and hands it the touches, keeps its video size and
 * scaling mode, and hands trackball motion to its listener.
 */
package com.mdemu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import info.selnorex.input.OnTrackballListener;
import info.selnorex.input.VirtualKeypad;

public class MdEmulatorView extends SurfaceView {
	private VirtualKeypad mVKeypad = new VirtualKeypad();
	private int mActualWidth;
	private int mActualHeight;
	private int mScalingMode;
	private OnTrackballListener mTrackballListener;
	private int mTrackballSensitivity;

	public MdEmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setWillNotDraw(false);
	}

	public VirtualKeypad getVKeypad() {
		return mVKeypad;
	}

	public void setActualSize(int width, int height) {
		mActualWidth = width;
		mActualHeight = height;
	}

	public int getScalingMode() {
		return mScalingMode;
	}

	public void setScalingMode(int mode) {
		mScalingMode = mode;
	}

	public void onPause() {
		mVKeypad.reset();
	}

	public void onResume() {
		mVKeypad.reset();
	}

	/** The native view frees its drawing buffer here; the stand-in lets go of the pad. */
	public void destroy() {
		mVKeypad.reset();
	}

	public void setOnTrackballListener(OnTrackballListener listener) {
		mTrackballListener = listener;
	}

	public void setTrackballSensitivity(int sensitivity) {
		mTrackballSensitivity = sensitivity;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (mTrackballListener != null)
			return mTrackballListener.onTrackball(event, mTrackballSensitivity);
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mVKeypad.onTouch(event);
		invalidate();
		return handled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mVKeypad.draw(canvas);
	}
}
