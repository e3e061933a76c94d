/*
 * Drives the more-games list and the About screen on the test phone against the stub server.
 * open() sets AppStorage.screenWidth, launches the list and settles; tests then read the rendered
 * screen text, tap views by their window position and check the VIEW intent each tap starts. An
 * empty server root shows the progress bar staying up when no data arrives.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import info.selnorex.host.Phone;
import info.selnorex.stubserver.StubServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(info.selnorex.host.AppTestRunner.class)
public class MoreGameActivityTest {
	private static MoreGameActivity open() throws Exception {
		Phone.prepare();
		// as AppCenter's DisplayPostTask sets it before the menu can open the list
		AppStorage.screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		MoreGameActivity activity = Phone.launch(MoreGameActivity.class, new Intent());
		Phone.settle(5000);
		return activity;
	}

	/**
	 * Taps 10 pixels right of and below the view's top-left corner in window coordinates, so the
	 * tap lands inside the view and not on its edge.
	 */
	private static void tap(MoreGameActivity activity, View view) throws Exception {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		Phone.tap(activity, xy[0] + 10, xy[1] + 10);
		Phone.settle(1000);
	}

	/**
	 * Each call takes the next queued started activity, so two taps are read in order; it requires
	 * ACTION_VIEW and returns the link.
	 */
	private static String nextLink() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void showsEachGameInGridAndListAndOpensItsLink() throws Exception {
		MoreGameActivity activity = open();
		String screen = Phone.screen(activity);
		for (String name : new String[] { "Space Pilot", "Brick Builder", "Jungle Run" }) {
			// A grid cell renders as the image and the name ending the line; a list row goes on
			// after the name with " | ", so each game must appear in both forms.
			assertTrue(screen, screen.contains("  - [image] | " + name + "\n"));
			assertTrue(screen, screen.contains("  - [image] | " + name + " | "));
		}
		assertTrue(screen, !screen.contains("[progress]"));
		assertEquals(View.GONE, activity.progressBar.getVisibility());

		// the grid's second cell, then the list's first row under the grid header
		tap(activity, activity.suggestGrid.getChildAt(1));
		assertEquals("http://m.games.example/games/brickbuilder.html", nextLink());
		tap(activity, activity.suggestList.getChildAt(1));
		assertEquals("http://m.games.example/games/spacepilot.html", nextLink());
	}

	@Test
	public void unreachableListKeepsProgress() throws Exception {
		// An empty root gives the server no files to answer with.
		StubServer.setRoot(Files.createTempDirectory("empty").toFile());
		MoreGameActivity activity = open();
		assertTrue(Phone.screen(activity).contains("[progress]"));
		assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
	}

	@Test
	public void aboutShowsItsTexts() throws Exception {
		Phone.prepare();
		String screen = Phone.screen(Phone.launch(AboutActivity.class, new Intent()));
		assertTrue(screen, screen.contains("SNES Game\nVersion 1.0"));
	}
}
