/*
 * Checks the push flow that starts from a boot broadcast. boot() sends BOOT_COMPLETED, settles,
 * requires the backup alarm and the GameService start in Phone.events, and returns notification
 * 10010, or null when none was posted. openAd reuses that notification's intent with replaced md5
 * and url extras and presses download, so tests reach PushAdActivity's success, md5 mismatch and
 * cancel paths. Server content comes from StubServer, replaced per test through
 * AppCenterTest.serve or a fresh temporary root.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import info.selnorex.appcenter.AppCenterTest;
import info.selnorex.appcenter.Md5Handler;
import info.selnorex.game.snes_bssupermariousa3.R;
import info.selnorex.host.Phone;
import info.selnorex.stubserver.StubServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(info.selnorex.host.AppTestRunner.class)
public class PushTest {
	/**
	 * MIME type the install intent must carry for the downloaded package.
	 */
	private static final String APK = "application/vnd.android.package-archive";
	private final Application app = RuntimeEnvironment.getApplication();

	private Notification boot() throws Exception {
		Phone.prepare();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.settle(10000);
		assertTrue(Phone.events.toString(), Phone.events.contains("alarm info.selnorex.runbackupservice"));
		assertTrue(Phone.events.toString(), Phone.events.contains("service started info.selnorex.GameService"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(10010);
	}

	private PushAdActivity openAd(String md5sum, String url) throws Exception {
		// Starts from the real notification intent so every other extra stays as the boot posted
		// it; only the checksum and URL are overridden.
		Intent intent = shadowOf(boot().contentIntent).getSavedIntent();
		intent.putExtra("pushmd5sum", md5sum);
		intent.putExtra("pushurl", url);
		PushAdActivity activity = Phone.launch(PushAdActivity.class, intent);
		Phone.click(activity, "Download (0.0M)");
		return activity;
	}

	@Test
	public void bootPostsPushOpeningTheAd() throws Exception {
		Notification notification = boot();
		assertEquals("Play a new free game", notification.tickerText.toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushAdActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://m.games.example/push/awesome.apk", intent.getStringExtra("pushurl"));
		assertEquals("ce7bbed5b176b67e3f92f2a99bbb36b6", intent.getStringExtra("pushmd5sum"));
		assertEquals(1220, intent.getIntExtra("pushapksize", 0));
		// The push config was fetched over https, from a path holding the app's package name.
		assertTrue(StubServer.requests.toString(), StubServer.requests.contains("https://service.example/client/1/config/" + app.getPackageName() + "/1/"));

		PushAdActivity activity = Phone.launch(PushAdActivity.class, intent);
		ImageView image = (ImageView) activity.findViewById(R.id.adimage);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertTrue(Phone.screen(activity).contains("Download (0.0M)"));

		Phone.click(activity, "Download (0.0M)");
		Phone.settle(5000);
		assertTrue(Phone.screen(activity).contains("Downloading 100%"));
		// The install is the next started activity once the download reaches 100%; its data is a
		// file URI of apkPath, and the file's md5 must equal the pushed checksum.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(APK, install.getType());
		assertEquals("file://" + PushAdActivity.apkPath, install.getDataString());
		assertEquals("ce7bbed5b176b67e3f92f2a99bbb36b6", new Md5Handler().md5Calc(new File(PushAdActivity.apkPath)));
	}

	@Test
	public void wrongMd5InstallsNothing() throws Exception {
		// An md5 that differs from the downloaded file's: the test expects no install, a retry
		// text and the activity left open.
		PushAdActivity activity = openAd("00000000000000000000000000000000", "http://m.games.example/push/awesome.apk");
		Phone.settle(5000);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(Phone.screen(activity).contains("Download failed, tap to try again"));
		assertFalse(activity.finished);
	}

	@Test
	public void backDuringDownloadAsksAndYesStopsIt() throws Exception {
		// a server that takes the request and doesn't answer: the download stays running
		ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Port 0 lets the system pick a free loopback port; the md5 is left empty since this
		// download is never let finish.
		PushAdActivity activity = openAd("", "http://m.games.example:" + stalled.getLocalPort() + "/a.apk");
		Phone.key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(Phone.screen(activity).contains("[dialog]\nCancel the download?"));
		Phone.click(activity, "Yes");
		Phone.settle(1000);
		assertFalse(activity.downloading);
		assertTrue(activity.isFinishing());
		// The socket is closed only after the cancel; the last settle then shows that no install
		// starts even once the connection ends.
		stalled.close();
		Phone.settle(5000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pushIntervalOfWeeksPostsNothingBeforeItsEnd() throws Exception {
		// Raises the config's push interval from 0 to 25, which the test expects to hold back the
		// notification on this boot.
		AppCenterTest.serve("service.example/client/1/config/" + app.getPackageName() + "/1/index", "\"pushconfig_interval\": 0", "\"pushconfig_interval\": 25");
		assertNull(boot());
	}

	@Test
	public void pushOffPostsNothingAndSetsTheAlarmAgain() throws Exception {
		File root = Files.createTempDirectory("server").toFile();
		File config = new File(root, "service.example/client/1/config/" + app.getPackageName() + "/1/index");
		config.getParentFile().mkdirs();
		// A config whose only content turns push off, served from a new root that holds just this
		// file.
		Files.write(config.toPath(), "{\"version\": {\"pushconfig\": false}}".getBytes());
		StubServer.setRoot(root);
		assertNull(boot());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals("info.selnorex.runbackupservice", shadowOf(alarm.operation).getSavedIntent().getAction());
		// The alarm is set for a time still ahead of the elapsed-realtime clock, so the next check
		// is scheduled again even with push off.
		assertTrue(alarm.triggerAtTime > android.os.SystemClock.elapsedRealtime());
	}
}
