/*
 * Stand-in for the Mega Drive emulator core's native video view (it can't be had here): the SNES
 * view stand-in, which owns the on-screen pad.
 */
package com.mdemu;

import android.content.Context;
import android.util.AttributeSet;

import com.androidemu.snes.SnesEmulatorView;

public class MdEmulatorView extends SnesEmulatorView {
	public MdEmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
