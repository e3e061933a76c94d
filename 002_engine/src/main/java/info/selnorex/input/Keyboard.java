package info.selnorex.input;

import android.view.KeyEvent;
import android.view.View;

import info.selnorex.happybay.engine.GameEngine;

/**
 * Turns the keys on a game view into pad bits. Each slot of the engine's getGameKeys() has a key:
 * 0 up, 1 down, 2 left, 3 right, 4-7 the diagonals, 8 select, 9 start, 10 and 11 A, 12 and 13 B,
 * 14 C, 15 X, 16 Y, 17 L, 18 R, 19 and 20 the engine's own.
 */
public class Keyboard implements View.OnKeyListener {
	private GameEngine mEngine;
	private int[] mKeyCodes = { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, -1, -1, -1, -1,
			KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
			KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_B, -1,
			KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
			KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, -1, -1 };
	private int mKeyStates;

	public Keyboard(GameEngine engine) {
		mEngine = engine;
	}

	public void setKeyCode(int slot, int keyCode) {
		mKeyCodes[slot] = keyCode;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		int[] gameKeys = mEngine.getGameKeys();
		boolean mapped = false;
		for (int i = 0; i < gameKeys.length && i < mKeyCodes.length; i++) {
			if (mKeyCodes[i] != keyCode)
				continue;
			mapped = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				mKeyStates |= gameKeys[i];
			else if (event.getAction() == KeyEvent.ACTION_UP)
				mKeyStates &= ~gameKeys[i];
		}
		if (mapped)
			mEngine.onGameKeyChanged(mKeyStates);
		return mapped;
	}
}
