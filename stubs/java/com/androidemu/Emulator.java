/*
 * Stand-in for the native NES/GBA emulator core (it can't be had here); the SNES and Mega Drive
 * stand-ins build on it. It keeps and prints what the engine sets, loads a ROM only when the file
 * exists, has the console's video size, and writes and reads real state files.
 */
package com.androidemu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import info.selnorex.input.OnTrackballListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Emulator implements OnTrackballListener {
	private final String mType;
	private final Map<String, Object> mOptions = new HashMap<String, Object>();
	private String mRom;
	private int mKeyStates;
	private boolean mRunning;
	private SurfaceHolder mSurface;

	protected Emulator(String type) {
		mType = type;
	}

	/** type: "nes" or "gba". */
	public static Emulator createInstance(Context ctx, String type) {
		return new Emulator(type);
	}

	private void print(String text) {
		System.out.println("[" + mType + "] " + text);
	}

	public int getVideoWidth() {
		return mType.equals("gba") ? 240 : mType.equals("gens") ? 320 : 256;
	}

	public int getVideoHeight() {
		return mType.equals("gba") ? 160 : mType.startsWith("snes") || mType.equals("gens") ? 224 : 240;
	}

	public void setSurface(SurfaceHolder holder) {
		mSurface = holder;
	}

	public void setSurfaceRegion(int x, int y, int width, int height) {
		print("video at " + x + "," + y + " " + width + "x" + height);
	}

	public void setOption(String name, Object value) {
		mOptions.put(name, value);
		print(name + "=" + value);
	}

	public boolean loadROM(String path) {
		if (!new File(path).isFile()) {
			print("no ROM " + path);
			return false;
		}
		mRom = path;
		print("ROM loaded " + path);
		return true;
	}

	public void unloadROM() {
		print("ROM unloaded " + mRom);
		mRom = null;
		mRunning = false;
	}

	public void setKeyStates(int keyStates) {
		mKeyStates = keyStates;
		print("keys " + keyStates);
	}

	public void pause() {
		mRunning = false;
		print("paused");
	}

	public void resume() {
		mRunning = mRom != null;
		print(mRunning ? "running " + mRom : "no ROM to run");
	}

	public void saveState(String path) {
		try {
			Files.write(new File(path).toPath(), ("rom=" + mRom + "\nkeys=" + mKeyStates + "\n").getBytes(StandardCharsets.UTF_8));
			print("state saved " + path);
		} catch (Exception e) {
			print("state not saved " + path + ": " + e);
		}
	}

	public void loadState(String path) {
		try {
			String state = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			print("state loaded " + path + ": " + state.trim().replace('\n', ' '));
		} catch (Exception e) {
			print("state not loaded " + path + ": " + e);
		}
	}

	/** Fills the RGB 565 buffer with grey, leaving its position alone. */
	public void getScreenshot(ByteBuffer buffer) {
		for (int i = 0; i + 1 < buffer.capacity(); i += 2) {
			buffer.put(i, (byte) 0x10);
			buffer.put(i + 1, (byte) 0x84);
		}
	}

	public boolean onTrackball(MotionEvent event, int sensitivity) {
		print("trackball " + event.getX() + "," + event.getY() + " sensitivity " + sensitivity);
		return true;
	}
}
