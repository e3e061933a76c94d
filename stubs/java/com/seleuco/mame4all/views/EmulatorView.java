/*
 * Stand-in for the MAME emulator's native video view (it can't be had here): a focusable surface
 * that keeps its scale type and hands trackball motion to its listener.
 */
package com.seleuco.mame4all.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import info.selnorex.input.OnTrackballListener;

public class EmulatorView extends SurfaceView {
	private int mScaleType;
	private OnTrackballListener mTrackballListener;
	private int mTrackballSensitivity;

	public EmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setScaleType(int scaleType) {
		mScaleType = scaleType;
	}

	public void changeScaleType() {
		mScaleType = (mScaleType + 1) % 3;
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
