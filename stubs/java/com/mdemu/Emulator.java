/*
 * Stand-in for the native Mega Drive emulator core (it can't be had here): the NES/GBA stand-in
 * with the Mega Drive video size.
 */
package com.mdemu;

import android.content.Context;

public class Emulator extends com.androidemu.Emulator {
	private Emulator(String type) {
		super(type);
	}

	/** type: "gens". */
	public static Emulator createInstance(Context ctx, String type) {
		return new Emulator(type);
	}
}
