/*
 * Runs a cartridge emulator core behind an Android SurfaceView and feeds it a ROM zip. loadGame
 * picks the core from a preference and the app id, builds the view, installs a surface callback
 * that centres the video and a keypad listener, sets core options and loads the ROM, returning
 * null if loading fails. Key input reaches the core as bitmasks through setKeyStates, from the
 * Keyboard, the virtual keypad and onGameKeyChanged, which drops opposing directions. mEmulator is
 * null until loadGame, so getScreenShot, loadState, saveState and onGameKeyChanged need a loaded
 * game, while pause, resume and destroy check for null.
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
import android.widget.FrameLayout.LayoutParams;
import android.widget.Toast;

import com.mdemu.Emulator;
import com.mdemu.MdEmulatorView;

import info.selnorex.input.Keyboard;
import info.selnorex.input.VControlConfig;
import info.selnorex.input.VirtualKeypad;

import java.nio.ByteBuffer;

public class MdEngine extends GameEngine {
    private Emulator mEmulator;
    /**
     * Static, so it is shared by all instances and replaced by each loadGame.
     */
    public static MdEmulatorView mEmulatorView;
    private VirtualKeypad mVirtualKeypad;
    /**
     * Reused by surfaceChanged to hold the centred video rectangle.
     */
    private Rect surfaceRegion = new Rect();
    /**
     * Holds the mode computed in the keypad callback until the posted runnable applies it.
     */
    private int mScaleMode;
    private Context mCtx;
    /**
     * Bound to the thread that builds the engine, which is where setScalingMode runs.
     */
    private Handler mHandler = new Handler();
    /**
     * Entries are appended to "info.selnorex.game." and compared with the APK id to force the old
     * core. With only an empty entry, the id "info.selnorex.game." itself would match.
     */
    private String[] needOldEngineGameList = new String[] {
        ""
    };

    /**
     * Recomputed on every loadGame from the preference and the old-core list.
     */
    public boolean mUseCCore = true;

    public MdEngine(Context ctx) {
        mCtx = ctx;
    }

    public void destroy() {
        // Releases the view before unloading the ROM, and skips each step whose field is null.
        if(mEmulatorView != null)
            mEmulatorView.destroy();
        if(mEmulator != null)
            mEmulator.unloadROM();
    }

    public Bitmap getScreenShot() {
        int width = mEmulator.getVideoWidth();
        int height = mEmulator.getVideoHeight();
        // RGB_565 uses two bytes per pixel, so e.g. a 320 x 224 frame needs 143360 bytes; the
        // buffer and the bitmap share that size and format.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 2);
        mEmulator.getScreenshot(buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    public View loadGame() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
        String option = settings.getString("performance_options", GameEngineConfig.PERFORMANCE_OPTION_DEFAULT);
        // Only the old-core option value turns the C core off here; the list below can also force
        // it off.
        mUseCCore = !option.equals(GameEngineConfig.PERFORMANCE_OPTION_USEOLDCORE);
        for (int i = 0; i < needOldEngineGameList.length; i++) {
            if(GameEngineConfig.mApkId.equals("info.selnorex.game." + needOldEngineGameList[i])) {
                mUseCCore = false;
                break;
            }
        }

        // The core is created before the views, so the surface callback and the keypad listener,
        // which fire later, find it set.
        mEmulator = Emulator.createInstance(mCtx, getEmulatorEngine(mUseCCore));

        if (mKeyboard == null) {
            mKeyboard = new Keyboard(this);
        }

        FrameLayout frame = new FrameLayout(mCtx);

        frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mEmulatorView = new MdEmulatorView(mCtx, null);
        mEmulatorView.setOnKeyListener(mKeyboard);
        mEmulatorView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(mEmulatorView);
        mEmulatorView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Centres the native video in the surface: for an 800 x 480 surface and 320 x 224
                // video, left is 240, top 128, right 560 and bottom 352; a surface smaller than
                // the video gives negative offsets. The core receives left, top and the video
                // size.
                if (mEmulator != null) {
                    int videoWidth = mEmulator.getVideoWidth();
                    int videoHeight = mEmulator.getVideoHeight();
                    surfaceRegion.left = (width-videoWidth)/2;
                    surfaceRegion.top = (height-videoHeight)/2;
                    surfaceRegion.right = surfaceRegion.left + videoWidth;
                    surfaceRegion.bottom = surfaceRegion.top + videoHeight;

                    VirtualKeypad keypad = mEmulatorView.getVKeypad();
                    // Keypad controls are laid out for the whole surface size, not the video
                    // rectangle.
                    keypad.initControls(mCtx, width, height);
                    mEmulator.setSurfaceRegion(surfaceRegion.left, surfaceRegion.top, videoWidth, videoHeight);
                }
            }
            public void surfaceCreated(SurfaceHolder holder) {
            }
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The core's surface is cleared when Android destroys it, so it is not drawn to
                // afterwards.
                if (mEmulator != null) mEmulator.setSurface(null);
            }
        });
        mEmulatorView.requestFocus();

        VirtualKeypad vkeypad = mEmulatorView.getVKeypad();
        vkeypad.setKeyListener(new VirtualKeypad.KeyListener() {
            @Override
            public void onScaleTriggered() {
                // cycle through the three scaling modes
                GameEngineConfig.mEraseFrame = true;
                // Cycles through 0, 1, 2 and back to 0; the erase flag is set first, and the view
                // change is posted to mHandler rather than done on the calling thread.
                mScaleMode = (mEmulatorView.getScalingMode() + 1) % 3;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEmulatorView.setScalingMode(mScaleMode);
                    }
                });
            }

            @Override
            public void onSaveTriggered() {
                // Save and load go to the listener held by GameEngine; with none set they do
                // nothing.
                if(mSaveLoadListener != null)
                    mSaveLoadListener.onSave();
            }

            @Override
            public void onLoadTriggered() {
                if(mSaveLoadListener != null)
                    mSaveLoadListener.onLoad();
            }

            @Override
            public void onMuteTriggered() {
                GameEngineConfig.mHasSound = !GameEngineConfig.mHasSound;
            }

            @Override
            public void onKeyTriggered(int keyCode) {
                mEmulator.setKeyStates(keyCode);
            }
        });

        // Options are set before loadROM, so they are in place when the ROM loads.
        mEmulator.setOption("enableSRAM", true);
        mEmulator.setOption("sixButtonPad", false);
        mEmulator.setOption("soundEnabled", true);

        // A failed load returns null instead of the frame, so callers must check for it; on
        // success the key states start cleared before the core resumes.
        if(!loadROM()) {
            frame = null;
        } else {
            mEmulator.setKeyStates(0);
            mEmulator.resume();
        }

        return frame;
    }

    private boolean loadROM() {
        // The path is the app's default directory for its id, plus the ROM name and .zip; both
        // failure cases show the same toast.
        final String filename = GameEngineConfig.getDefaultZZCSDir(GameEngineConfig.mApkId) + GameEngineConfig.mRomName + ".zip";
        if (!isROMSupported(filename)) {
            Toast.makeText(mCtx, "failed to load rom", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!mEmulator.loadROM(filename)) {
            Toast.makeText(mCtx, "failed to load rom", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The view learns the core's native video size only after a successful load.
            mEmulatorView.setActualSize(mEmulator.getVideoWidth(), mEmulator.getVideoHeight());
        }

        return true;
    }

    private boolean isROMSupported(String filename) {
        String s = filename.toLowerCase();
        // Case-insensitive suffix test for gen or zip.
        return s.endsWith("gen") || s.endsWith("zip");
    }

    private String getEmulatorEngine(boolean useCCore) {
        return "gens";
    }

    public void loadState(String filepath) {
        mEmulator.loadState(filepath);
    }

    public void pause() {
        if (mEmulator != null) mEmulator.pause();
        if(mEmulatorView != null)
            mEmulatorView.onPause();
    }

    public void reset() {

    }

    public void resume() {
        if(mEmulatorView != null)
            mEmulatorView.onResume();
        // Key states are zeroed before resuming, as in loadGame, and the view resumes before the
        // core; pause does the reverse.
        if (mEmulator != null) {mEmulator.setKeyStates(0);  mEmulator.resume(); }
    }

    public void saveState(String filepath) {
        mEmulator.saveState(filepath);
    }

    public void stop() {

    }

    public int getGameLeftRight() {
        // Pad bit masks: 12 is 4 | 8 for the horizontal pair and 3 is 1 | 2 for the vertical pair.
        return 12;
    }
    public int getGameUpDown() {
        return 3;
    }
    public int[] getGameKeys() {
        // Same slot order as MameEngine.getGameKeys, but the last two slots hold 0 instead of
        // trigger codes.
        return new int[] {
            VControlConfig.getEngineKey(3),
            VControlConfig.getEngineKey(4),
            VControlConfig.getEngineKey(1),
            VControlConfig.getEngineKey(2),
            VControlConfig.getEngineKey(5),
            VControlConfig.getEngineKey(6),
            VControlConfig.getEngineKey(7),
            VControlConfig.getEngineKey(8),
            VControlConfig.getEngineKey(16),
            VControlConfig.getEngineKey(17),
            VControlConfig.getEngineKey(11),
            VControlConfig.getEngineKey(11),
            VControlConfig.getEngineKey(12),
            VControlConfig.getEngineKey(12),
            VControlConfig.getEngineKey(15),
            VControlConfig.getEngineKey(13),
            VControlConfig.getEngineKey(14),
            VControlConfig.getEngineKey(9),
            VControlConfig.getEngineKey(10),
            0,
            0,
        };
    }

    public void updateOnTrackballListener(boolean enable) {
        // The core object itself serves as the trackball listener; null detaches it.
        mEmulatorView.setOnTrackballListener(enable? mEmulator: null);
    }

    public void setTrackballSensitivity(int percents) {
        mEmulatorView.setTrackballSensitivity(percents);
    }

    public void onGameKeyChanged(int newKeyStates) {
        final int leftRightButtons = getGameLeftRight();
        final int upDownButtons = getGameUpDown();
        // When both keys of a pair are held they cancel: 0x0F has both pairs set and is sent as 0,
        // while 0x05 passes unchanged.
        if((newKeyStates & leftRightButtons) == leftRightButtons) {
            newKeyStates &= ~leftRightButtons;
        }
        if((newKeyStates & upDownButtons) == upDownButtons) {
            newKeyStates &= ~upDownButtons;
        }
        mEmulator.setKeyStates(newKeyStates);
    }

    @Override
    public SurfaceView getGameView() {
        return mEmulatorView;
    }
}
