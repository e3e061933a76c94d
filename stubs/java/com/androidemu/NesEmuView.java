/*
 * Stand-in for the NES/GBA emulator core's native video view (it can't be had here): a focusable
 * surface that keeps its video size and scaling and hands trackball motion to its listener.
 */
package com.androidemu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import info.selnorex.input.OnTrackballListener;

public class NesEmuView extends SurfaceView {
	private int mActualWidth;
	private int mActualHeight;
	private boolean mScaled;
	private OnTrackballListener mTrackballListener;
	private int mTrackballSensitivity;

	public NesEmuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setActualSize(int width, int height) {
		mActualWidth = width;
		mActualHeight = height;
	}

	/** The native view sizes its drawing buffer to the surface here; the stand-in draws nothing. */
	public void updateSurfaceSize() {
	}

	public void scale() {
		mScaled = !mScaled;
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
}
