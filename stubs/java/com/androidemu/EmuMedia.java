/*
 * Stand-in for the sound and video glue of the native NES/GBA emulator core (it can't be had
 * here): it only keeps the context.
 */
package com.androidemu;

import android.content.Context;

public class EmuMedia {
	private static Context sContext;

	public static void setContext(Context ctx) {
		sContext = ctx;
	}
}
