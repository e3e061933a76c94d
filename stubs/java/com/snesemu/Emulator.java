/*
 * Stand-in for the native SNES emulator core (it can't be had here): the NES/GBA stand-in with the
 * SNES video size.
 */
package com.snesemu;

import android.content.Context;

public class Emulator extends com.androidemu.Emulator {
	private Emulator(String type) {
		super(type);
	}

	/** type: "snes_comp" (the C core) or "snes" (the old core). */
	public static Emulator createInstance(Context ctx, String type) {
		return new Emulator(type);
	}
}
