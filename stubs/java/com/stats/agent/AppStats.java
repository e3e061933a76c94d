/*
 * Stand-in for the outside analytics agent (it can't be had here). It keeps and prints the events
 * it is given, and answers the online parameters from the system properties "appstats.<key>".
 */
package com.stats.agent;

import android.content.Context;

public class AppStats {
	public static void init(Context ctx) {
		System.out.println("[analytics] init " + ctx.getPackageName());
	}

	public static void onEvent(Context ctx, String id) {
		System.out.println("[analytics] event " + id);
	}

	public static void onEvent(Context ctx, String id, String label) {
		System.out.println("[analytics] event " + id + " " + label);
	}

	public static void onPause(Context ctx) {
		System.out.println("[analytics] pause " + ctx.getClass().getSimpleName());
	}

	public static void onResume(Context ctx) {
		System.out.println("[analytics] resume " + ctx.getClass().getSimpleName());
	}

	/** The online parameter named key, or "" when none is set. */
	public static String getConfigParam(Context ctx, String key) {
		return System.getProperty("appstats." + key, "");
	}
}
