/*
 * Hosts the NES emulator inside an Android view tree and routes input, lifecycle and save-state
 * calls to it. loadGame creates the emulator first. It then builds a frame with the emulator
 * surface view and a virtual keypad view stacked over it, and wires the keyboard, surface and
 * keypad callbacks. Last, it sets options, loads the ROM and resumes emulation. The surface
 * callbacks keep the emulator's drawing region centered whenever the surface changes size.
 * Lifecycle and state methods check the emulator for null, while getScreenShot, onGameKeyChanged
 * and the trackball methods use it or the view directly, so they need loadGame to have run first.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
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

public class NesEngine extends GameEngine {
	private Context mCtx;

	private NesEmuView mNesEmuView;
	private Emulator mNesEmulator;
	private NesInputView mNesInputView;
	private Rect surfaceRegion;

	public NesEngine(Context ctx) {
		mCtx = ctx;
		surfaceRegion = new Rect();
	}

	@Override
	public View loadGame() {
		EmuMedia.setContext(mCtx);
		// The emulator is created before any view or callback exists, so the surface and keypad
		// callbacks registered below find it non-null.
		mNesEmulator = Emulator.createInstance(mCtx, "nes");
		// The keyboard listener is made only when none exists, so a repeat call to loadGame reuses
		// the same one.
		if (mKeyboard == null)
			mKeyboard = new Keyboard(this);

		FrameLayout frame = new FrameLayout(mCtx);
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		mNesEmuView = new NesEmuView(mCtx, null);
		mNesEmuView.setOnKeyListener(mKeyboard);
		mNesEmuView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		frame.addView(mNesEmuView);

		mNesEmuView.getHolder().addCallback(new SurfaceHolder.Callback()

		{
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				if (mNesEmulator != null) {
					int videoWidth = mNesEmulator.getVideoWidth();
					int videoHeight = mNesEmulator.getVideoHeight();
					// Centers the unscaled video frame in the surface. For a surface 800 wide and
					// a video 256 wide, left is (800-256)/2 = 272 and right is 528. A video larger
					// than the surface gives a negative offset.
					surfaceRegion.left = (width - videoWidth) / 2;
					surfaceRegion.top = (height - videoHeight) / 2;
					surfaceRegion.right = surfaceRegion.left + videoWidth;
					surfaceRegion.bottom = surfaceRegion.top + videoHeight;
					
					mNesEmuView.updateSurfaceSize();

					mNesEmulator.setSurfaceRegion(surfaceRegion.left,
							surfaceRegion.top, videoWidth, videoHeight);
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Check if the emulator is ready yet
				if (mNesEmulator != null) {
					// Attaching the holder works here because loadGame creates the emulator before
					// adding this callback.
					mNesEmulator.setSurface(holder);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mNesEmulator != null) {
					// Detaching on destroy keeps the emulator from drawing to a surface Android no
					// longer considers valid.
					mNesEmulator.setSurface(null);
				}
			}
		});
		mNesEmuView.requestFocus();

		mNesInputView = new NesInputView(mCtx, null);
		mNesInputView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		VirtualKeypad vkeypad = mNesInputView.getVKeypad();
		vkeypad.setKeyListener(new VirtualKeypad.KeyListener() {
			@Override
			public void onScaleTriggered() {
				mNesEmuView.scale();
			}

			@Override
			public void onSaveTriggered() {
				if (mSaveLoadListener != null) {
					mSaveLoadListener.onSave();
				}
			}

			@Override
			public void onLoadTriggered() {
				if (mSaveLoadListener != null) {
					mSaveLoadListener.onLoad();
				}
			}

			@Override
			public void onMuteTriggered() {
				// Flips a shared static flag; nothing in this class reads it.
				GameEngineConfig.mHasSound = !GameEngineConfig.mHasSound;
			}

			@Override
			public void onKeyTriggered(int action) {
				// The keypad's action value is passed unchanged as the emulator's key state.
				mNesEmulator.setKeyStates(action);
			}
		});

		frame.addView(mNesInputView);
		// Options are set before the ROM is loaded; on failure, null is returned in place of the
		// frame, and the emulator is not resumed.
		loadNesOptions();
		if (!loadNesROM())
			return null;
		// Key state is cleared before the first resume, so emulation starts with no button set.
		mNesEmulator.setKeyStates(0);
		mNesEmulator.resume();

		return frame;
	}

	private void loadNesOptions() {
		if (mNesEmulator != null) {
			mNesEmulator.setOption("soundEnabled", true);
			mNesEmulator.setOption("accurateRendering", true);
			mNesEmulator.setOption("flipScreen", true);
		}
	}

	/**
	 * Builds the path from the default directory for the current APK id, plus the ROM name and a
	 * .nes suffix. On success it passes the emulator's video size to the view; a refused load
	 * returns false.
	 */
	private boolean loadNesROM() {
		String romname = GameEngineConfig
				.getDefaultZZCSDir(GameEngineConfig.mApkId)
				+ GameEngineConfig.mRomName + ".nes";
		if (!romname.endsWith("nes")) {
			return false;
		}
		if (!mNesEmulator.loadROM(romname))
			return false;
		int width = mNesEmulator.getVideoWidth();
		int height = mNesEmulator.getVideoHeight();
		mNesEmuView.setActualSize(width, height);
		return true;
	}

	@Override
	public void resume() {
		// The input view resumes first, then key state is cleared before the emulator resumes.
		if (mNesInputView != null) {
			mNesInputView.onResume();
		}
		if (mNesEmulator != null) {
			mNesEmulator.setKeyStates(0);
			mNesEmulator.resume();
		}
	}

	@Override
	public void pause() {
		if (mNesEmulator != null)
			mNesEmulator.pause();
		if (mNesInputView != null) {
			mNesInputView.onPause();
		}
	}

	@Override
	public void reset() {
		if (mNesEmulator != null) {
			mNesEmulator.setKeyStates(0);
			mNesEmulator.resume();
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public void destroy() {
		if (mNesEmulator != null)
			mNesEmulator.unloadROM();
	}

	@Override
	public void loadState(String filePath) {
		if (mNesEmulator != null)
			mNesEmulator.loadState(filePath);
	}

	@Override
	public void saveState(String filePath) {
		if (mNesEmulator != null)
			mNesEmulator.saveState(filePath);
	}

	@Override
	public Bitmap getScreenShot() {
		final int videoWidth = mNesEmulator.getVideoWidth();
		final int videoHeight = mNesEmulator.getVideoHeight();
		// Two bytes per pixel match RGB_565, so a 256 by 240 frame needs 122,880 bytes. The
		// emulator fills the buffer, which is then copied into a new bitmap of the same size.
		ByteBuffer screenFrame = ByteBuffer.allocateDirect(videoWidth
				* videoHeight * 2);
		mNesEmulator.getScreenshot(screenFrame);
		Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight,
				Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(screenFrame);
		return bitmap;
	}

	@Override
	public int getGameLeftRight() {
		return 192; // (64+128)
	}

	@Override
	public int getGameUpDown() {
		return 48;// (16+32)
	}

	@Override
	public int[] getGameKeys() {
		// Slots 0 to 18 are filled from VControlConfig engine keys; slots 19 and 20 keep Java's
		// default of 0.
		int[] gameKeys = new int[21];
		gameKeys[0] = VControlConfig.getEngineKey(3);
		gameKeys[1] = VControlConfig.getEngineKey(4);
		gameKeys[2] = VControlConfig.getEngineKey(1);
		gameKeys[3] = VControlConfig.getEngineKey(2);

		gameKeys[4] = VControlConfig
				.getEngineKey(5);
		gameKeys[5] = VControlConfig
				.getEngineKey(6);
		gameKeys[6] = VControlConfig
				.getEngineKey(7);
		gameKeys[7] = VControlConfig
				.getEngineKey(8);

		gameKeys[8] = VControlConfig.getEngineKey(16);
		gameKeys[9] = VControlConfig.getEngineKey(17);

		gameKeys[10] = VControlConfig.getEngineKey(11);
		gameKeys[11] = VControlConfig.getEngineKey(11);
		gameKeys[12] = VControlConfig.getEngineKey(12);
		gameKeys[13] = VControlConfig.getEngineKey(12);

		gameKeys[14] = VControlConfig.getEngineKey(15);
		gameKeys[15] = VControlConfig.getEngineKey(13);

		gameKeys[16] = VControlConfig.getEngineKey(14);
		gameKeys[17] = VControlConfig.getEngineKey(9);
		gameKeys[18] = VControlConfig.getEngineKey(10);

		return gameKeys;
	}

	@Override
	public void updateOnTrackballListener(boolean hasListener) {
		mNesEmuView.setOnTrackballListener(hasListener ? mNesEmulator : null);// mNesEmulator is an OnTrackballEvent handler also
	}

	@Override
	public void setTrackballSensitivity(int value) {
		mNesEmuView.setTrackballSensitivity(value);
	}

	@Override
	public void onGameKeyChanged(int buttons) {
		int leftRight = getGameLeftRight();
		int upDown = getGameUpDown();
		// When every bit of a mask is set at once, all of them are cleared. For example, buttons
		// 193 (192 plus 1) holds all of 192 and becomes 1, while 64 alone passes through
		// unchanged. The up-down mask 48 is handled the same way.
		if ((buttons & leftRight) == leftRight) {
			buttons = buttons & (~leftRight);
		}
		if ((buttons & upDown) == upDown) {
			buttons = buttons & (~upDown);
		}
		mNesEmulator.setKeyStates(buttons);
	}

	@Override
	public SurfaceView getGameView() {
		return mNesEmuView;
	}

}
