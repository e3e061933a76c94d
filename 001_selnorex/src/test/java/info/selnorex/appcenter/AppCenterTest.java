/*
 * Runs the AppCenter launcher against the server files under stubs/server and checks what it
 * fetches, stores and shows: the engine jar and its md5 check, the catalogue from bundle.zip on a
 * first run and per category later, loss of network, a broken game list, the self-update offer and
 * the quit dialog. run() launches with ACTION_MAIN and settles up to 20 seconds; serve lets a test
 * rewrite one served file by regex before the run. Results are read from StubServer.requests,
 * Phone.events, the screen text, the files dir and the appcenter_prefs preferences.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;

import info.selnorex.AboutActivity;
import info.selnorex.MoreGameActivity;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.host.Phone;
import info.selnorex.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(info.selnorex.host.AppTestRunner.class)
public class AppCenterTest {
	private static final Path SERVER = Paths.get("stubs/server");
	/**
	 * Server path of the app's own config; the requested URL is this path without its trailing
	 * index.
	 */
	private static final String CONFIG = "gamecenter.example/client/1/config/info.selnorex.game.snes_bssupermariousa3/1/index";

	private static AppCenter run() throws Exception {
		AppCenter appCenter = Phone.launch(AppCenter.class, new Intent(Intent.ACTION_MAIN));
		Phone.settle(20000);
		return appCenter;
	}

	/** Serves a copy of the stand-in server's files, one file's text changed by pairs of regex and replacement. */
	public static void serve(String file, String... fromTo) throws Exception {
		Path root = Files.createTempDirectory("server");
		try (Stream<Path> paths = Files.walk(SERVER)) {
			// Files.walk yields the root first and each directory before its contents, so every
			// folder exists before a file is copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path copy = root.resolve(SERVER.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(p, copy);
				}
			}
		}
		Path changed = root.resolve(file);
		String text = Files.readString(changed);
		// Pairs are applied in order as regex and replacement, so fromTo needs an even length (an
		// odd one throws on the missing replacement) and a "$" in a replacement names a group;
		// e.g. the pair of quoted false and quoted true turns every quoted false in the file into
		// true.
		for (int i = 0; i < fromTo.length; i += 2) {
			text = text.replaceAll(fromTo[i], fromTo[i + 1]);
		}
		Files.writeString(changed, text);
		StubServer.setRoot(root.toFile());
	}

	private static String engineMd5() throws Exception {
		// DOTALL lets .* span lines; the whole text becomes the word characters after
		// <engineJarMd5>, and stays unchanged if that tag is absent.
		return Files.readString(SERVER.resolve("gamecenter.example/latest_version.xml")).replaceAll("(?s).*<engineJarMd5>(\\w+)<.*", "$1");
	}

	private static File engineJar() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine.jar");
	}

	/**
	 * 0 is the default when the key was never written, so it means no engine jar version was
	 * saved.
	 */
	private static int engineVersionSaved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE)
				.getInt("engineJarVersionCode", 0);
	}

	@Test
	public void startScreenShowsTextsAndProgress() throws Exception {
		Phone.prepare();
		// Reads the screen right after launch, without settling, so the first progress text and
		// bar are seen before any update work.
		AppCenter appCenter = Phone.launch(AppCenter.class, new Intent(Intent.ACTION_MAIN));
		String screen = Phone.screen(appCenter);
		assertTrue(screen, screen.contains("Updating data…\n[progress 100/3000]\nhttp://portal.example\n"));
	}

	@Test
	public void updatesEngineJar() throws Exception {
		Phone.prepare();
		run();
		assertEquals(1, engineVersionSaved());
		assertEquals(engineMd5(), new Md5Handler().md5Calc(engineJar()));
		// where and which engine jar comes over https only
		assertTrue(StubServer.requests.toString(), StubServer.requests.contains("https://gamecenter.example/latest_version.xml"));
	}

	@Test
	public void engineJarWithWrongMd5IsNotKept() throws Exception {
		Phone.prepare();
		// Serves a checksum that differs from the jar's, so the downloaded jar must be dropped and
		// no version saved.
		serve("gamecenter.example/latest_version.xml", engineMd5(), "00000000000000000000000000000000");
		run();
		assertEquals(0, engineVersionSaved());
		assertFalse(engineJar().exists());
		assertTrue(Phone.events.toString(), Phone.events.contains("toast The game engine could not be updated."));
	}

	@Test
	public void engineJarMissingOnServerLetsTheScreenSleep() throws Exception {
		Phone.prepare();
		// Rewrites the /1/ path before a closing tag in the version file to /2/, where the test
		// expects no jar on the server; the wake lock must still be released.
		serve("gamecenter.example/latest_version.xml", "/1/<", "/2/<");
		run();
		assertEquals(0, engineVersionSaved());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void engineUpdateWhileEngineRunsTellsNewEngineComesWithNextGame() throws Exception {
		Phone.prepare();
		// Marks an engine as already made in this process; the finally restores the static flag so
		// later tests in the same process start from false.
		GameEngineUtil.mInited = true;
		try {
			run();
		} finally {
			GameEngineUtil.mInited = false;
		}
		assertTrue(Phone.events.toString(), Phone.events.contains("toast The new game engine is used from the next game start."));
	}

	@Test
	public void unreadableMainXmlTellsUser() throws Exception {
		Phone.prepare();
		// Removing the closing </main> tag leaves the game list unparseable.
		serve("gamecenter.example/main.xml", "</main>", "");
		AppCenter appCenter = run();
		String screen = Phone.screen(appCenter);
		assertTrue(screen, screen.contains("[dialog]\nError\nThe game list could not be read from the server.\nOK\n"));
	}

	@Test
	public void catalogueComesFromBundleOnFirstRunThenCategoryByCategory() throws Exception {
		Phone.prepare();
		run();
		assertTrue(StubServer.requests.toString(), StubServer.requests.contains("http://gamecenter.example/bundle.zip"));
		// A first run takes the whole catalogue from the bundle and asks for no category.
		assertFalse(StubServer.requests.toString().contains("/category/"));

		// Clearing the requests lets the second run be checked alone; with data stored it fetches
		// categories 1 to 3 instead of the bundle.
		StubServer.requests.clear();
		run();
		assertFalse(StubServer.requests.toString().contains("gamecenter.example/bundle.zip"));
		for (int id = 1; id <= 3; id++) {
			assertTrue(StubServer.requests.toString(), StubServer.requests.contains("http://gamecenter.example/category/" + id + "/info.xml"));
		}
		// the later run replaces the games that the first run stored
		String screen = Phone.screen(Phone.follow());
		// Equal first and last index means Star Blaster is not listed twice.
		assertEquals(screen, screen.indexOf("Star Blaster"), screen.lastIndexOf("Star Blaster"));
	}

	@Test
	public void laterRunWithoutNetworkSaysSoAndKeepsStoredCatalogue() throws Exception {
		Phone.prepare();
		run();
		// The network goes away only after the first run, so a stored catalogue exists for the
		// second.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		StubServer.requests.clear();
		AppCenter appCenter = run();
		assertTrue(Phone.screen(appCenter), Phone.screen(appCenter).contains("No network connection.\n"));
		assertFalse(StubServer.requests.toString(), StubServer.requests.toString().contains("/category/"));
		String screen = Phone.screen(Phone.follow());
		assertTrue(screen, screen.contains("  - Action\n  -     Star Blaster\n"));
	}

	@Test
	public void mainScreenListsCategoriesWithGamesAndItsMenuOpensMoreGamesAndAbout() throws Exception {
		Phone.prepare();
		AppCenter appCenter = run();
		Activity tab = Phone.follow();
		assertTrue(String.valueOf(tab), tab instanceof RemoteInTab);
		Phone.settle(1000);
		String screen = Phone.screen(tab);
		// Each category line is followed by its games, indented by four more spaces.
		assertTrue(screen, screen.startsWith("  - Action\n  -     Star Blaster\n  -     Ninja Run\n  - Puzzle\n  -     Block Drop\n"
				+ "  -     Gem Swap\n  - Racing\n  -     Kart Rally\n  -     Turbo Lane\n"));
		assertTrue(Phone.click(tab, "More games"));
		assertTrue(Phone.follow() instanceof MoreGameActivity);
		assertTrue(Phone.click(tab, "About"));
		assertTrue(Phone.follow() instanceof AboutActivity);
		// closing the main screen ends the launcher
		tab.finish();
		Phone.settle(1000);
		assertTrue(appCenter.isFinishing());
	}

	@Test
	public void selfUpdateShowsChangelogAndYesDownloadsAndInstallsApk() throws Exception {
		Phone.prepare();
		// Turns each quoted false in the config into true; the test relies on this to get the
		// update offer.
		serve(CONFIG, "\"false\"", "\"true\"");
		AppCenter appCenter = run();
		String screen = Phone.screen(appCenter);
		assertTrue(screen, screen.contains("A new version of the app is available. Update now?\n\nVersion 2: three new games.\n"));
		assertTrue(StubServer.requests.toString(), StubServer.requests.contains("https://" + CONFIG.replace("index", "")));
		assertTrue(Phone.click(appCenter, "Yes"));
		Phone.settle(20000);
		ShadowActivity.IntentForResult install = shadowOf(appCenter).getNextStartedActivityForResult();
		// The installer is started for a result with request code 99 on the apk saved at
		// apkUpdatePath, whose size must match the served apk.
		assertEquals(99, install.requestCode);
		assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
		assertEquals("file://" + AppCenter.apkUpdatePath, install.intent.getDataString());
		assertEquals(Files.readAllBytes(SERVER.resolve("gamecenter.example/update/appcenter.apk")).length,
				new File(AppCenter.apkUpdatePath).length());
	}

	@Test
	public void selfUpdateApkWithWrongMd5TellsUserAndOpensMainScreen() throws Exception {
		Phone.prepare();
		// Besides enabling the update, the second pair replaces the md5 value with 0 so the
		// downloaded apk fails its check.
		serve(CONFIG, "\"false\"", "\"true\"", "\"md5\": \"\\w+\"", "\"md5\": \"0\"");
		AppCenter appCenter = run();
		assertTrue(Phone.click(appCenter, "Yes"));
		Phone.settle(20000);
		assertTrue(Phone.events.toString(), Phone.events.contains("toast Error: The update could not be downloaded."));
		assertTrue(Phone.follow() instanceof RemoteInTab);
	}

	@Test
	public void offlineFirstRunAsksForNetworkSettings() throws Exception {
		Phone.prepare();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // and Robolectric's WifiInfo has no network id
		AppCenter appCenter = Phone.launch(AppCenter.class, new Intent(Intent.ACTION_MAIN));
		// The offline first run shows the network dialog at once, before any settle.
		assertTrue(Phone.screen(appCenter).contains("Please setup the newtork for the game update!\nYes\n"));
		assertTrue(Phone.click(appCenter, "Yes"));
		Phone.settle(1000);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(appCenter).getNextStartedActivity().getAction());
		assertTrue(appCenter.isFinishing());
	}

	@Test
	public void backAsksToQuitAndYesFinishes() throws Exception {
		Phone.prepare();
		AppCenter appCenter = Phone.launch(AppCenter.class, new Intent(Intent.ACTION_MAIN));
		Phone.key(appCenter, KeyEvent.KEYCODE_BACK);
		assertTrue(Phone.screen(appCenter), Phone.screen(appCenter).contains("Are you sure to quit?\nYes\nNo\n"));
		assertTrue(Phone.click(appCenter, "No"));
		Phone.settle(1000);
		// No dismisses the dialog and leaves the launcher open; a second back and Yes then finish
		// it.
		assertNull(Phone.dialog());
		assertFalse(appCenter.isFinishing());
		Phone.key(appCenter, KeyEvent.KEYCODE_BACK);
		assertTrue(Phone.click(appCenter, "Yes"));
		Phone.settle(1000);
		assertTrue(appCenter.isFinishing());
	}
}
