package info.selnorex.happybay.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;

import info.selnorex.input.Keyboard;

/**
 * An emulator engine: builds the game view, drives its emulator core, and turns keys into the
 * console's pad bits through mKeyboard.
 */
public abstract class GameEngine {
	protected Keyboard mKeyboard;
	protected SaveLoadListener mSaveLoadListener;

	public void setSaveLoadListener(SaveLoadListener saveLoadListener) {
		mSaveLoadListener = saveLoadListener;
	}

	/**
	 * Applies the user's settings: "key_<slot>" (a key code for that slot of getGameKeys),
	 * "trackball" (on by default) and "trackball_sensitivity" (3 by default). Slots with no saved
	 * key keep their default keys.
	 */
	public void loadKeyboardSettings(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int slots = getGameKeys().length;
		for (int i = 0; i < slots; i++) {
			if (settings.contains("key_" + i))
				mKeyboard.setKeyCode(i, settings.getInt("key_" + i, 0));
		}
		updateOnTrackballListener(settings.getBoolean("trackball", true));
		setTrackballSensitivity(settings.getInt("trackball_sensitivity", 3));
	}

	public abstract View loadGame();

	public abstract void destroy();

	public abstract void pause();

	public abstract void resume();

	public abstract void reset();

	public abstract void stop();

	public abstract void loadState(String filePath);

	public abstract void saveState(String filePath);

	public abstract Bitmap getScreenShot();

	public abstract SurfaceView getGameView();

	/** The pad bits of each key slot; see Keyboard for the slots. */
	public abstract int[] getGameKeys();

	public abstract int getGameLeftRight();

	public abstract int getGameUpDown();

	public abstract void onGameKeyChanged(int keyStates);

	public abstract void updateOnTrackballListener(boolean enable);

	public abstract void setTrackballSensitivity(int value);
}
