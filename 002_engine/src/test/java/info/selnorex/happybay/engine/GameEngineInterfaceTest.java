/*
 * Drives the engine's example activity under Robolectric through Phone, checking what the cores
 * print and which files show up under /sdcard. setUp clears Phone's records and the engine's
 * static state, then routes System.out into a buffer that printed() reads; tearDown puts
 * System.out back. Tests that need an activity call play() first, which installs a demo package
 * and lets the engine settle. Keys and pad taps are then checked as the pad bits that
 * VControlConfig gives each console.
 */
package info.selnorex.happybay.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.androidemu.NesEmuView;
import com.androidemu.snes.SnesEmulatorView;
import com.mdemu.MdEmulatorView;
import com.seleuco.mame4all.views.EmulatorView;

import info.selnorex.engineinterface.EngineExampleActivity;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.host.AppTestRunner;
import info.selnorex.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The engine's jobs, played through the engine's example as the app would; the stand-in cores print what they get. */
@RunWith(AppTestRunner.class)
public class GameEngineInterfaceTest {
	private static final String SNES_DIR = "/sdcard/.zzcs/info.selnorex.game.snes_demo/";
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// Each test is a new app process: the engine's singletons start empty.
		for (Field field : GameEngineInterface.class.getDeclaredFields()) {
			// Only static, non-final fields are cleared, because Field.set throws on a static
			// final field even after setAccessible.
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		stdout = System.out;
		// Autoflush sends each println to the buffer at once, so a check made right after a key or
		// tap sees it. The buffer keeps everything printed since setUp, so contains() also matches
		// output from earlier in the same test.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private String printed() {
		return printed.toString();
	}

	/** Starts the example with a copy of the demo package stubs/games/<name>.zip (installGame deletes it). */
	private EngineExampleActivity play(String name, int type) throws Exception {
		File game = File.createTempFile("game-" + name, ".zip");
		Files.copy(Paths.get("stubs/games/" + name + ".zip"), game.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The apkid info.selnorex.game.<name>_demo names the folder under /sdcard/.zzcs where the
		// assertions look for the rom and config.xml.
		Intent intent = new Intent().putExtra("game", game.getPath()).putExtra("apkid", "info.selnorex.game." + name + "_demo")
				.putExtra("rom", "demo").putExtra("type", type);
		EngineExampleActivity activity = Phone.launch(EngineExampleActivity.class, intent);
		Phone.settle(2000);
		assertFalse("package deleted after install", game.exists());
		return activity;
	}

	private View gameView(EngineExampleActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The engine view must be the first child of the first child of the content view.
		return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** Taps the on-screen pad at col, row control sides from the view's top left (negative: from its right or bottom). */
	private void tapControl(EngineExampleActivity activity, float col, float row) {
		View view = gameView(activity);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// This side matches VirtualKeypad's control size. For a 600x1000 view the side is 100, and
		// col 1.5, row -0.5 gives x 150, y 950: the centre of DOWN, which the pad lays at (side,
		// height - side).
		int side = Math.min(view.getWidth(), view.getHeight()) / 6;
		float x = col >= 0 ? col * side : view.getWidth() + col * side;
		float y = row >= 0 ? row * side : view.getHeight() + row * side;
		Phone.tap(activity, at[0] + x, at[1] + y);
	}

	@Test
	public void installsEachTypeAndLoadsItsRomIntoItsEngineView() throws Exception {
		String[] names = { "mame", "nes", "snes", "md", "gba" };
		int[] types = { 1, 2, 3, 5, 6 };
		// The GBA type also loads into NesEmuView.
		Class<?>[] views = { EmulatorView.class, NesEmuView.class, SnesEmulatorView.class, MdEmulatorView.class, NesEmuView.class };
		// The MAME rom goes to a shared roms folder, while each other type's rom goes into its own
		// package folder.
		String[] roms = { "[mame] ROM loaded /sdcard/.zzcs/roms/demo.zip", "[nes] ROM loaded /sdcard/.zzcs/info.selnorex.game.nes_demo/demo.nes",
				"[snes_comp] ROM loaded " + SNES_DIR + "demo.zip", "[gens] ROM loaded /sdcard/.zzcs/info.selnorex.game.md_demo/demo.zip",
				"[gba] ROM loaded /sdcard/.zzcs/info.selnorex.game.gba_demo/demo.gba" };
		// the screenshot has the emulator's video size; MAME's engine gives none
		String[] shots = { null, "256x240", "256x224", "320x224", "240x160" };
		for (int i = 0; i < names.length; i++) {
			EngineExampleActivity activity = play(names[i], types[i]);
			assertEquals(views[i], gameView(activity).getClass());
			assertTrue(printed(), printed().contains(roms[i] + "\n"));
			assertTrue(names[i], new File("/sdcard/.zzcs/info.selnorex.game." + names[i] + "_demo/config.xml").exists());
			// MAME's engine returns no screenshot, so its shots entry is null.
			Bitmap shot = GameEngineUtil.getEngineInterface(activity).getScreenShot();
			assertEquals(names[i], shots[i], shot == null ? null : shot.getWidth() + "x" + shot.getHeight());
		}
	}

	@Test
	public void dpadKeyAndPadTouchReachTheEmulatorAsSnesBits() throws Exception {
		EngineExampleActivity activity = play("snes", 3);
		Phone.key(activity, KeyEvent.KEYCODE_DPAD_UP);
		// Phone.key sends DOWN and then UP, so SNES up (2048 in VControlConfig) is followed by 0.
		// The tap below works the same way: VirtualKeypad counts the DOWN and treats the UP as
		// lifted.
		assertTrue(printed(), printed().contains("[snes_comp] keys 2048\n[snes_comp] keys 0\n"));
		tapControl(activity, 1.5f, -0.5f); // DOWN
		assertTrue(printed(), printed().contains("[snes_comp] keys 1024\n[snes_comp] keys 0\n"));
		// col -0.5, row -1.5 lands in the centre of A, which sits one side in from the right and
		// two up from the bottom; on SNES, A is bit 128.
		tapControl(activity, -0.5f, -1.5f); // A
		assertTrue(printed(), printed().contains("[snes_comp] keys 128\n"));
	}

	@Test
	public void dpadKeyAndOverlayTouchReachNesAndMameAsTheirBits() throws Exception {
		String[] names = { "nes", "mame" };
		int[] types = { 2, 1 };
		// Entries 0 and 1 are up for NES (16) and MAME (0x01); entries 2 and 3 are down for NES
		// (32) and MAME (0x10, that is 16).
		String[] bits = { "keys 16\n", "keys 1\n", "keys 32\n", "keys 16\n" };
		for (int i = 0; i < names.length; i++) {
			EngineExampleActivity activity = play(names[i], types[i]);
			Phone.key(activity, KeyEvent.KEYCODE_DPAD_UP);
			assertTrue(printed(), printed().contains("[" + names[i] + "] " + bits[i]));
			tapControl(activity, 1.5f, -0.5f); // DOWN, on the overlay
			assertTrue(printed(), printed().contains("[" + names[i] + "] " + bits[i + 2]));
			// The game is finished and settled before the next play launches a new one; the buffer
			// still holds NES output, so each check includes the core's name.
			activity.finish();
			Phone.settle(1000);
		}
	}

	@Test
	public void padSaveAndLoadWriteAndReadTheStateFile() throws Exception {
		EngineExampleActivity activity = play("snes", 3);
		// SAVE is the second control on the top row and LOAD the third, so their centres are at
		// rows 0.5 and cols 1.5 and 2.5.
		tapControl(activity, 1.5f, 0.5f); // SAVE
		assertTrue(printed(), new File(SNES_DIR + "state.sav").isFile());
		tapControl(activity, 2.5f, 0.5f); // LOAD
		// The loaded state must name the rom it was saved with, so the check covers both the save
		// path and the rom path.
		assertTrue(printed(), printed().contains("[snes_comp] state loaded " + SNES_DIR + "state.sav: rom=" + SNES_DIR + "demo.zip"));
	}

	@Test
	public void removeGameRemovesTheRomAndConfig() throws Exception {
		EngineExampleActivity activity = play("snes", 3);
		assertTrue(new File(SNES_DIR + "demo.zip").exists());
		// removeGame takes the type, the apkid and the rom name, matching the extras that play()
		// sent.
		GameEngineUtil.getEngineInterface(activity).removeGame(3, "info.selnorex.game.snes_demo", "demo");
		assertFalse(new File(SNES_DIR + "demo.zip").exists());
		assertFalse(new File(SNES_DIR + "config.xml").exists());
	}

	@Test
	public void installEngineRefusesAZipWhoseMd5IsNotListed() throws Exception {
		GameEngineInterface engine = GameEngineUtil.getEngineInterface(play("nes", 2));
		// A zip at the SNES engine path holding a three-byte libsnes.so must be refused.
		// Afterwards the zip must remain, nothing may be unpacked into the files folder, and an
		// update must still be reported as needed.
		File zip = new File(GameEngineConfig.ENGINELIBLOCALPATH_SNES);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("libsnes.so"));
			out.write(new byte[] { 1, 2, 3 });
		}
		assertFalse(engine.installEngine(3));
		assertTrue(zip.exists());
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "libsnes.so").exists());
		assertTrue(engine.needUpdateEngineLib(3));
	}

	@Test
	public void engineIsMadeBeforeAnEngineZipBringsItsLibrary() throws Exception {
		// Deletes the engine library that Phone.prepare copied in, then gets the engine without
		// play(). installEngine must then fail and an update must still be needed.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "libzzcsengine.so").delete();
		GameEngineInterface engine = GameEngineInterface.getInstance(RuntimeEnvironment.getApplication());
		assertFalse(engine.installEngine(2)); // no core zip downloaded yet
		assertTrue(engine.needUpdateEngineLib(2));
	}

	@Test
	public void loadKeyboardSettingsAppliesASavedKey() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("key_0", KeyEvent.KEYCODE_W).commit(); // slot 0: up
		EngineExampleActivity activity = play("snes", 3);
		Phone.key(activity, KeyEvent.KEYCODE_W);
		// 2048 is SNES up, the same bits the d-pad up gives.
		assertTrue(printed(), printed().contains("[snes_comp] keys 2048\n"));
	}
}
