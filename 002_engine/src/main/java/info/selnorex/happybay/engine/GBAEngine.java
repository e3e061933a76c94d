/*
 * Runs a GBA game: loadGame creates the emulator core, stacks its surface and a touch pad overlay
 * in one FrameLayout, loads the ROM from the game's folder and returns the frame, or null when the
 * ROM does not load. Physical keys reach the core through mKeyboard and onGameKeyChanged, touch
 * keys go from the pad listener straight to setKeyStates, and the surface callbacks hand the core
 * its surface and centred region. loadGame must come first, since the views and the core are made
 * there.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidemu.EmuMedia;
import com.androidemu.Emulator;
import com.androidemu.NesEmuView;

import info.selnorex.input.Keyboard;
import info.selnorex.input.NesInputView;
import info.selnorex.input.VControlConfig;
import info.selnorex.input.VirtualKeypad;

import java.nio.ByteBuffer;

/**
 * Game engine that hosts the GBA emulator, built like the NES engine: the emulator surface with
 * the touch input overlay on top.
 */
public class GBAEngine extends GameEngine {
	private Context mCtx;

	private NesEmuView mEmuView;
	private Emulator mEmulator;
	private NesInputView mInputView;

	public GBAEngine(Context ctx) {
		mCtx = ctx;
	}

	@Override
	public View loadGame() {
		EmuMedia.setContext(mCtx);
		mEmulator = Emulator.createInstance(mCtx, "gba");
		// The keyboard is made once and kept across reloads, so key codes set by
		// loadKeyboardSettings stay.
		if (mKeyboard == null)
			mKeyboard = new Keyboard(this);

		FrameLayout frame = new FrameLayout(mCtx);
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		mEmuView = new NesEmuView(mCtx, null);
		mEmuView.setOnKeyListener(mKeyboard);
		mEmuView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(mEmuView);

		mEmuView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (mEmulator != null) {
					int videoWidth = mEmulator.getVideoWidth();
					int videoHeight = mEmulator.getVideoHeight();
					mEmuView.updateSurfaceSize();
					// Centres the video in the surface: an 800x480 surface with 256x224 video
					// gives a region at (272, 128).
					mEmulator.setSurfaceRegion((width - videoWidth) / 2,
							(height - videoHeight) / 2, videoWidth, videoHeight);
				}
			}

			public void surfaceCreated(SurfaceHolder holder) {
				if (mEmulator != null)
					mEmulator.setSurface(holder);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mEmulator != null)
					mEmulator.setSurface(null);
			}
		});
		// Focus lets the surface receive key events, which mKeyboard turns into pad bits.
		mEmuView.requestFocus();

		mInputView = new NesInputView(mCtx, null);
		mInputView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mInputView.getVKeypad().setKeyListener(new VirtualKeypad.KeyListener() {
			public void onScaleTriggered() {
				mEmuView.scale();
			}

			public void onSaveTriggered() {
				if (mSaveLoadListener != null)
					mSaveLoadListener.onSave();
			}

			public void onLoadTriggered() {
				if (mSaveLoadListener != null)
					mSaveLoadListener.onLoad();
			}

			public void onMuteTriggered() {
				GameEngineConfig.mHasSound = !GameEngineConfig.mHasSound;
			}

			// Touch keys go straight to the core, without the opposite-direction cancel of
			// onGameKeyChanged.
			public void onKeyTriggered(int keyStates) {
				mEmulator.setKeyStates(keyStates);
			}
		});
		// Added after the surface, the pad is drawn on top of it and gets touches first.
		frame.addView(mInputView);

		mEmulator.setOption("soundEnabled", true);
		// The ROM is the game folder plus romName and .gba, e.g. apkId abc and romName game give
		// /sdcard/.zzcs/abc/game.gba; on failure the frame is dropped and null returned.
		if (!mEmulator.loadROM(GameEngineConfig.getDefaultZZCSDir(GameEngineConfig.mApkId)
				+ GameEngineConfig.mRomName + ".gba"))
			return null;
		// The view is sized only after the ROM loads, once the core reports its video size; key
		// states are cleared before the core runs.
		mEmuView.setActualSize(mEmulator.getVideoWidth(), mEmulator.getVideoHeight());
		mEmulator.setKeyStates(0);
		mEmulator.resume();
		return frame;
	}

	@Override
	public void resume() {
		if (mInputView != null)
			mInputView.onResume();
		if (mEmulator != null) {
			mEmulator.setKeyStates(0);
			mEmulator.resume();
		}
	}

	@Override
	public void pause() {
		if (mEmulator != null)
			mEmulator.pause();
		if (mInputView != null)
			mInputView.onPause();
	}

	@Override
	public void reset() {
		if (mEmulator != null) {
			mEmulator.setKeyStates(0);
			mEmulator.resume();
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public void destroy() {
		if (mEmulator != null)
			mEmulator.unloadROM();
	}

	@Override
	public void loadState(String filePath) {
		if (mEmulator != null)
			mEmulator.loadState(filePath);
	}

	@Override
	public void saveState(String filePath) {
		if (mEmulator != null)
			mEmulator.saveState(filePath);
	}

	@Override
	public Bitmap getScreenShot() {
		int width = mEmulator.getVideoWidth();
		int height = mEmulator.getVideoHeight();
		// RGB_565 takes 2 bytes a pixel, so a 256x224 frame needs 114688 bytes.
		ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 2);
		mEmulator.getScreenshot(frame);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(frame);
		return bitmap;
	}

	@Override
	public int getGameLeftRight() {
		return 48; // right 16 + left 32
	}

	@Override
	public int getGameUpDown() {
		return 192; // up 64 + down 128
	}

	@Override
	public int[] getGameKeys() {
		// Same slots as the other engines (see Keyboard); slots 19 and 20 stay 0.
		int[] ids = { 3, 4, 1, 2, 5, 6, 7, 8, 16, 17, 11, 11, 12, 12, 15, 13, 14, 9, 10 };
		// Slot i gets the engine key of ids[i]: slot 0 (up) takes id 3, both A slots share id 11
		// and both B slots id 12, so either key of a pair sets the same bit.
		int[] gameKeys = new int[21];
		for (int i = 0; i < ids.length; i++)
			gameKeys[i] = VControlConfig.getEngineKey(ids[i]);
		return gameKeys;
	}

	@Override
	public void updateOnTrackballListener(boolean hasListener) {
		// Passing null removes the trackball listener.
		mEmuView.setOnTrackballListener(hasListener ? mEmulator : null);
	}

	@Override
	public void setTrackballSensitivity(int value) {
		mEmuView.setTrackballSensitivity(value);
	}

	/** Opposite directions held together cancel each other. */
	@Override
	public void onGameKeyChanged(int buttons) {
		int leftRight = getGameLeftRight();
		int upDown = getGameUpDown();
		// E.g. buttons 112 (16+32+64) holds left and right, which both clear, leaving 64 (up).
		if ((buttons & leftRight) == leftRight)
			buttons &= ~leftRight;
		if ((buttons & upDown) == upDown)
			buttons &= ~upDown;
		mEmulator.setKeyStates(buttons);
	}

	@Override
	public SurfaceView getGameView() {
		return mEmuView;
	}
}
