/*
 * Stand-in for the native MAME emulator core (its library can't be had here). It keeps and prints
 * what the engine sets, and "emulates" a game only when its ROM zip exists in the ROM folder.
 */
package com.seleuco.mame4all;

import android.content.Context;

import info.selnorex.happybay.engine.MameEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so emulate must be called before emulateAsRunning: it stores the ROM
 * folder, which is joined to the game name and ".zip" with no separator added, and both
 * isEmulating and isInMAME report only whether that file existed.
 */
public class Emulator {
	public static String mPlayGameName;

	private static Context sContext;
	private static MameEngine sEngine;
	private static String sRomDir;
	private static boolean sEmulating;
	private static boolean sPaused;
	private static long sPadData;
	private static Map<String, Object> sValues = new HashMap<String, Object>();

	private static void print(String text) {
		System.out.println("[mame] " + text);
	}

	private static void set(String name, Object value) {
		sValues.put(name, value);
		print(name + "=" + value);
	}

	public static void setContext(Context ctx) {
		sContext = ctx;
	}

	public static void setMameEngine(MameEngine engine) {
		sEngine = engine;
	}

	public static void setValue(int key, int value) {
		set("value" + key, value);
	}

	public static void setDebug(boolean debug) {
		set("debug", debug);
	}

	public static void setThreadedSound(boolean threaded) {
		set("threadedSound", threaded);
	}

	public static void setFrameLimit(boolean limit) {
		set("frameLimit", limit);
	}

	public static void setFrameFiltering(boolean filtering) {
		set("frameFiltering", filtering);
	}

	public static void setVideoRenderMode(int mode) {
		set("videoRenderMode", mode);
	}

	public static void ensureScreenDrawed() {
		print("screen drawn");
	}

	public static void emulate(String libDir, String romDir) {
		sRomDir = romDir;
		emulateAsRunning(mPlayGameName);
	}

	public static void emulateAsRunning(String name) {
		String rom = sRomDir + name + ".zip";
		sEmulating = new File(rom).isFile();
		print(sEmulating ? "ROM loaded " + rom : "no ROM " + rom);
	}

	public static boolean isEmulating() {
		return sEmulating;
	}

	public static boolean isInMAME() {
		return sEmulating;
	}

	public static void setPadData(long padData) {
		sPadData = padData;
		print("keys " + padData);
	}

	public static void pause() {
		sPaused = true;
		print("paused");
	}

	public static void resume() {
		sPaused = false;
		print("resumed");
	}
}
