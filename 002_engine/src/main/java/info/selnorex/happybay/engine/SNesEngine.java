/*
 * Hosts the SNES emulator in an Android view tree and chooses between two native cores before
 * anything else is created. loadGame reads a performance preference, forces the older core for a
 * fixed list of APK ids and creates the emulator. It then builds a frame around one emulator view
 * that owns its virtual keypad, and wires the surface and keypad callbacks. Last, it sets options,
 * loads a .zip ROM and resumes. pause, resume and destroy check for null, while state saving and
 * loading, screenshots, key changes and trackball calls rely on loadGame having run.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.androidemu.snes.SnesEmulatorView;
import com.snesemu.Emulator;

import info.selnorex.input.Keyboard;
import info.selnorex.input.VControlConfig;
import info.selnorex.input.VirtualKeypad;

import java.nio.ByteBuffer;

public class SNesEngine extends GameEngine {
	/**
	 * Public and static, so every instance shares it and each call to loadGame replaces the view
	 * that all holders of this field see.
	 */
	public static SnesEmulatorView mEmulatorView;
	private Context mCtx;
	private Emulator mEmulator;
	private VirtualKeypad mVirtualKeypad;
	private Rect surfaceRegion = new Rect();
	private Handler mHandler = new Handler();
	/**
	 * Holds the next scale mode so the runnable posted from the keypad callback can read it later.
	 */
	private int mScaleMode;

	/**
	 * Suffixes joined to the info.selnorex.game. prefix in loadGame; a match with the current APK
	 * id overrides the preference.
	 */
	private String[] needOldEngineGameList = { "snes_marioworld",
			"chronotrigger", "snes_earthworm2" };
	/**
	 * True selects the snes_comp core and false the snes core; loadGame sets it before creating
	 * the emulator.
	 */
	public boolean mUseCCore = true;

	public SNesEngine(Context ctx) {
		mCtx = ctx;
	}

	@Override
	public void destroy() {
		if (mEmulatorView != null)
			mEmulatorView.destroy();
		if (mEmulator != null)
			mEmulator.unloadROM();
	}

	@Override
	public Bitmap getScreenShot() {
		final int videoWidth = mEmulator.getVideoWidth();
		final int videoHeight = mEmulator.getVideoHeight();
		ByteBuffer screenFrame = ByteBuffer.allocateDirect(videoWidth
				* videoHeight * 2);
		mEmulator.getScreenshot(screenFrame);
		Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight,
				Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(screenFrame);
		return bitmap;
	}

	@Override
	public View loadGame() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		String option_mode = settings.getString(
				"performance_options",
				GameEngineConfig.PERFORMANCE_OPTION_DEFAULT);

		// Only the exact use-old-core value turns the newer core off; any other value, including
		// the default, keeps it on.
		if (option_mode.equals(GameEngineConfig.PERFORMANCE_OPTION_USEOLDCORE))
			mUseCCore = false;
		else {
			mUseCCore = true;
		}

		// these games always run on the old core
		for (int i = 0; i < needOldEngineGameList.length; i++) {
			if (GameEngineConfig.mApkId.equals("info.selnorex.game."
					+ needOldEngineGameList[i])) {
				mUseCCore = false;
				break;
			}
		}
		// The core name comes from mUseCCore, so that choice must be settled before this call.
		mEmulator = Emulator.createInstance(mCtx, getEmulatorEngine(mUseCCore));
		if (mKeyboard == null)
			mKeyboard = new Keyboard(this);

		FrameLayout frame = new FrameLayout(mCtx);
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		mEmulatorView = new SnesEmulatorView(mCtx, null);
		mEmulatorView.setOnKeyListener(mKeyboard);
		mEmulatorView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		frame.addView(mEmulatorView);

		mEmulatorView.getHolder().addCallback(new SurfaceHolder.Callback() {

			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				if (mEmulator != null) {
					final int w = mEmulator.getVideoWidth();
					final int h = mEmulator.getVideoHeight();
					// Centers the video frame in the surface. A 256-wide video on a 1024-wide
					// surface starts at (1024-256)/2 = 384 and ends at 640.
					surfaceRegion.left = (width - w) / 2;
					surfaceRegion.top = (height - h) / 2;
					surfaceRegion.right = surfaceRegion.left + w;
					surfaceRegion.bottom = surfaceRegion.top + h;
					VirtualKeypad keypad = mEmulatorView.getVKeypad();
					// The keypad's controls are laid out again for the new surface size on every
					// change.
					keypad.initControls(mCtx, width, height);

					mEmulator.setSurfaceRegion(surfaceRegion.left,
							surfaceRegion.top, w, h);
				}
			}

			public void surfaceCreated(SurfaceHolder holder) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mEmulator != null) {
					mEmulator.setSurface(null);
				}
			}
		});

		mEmulatorView.requestFocus();
		VirtualKeypad vkeypad = mEmulatorView.getVKeypad();
		vkeypad.setKeyListener(new VirtualKeypad.KeyListener() {
			@Override
			public void onScaleTriggered() {
				GameEngineConfig.mEraseFrame = true;
				// Cycles through modes 0, 1 and 2; from 2, (2+1) % 3 gives 0.
				mScaleMode = (mEmulatorView.getScalingMode() + 1) % 3;
				// The new mode is applied through the handler, which is bound to the thread that
				// constructed this engine, not applied directly here.
				mHandler.post(new Runnable() {
					public void run() {
						mEmulatorView.setScalingMode(mScaleMode);
					}
				});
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
				GameEngineConfig.mHasSound = !GameEngineConfig.mHasSound;
			}

			@Override
			public void onKeyTriggered(int action) {
				mEmulator.setKeyStates(action);
			}
		});
		// These four options are set only when the old core is in use.
		if (!mUseCCore) {
			mEmulator.setOption("enableSRAM", true); // Game options
			mEmulator.setOption("apuEnabled", true);
			mEmulator.setOption("accurateRendering", true);
			mEmulator.setOption("flipScreen", true);
		}
		// Sound, automatic frame skipping and a limit of one skipped frame are set for both cores.
		mEmulator.setOption("soundEnabled", true); // Sound options
			mEmulator.setOption("frameSkipMode", "auto"); // Video options

			mEmulator.setOption("maxFrameSkips", 1);

			// If the ROM fails to load, the frame is dropped and null is returned, and the
			// emulator is never resumed.
			if (!loadROM()) {
				frame = null;
			} else {
				mEmulator.setKeyStates(0);
				mEmulator.resume();
			}
		return frame;
	}

	private boolean loadROM() {
		// Builds the path as the default directory for the APK id, plus the ROM name and .zip. A
		// rejected suffix or a refused load shows the same short toast and returns false.
		String romName = GameEngineConfig
				.getDefaultZZCSDir(GameEngineConfig.mApkId)
				+ GameEngineConfig.mRomName + ".zip";
		if (!isROMSupported(romName)) {
			Toast.makeText(mCtx, "failed to load rom", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		if (!mEmulator.loadROM(romName)) {
			Toast.makeText(mCtx, "failed to load rom", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		// On success the emulator's video size is passed to the view.
		mEmulatorView.setActualSize(mEmulator.getVideoWidth(),mEmulator.getVideoHeight());
		return true;
	}

	private boolean isROMSupported(String romName) {
		// Lowercasing first makes the suffix test case-insensitive, so SMC and ZIP also match.
		romName = romName.toLowerCase();
		return (romName.endsWith("smc") || romName.endsWith("zip"));
	}

	private String getEmulatorEngine(boolean isCCore) {
		return isCCore ? "snes_comp" : "snes";
	}

	@Override
	public void loadState(String filePath) {
		mEmulator.loadState(filePath);
	}

	@Override
	public void saveState(String filePath) {
		mEmulator.saveState(filePath);

	}

	@Override
	public void pause() {
		// Emulation stops before the view pauses; resume runs in the opposite order.
		if (mEmulator != null)
			mEmulator.pause();
		if (mEmulatorView != null) {
			mEmulatorView.onPause();
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void resume() {
		if (mEmulatorView != null) {
			mEmulatorView.onResume();
		}
		if (mEmulator != null) {
			// Key state is cleared before resuming, so no button set before the pause is still
			// set.
			mEmulator.setKeyStates(0);
			mEmulator.resume();
		}

	}

	@Override
	public void stop() {
	}

	@Override
	public int getGameLeftRight() {
		return 768; // (256+512)
	}

	@Override
	public int getGameUpDown() {
		return 3072;// (1024+2048)
	}
	@Override
	public int[] getGameKeys() {
		// Same layout as the NES engine: slots 0 to 18 are filled, and slots 19 and 20 stay 0.
		int[] gameKeys = new int[21];
		gameKeys[0] = VControlConfig.getEngineKey(3);
		gameKeys[1] = VControlConfig.getEngineKey(4);
		gameKeys[2] = VControlConfig.getEngineKey(1);
		gameKeys[3] = VControlConfig.getEngineKey(2);

		gameKeys[4] = VControlConfig.getEngineKey(5);
		gameKeys[5] = VControlConfig.getEngineKey(6);
		gameKeys[6] = VControlConfig.getEngineKey(7);
		gameKeys[7] = VControlConfig.getEngineKey(8);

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
		mEmulatorView.setOnTrackballListener(hasListener ? mEmulator : null);// mEmulator is an OnTrackballEvent handler also
	}

	@Override
	public void setTrackballSensitivity(int value) {
		mEmulatorView.setTrackballSensitivity(value);
	}

	@Override
	public void onGameKeyChanged(int buttons) {
		int leftRight = getGameLeftRight();
		int upDown = getGameUpDown();
		// A mask is cleared only when all of its bits are set. For example, 1792 (768 plus 1024)
		// holds all of 768, which is cleared, leaving 1024. Since 1024 is only part of 3072, it is
		// sent unchanged.
		if ((buttons & leftRight) == leftRight) {
			buttons = buttons & (~leftRight);
		}
		if ((buttons & upDown) == upDown) {
			buttons = buttons & (~upDown);
		}
		mEmulator.setKeyStates(buttons);
	}

	@Override
	public SurfaceView getGameView() {
		return mEmulatorView;
	}

}
