/*
 * Hosts a native arcade emulator core inside an Android view hierarchy and passes input to it.
 * loadGame builds a frame that holds the emulator view with an input overlay above it, registers
 * this engine with the static Emulator, applies fixed core settings through updateMAME4all, and
 * then either starts the core from the library and ROM directories or switches a running core to
 * another game. Key states from the Keyboard and the virtual keypad, and trackball motion through
 * the inner listener, all end up as bitmasks passed to Emulator.setPadData. Most state lives in
 * Emulator's static members, and the view fields are set only once loadGame has run.
 */
package info.selnorex.happybay.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.seleuco.mame4all.Emulator;
import com.seleuco.mame4all.views.EmulatorView;

import info.selnorex.input.Keyboard;
import info.selnorex.input.MameInputView;
import info.selnorex.input.OnTrackballListener;
import info.selnorex.input.VControlConfig;
import info.selnorex.input.VirtualKeypad;

import java.io.File;
import java.io.IOException;

public class MameEngine extends GameEngine {
    public final static int BUFFER_SIZE = 48 * 1024;
    public static final String MAGIC_FILE="dont-delete-00001.bin";
    public final static String ROMS_DIR = "/ROMs/MAME4all/";
    /**
     * Created in loadGame; getEmuView, getGameView, updateOnTrackballListener and
     * setTrackballSensitivity read it, so they need loadGame to have run first.
     */
    private EmulatorView mEmulatorView;
    private Context mCtx;

    /**
     * One listener instance is reused whenever trackball input is switched on, so its pad bits
     * persist across disable and enable.
     */
    private TrackballListener mTrackballListener = new TrackballListener();
    private MameInputView mMameInputView;

    public MameEngine(Context ctx) {
        super();
        mCtx = ctx;
        // Hands the context to the static Emulator at construction, before any game is loaded.
        Emulator.setContext(ctx);
    }

    public void destroy() {

    }

    public Bitmap getScreenShot() {
        return null;
    }

    public View loadGame() {

        // Created lazily and kept, so loading another game reuses the same Keyboard.
        if(mKeyboard == null) {
            mKeyboard = new Keyboard(this);
        }

        FrameLayout frame = new FrameLayout(mCtx);
        frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The emulator view is added first and the input overlay after it, so the overlay is drawn
        // on top and FrameLayout offers touches to it first.
        mEmulatorView = new EmulatorView(mCtx, null);
        mEmulatorView.setOnKeyListener(mKeyboard);
        mEmulatorView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(mEmulatorView);

        mMameInputView = new MameInputView(mCtx, null);
        mMameInputView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        VirtualKeypad vkeypad = mMameInputView.getVKeypad();
        vkeypad.setKeyListener(new VirtualKeypad.KeyListener() {
            public void onScaleTriggered() {
                mEmulatorView.changeScaleType();
            }

            public void onSaveTriggered() {

            }

            public void onLoadTriggered() {

            }

            public void onMuteTriggered() {
                // Flips a global flag in GameEngineConfig, which MdEngine toggles the same way,
                // rather than a per-game setting.
                GameEngineConfig.mHasSound =  !GameEngineConfig.mHasSound;
            }

            public void onKeyTriggered(int keyCode) {
                Emulator.setPadData(keyCode);
            }
        });

        frame.addView(mMameInputView);

        Emulator.setMameEngine(this);
        updateMAME4all();

        // a different game while the emulator is already running is started inside the running instance
        if(Emulator.isEmulating() && !Emulator.mPlayGameName.equals(GameEngineConfig.mRomName)) {
            Emulator.mPlayGameName = GameEngineConfig.mRomName;
            runMAME4allAsEmulatorRunning(Emulator.mPlayGameName);
        } else {
            // Otherwise, including when the same game is already running, the name is recorded,
            // both ROM directories are created if missing, and emulate is called.
            Emulator.mPlayGameName = GameEngineConfig.mRomName;
            GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir());
            GameEngineConfig.ensureROMsDir(GameEngineConfig.getMameRomDir());
            runMAME4all();
        }

        return frame;
    }

    public void runMAME4all() {
        String lib_dir = getLibDir();
        // Starts the core with the native library directory from getLibDir and the ROM directory
        // from GameEngineConfig.
        Emulator.emulate(lib_dir, GameEngineConfig.getMameRomDir());
    }

    public void runMAME4allAsEmulatorRunning(String name) {
        Emulator.emulateAsRunning(name);
    }

    public EmulatorView getEmuView() {
        return mEmulatorView;
    }

    public void loadState(String filepath) {

    }

    public void pause() {
        // Pauses the core before the overlay; resume runs the same steps in reverse order.
        Emulator.pause();
        if(mMameInputView != null) {
            mMameInputView.onPause();
        }
    }

    public void reset() {

    }

    public void resume() {
        if(mMameInputView != null) {
            mMameInputView.onResume();
        }
        Emulator.resume();
    }

    public void saveState(String filepath) {

    }

    public void stop() {

    }

    public void updateVideoRender() {
        EmulatorView emu_view = getEmuView();

        // Visibility and focus let key events for the Keyboard listener reach the view; the render
        // mode then comes from getVideoRenderMode.
        emu_view.setVisibility(View.VISIBLE);
        emu_view.requestFocus();
        Emulator.setVideoRenderMode(getVideoRenderMode());
    }

    public int getVideoRenderMode() {
        return 2;
    }

    public void  updateMAME4all() {
        EmulatorView emu_view = getEmuView();
        // Fixed core settings are written by index on every load, before the core is started or
        // switched.
        Emulator.setValue(1, 0);
        Emulator.setValue(7, 1);
        Emulator.setValue(8, 0);

        Emulator.setDebug(false);
        Emulator.setThreadedSound(true);
        Emulator.setFrameLimit(false);

        updateVideoRender();

        emu_view.setScaleType(1);
        // The cast holds because loadGame added the view to the FrameLayout first, which replaced
        // its plain ViewGroup.LayoutParams with FrameLayout ones; calling this before that step
        // would throw ClassCastException.
        LayoutParams lp = (LayoutParams) emu_view.getLayoutParams();

        lp.gravity = Gravity.CENTER;
        lp.leftMargin = 0;

        Emulator.setFrameFiltering(false);
        // Layout and redraw are requested after gravity and margin change, so the new placement
        // takes effect.
        emu_view.requestLayout();
        emu_view.invalidate();
        Emulator.ensureScreenDrawed();
    }

    public String getLibDir()
    {
        String lib_dir = null;

        try
        {
            // Derives the files directory from the canonical cache directory by text replacement,
            // e.g. /data/data/pkg/cache becomes /data/data/pkg/files.
            lib_dir = mCtx.getCacheDir().getCanonicalPath();
            lib_dir = lib_dir.replace("cache", "files");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If the canonical path cannot be read, the same layout is assumed under /data/data
            // with the package name.
            String pkg_name = mCtx.getPackageName();
            lib_dir = "/data/data/" + pkg_name + "/files";
        }

        return lib_dir;
    }

    public String getResDir()
    {
        String res_dir = null;

        try
        {
            // Resolves to the external storage root followed by ROMS_DIR; on IOException a fixed
            // /sdcard root is used instead.
            res_dir = Environment.getExternalStorageDirectory().getCanonicalPath() + ROMS_DIR;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            res_dir = "/sdcard" + ROMS_DIR;
        }
        return res_dir;
    }

    public boolean ensureResDir()
    {
        // Returns false as soon as a directory is missing and cannot be created; an existing
        // directory counts as success.
        File res_dir = new File(getResDir());
        if ((!res_dir.exists()) && (!res_dir.mkdirs()))
        {
            return false;
        }

        //Create save directory
        String str_sav_dir = getResDir() + "saves/";
        // getResDir is evaluated again, so the saves folder sits under ROMS_DIR, e.g.
        // <root>/ROMs/MAME4all/saves/.
        File file_dir = new File(str_sav_dir);
        if ((!file_dir.exists()) && (!file_dir.mkdirs()))
        {
            return false;
        }

        return true;
    }

    /**
     * Pad bit masks: 0x44 is 4 | 0x40 and 0x11 is 1 | 0x10, the same bits the trackball listener
     * sets for X and Y movement.
     */
    public int getGameLeftRight() {
        return 0x44;
    }
    public int getGameUpDown() {
        return 0x11;
    }
    public int[] getGameKeys() {
        // Twenty-one slots: nineteen engine keys from VControlConfig, where indexes 11 and 12 each
        // fill two slots, followed by the two self-defined trigger codes that onGameKeyChanged
        // recognises.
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
                KEY_TRIGGER_DOUBLE_CLICK,
                KEY_TRIGGER_RESET
        };
    }

    public void updateOnTrackballListener(boolean enable) {
        // Passing null detaches trackball handling; the listener keeps its last pad bits while
        // detached.
        mEmulatorView.setOnTrackballListener(enable? mTrackballListener: null);
    }

    public void setTrackballSensitivity(int percents) {
        mEmulatorView.setTrackballSensitivity(percents);
    }

    // self-defined keys
    private final static int KEY_TRIGGER_DOUBLE_CLICK = 0x00010000;
    private final static int KEY_TRIGGER_RESET = 0x00020000;
    /**
     * Trigger codes match only as the exact whole value; any state that combines them with other
     * bits goes to setPadData unchanged.
     */
    public void onGameKeyChanged(int newKeyStates) {
        if(newKeyStates == KEY_TRIGGER_DOUBLE_CLICK) {
            // The double-click trigger acts only while the core reports isInMAME: it sets value 2,
            // blocks the calling thread for 100 ms, then clears it, so the core sees a short
            // pulse.
            if(Emulator.isInMAME()) {
                Emulator.setValue(2, 1);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Emulator.setValue(2, 0);
            }
        } else if(newKeyStates == KEY_TRIGGER_RESET) {
            // not support now
        } else {
            Emulator.setPadData(newKeyStates);
        }
    }

    @Override
    public SurfaceView getGameView() {
        return mEmulatorView;
    }

    /**
     * Turns trackball motion into direction bits and the trackball press into bit 0x2000, keeping
     * them in pad_data between events.
     */
    private class TrackballListener implements OnTrackballListener {
        protected long pad_data = 0;
        /**
         * Handler() binds to the Looper of the thread that creates this engine, and the release
         * runnable runs there.
         */
        protected Handler handler = new Handler();
        protected Runnable finishTrackBallMove = new Runnable() {
            @Override
            public void run() {
                // Clears only the four direction bits, so a held trackball press (0x2000) survives
                // the timeout.
                pad_data &= ~1L;
                pad_data &= ~0x10L;
                pad_data &= ~4L;
                pad_data &= ~0x40L;

                Emulator.setPadData(pad_data);
            }
        };
        @Override
        public boolean onTrackball(MotionEvent event, int sensitivity) {
            // With a zero threshold any nonzero offset counts, and on each axis only one of the
            // two bits can be set.
            final float THRESHOLD = 0;
            int action = event.getAction();
            if(action == MotionEvent.ACTION_MOVE) {
                int newTrack = 0;
                float nx = event.getX();
                float ny = event.getY();
                if(ny < -THRESHOLD)
                    newTrack |= 1;
                else if(ny > THRESHOLD)
                    newTrack |= 0x10;

                if(nx < -THRESHOLD)
                    newTrack |= 4;
                else if(nx > THRESHOLD)
                    newTrack |= 0x40;

                handler.removeCallbacks(finishTrackBallMove);
                // Each move restarts the release timer: with sensitivity 3, the direction bits are
                // cleared 300 ms after the last move.
                handler.postDelayed(finishTrackBallMove, sensitivity * 100);

                // A move with zero X and Y keeps the previous direction; otherwise both axes are
                // replaced, e.g. an X-only move drops an earlier Y bit.
                if(newTrack != 0) {
                    pad_data &= ~1L;
                    pad_data &= ~0x10L;
                    pad_data &= ~4L;
                    pad_data &= ~0x40L;
                    pad_data |= newTrack;
                }
            } else if(action == MotionEvent.ACTION_DOWN) {
                pad_data |= 0x2000;
            } else if(action == MotionEvent.ACTION_UP) {
                pad_data &= ~0x2000;
            }
            // Every event resends the full mask, even one that changed nothing; returning true
            // marks the event as handled.
            Emulator.setPadData(pad_data);

            return true;
        }
    };
}
