/*
 * Stand-in for the SNES emulator core's native video view (it can't be had here): the NES view
 * stand-in that also owns the on-screen pad, draws it and hands it the touches, and keeps its
 * scaling mode.
 */
package com.androidemu.snes;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.androidemu.NesEmuView;

import info.selnorex.input.VirtualKeypad;

public class SnesEmulatorView extends NesEmuView {
	private VirtualKeypad mVKeypad = new VirtualKeypad();
	private int mScalingMode;

	public SnesEmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public VirtualKeypad getVKeypad() {
		return mVKeypad;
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
