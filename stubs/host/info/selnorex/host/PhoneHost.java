/*
 * The host stand-in: runs under Robolectric what the phone would start, and prints what a person
 * would see. Started with `mvn -q test -Dtest=PhoneHost` and these properties:
 *   host.start   an activity class (default: the manifest's launcher), service:<class> or broadcast:<action>
 *   host.extras  extras of the start intent: name=value;name:int=value;name:bool=value
 *   host.steps   what the person does next, comma separated: back, key:<KEYCODE name without KEYCODE_>,
 *                click:<text of a view, dialog button or menu item>, tap:<x>:<y>, notification (taps the last one),
 *                launch (the launcher activity anew, on the same phone), offline, online (the network goes, comes back)
 *   host.offline true: no network
 *   host.follow  false: the app's activities that are started are named, not shown
 *   host.server  the stand-in server's folder (default stubs/server)
 *   host.time    how long to let each step settle, in ms (default 20000)
 */
package info.selnorex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import info.selnorex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

@RunWith(AppTestRunner.class)
public class PhoneHost {
	private int printed;
	private NetworkInfo network;

	@Test
	public void run() throws Exception {
		Phone.prepare();
		String server = System.getProperty("host.server", "");
		if (server.length() > 0) {
			StubServer.setRoot(new File(server));
		}
		Context app = Phone.app();
		network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		setOnline(!Boolean.getBoolean("host.offline"));
		String start = System.getProperty("host.start", "");
		Intent intent = start.startsWith("broadcast:") ? new Intent(start.substring(10))
				: start.length() == 0 ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, start.replace("service:", ""));
		for (String extra : System.getProperty("host.extras", "").split(";")) {
			String[] kv = extra.split("=", 2);
			if (kv.length < 2) {
				continue;
			}
			if (kv[0].endsWith(":int")) {
				intent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
			} else if (kv[0].endsWith(":bool")) {
				intent.putExtra(kv[0].substring(0, kv[0].length() - 5), Boolean.parseBoolean(kv[1]));
			} else {
				intent.putExtra(kv[0], kv[1]);
			}
		}
		System.out.println("=== start " + start);
		if (start.startsWith("broadcast:")) {
			app.sendBroadcast(intent);
		} else if (start.startsWith("service:")) {
			app.startService(intent);
		} else {
			Phone.launch(intent);
		}
		show();
		for (String step : System.getProperty("host.steps", "").split(",")) {
			step = step.trim();
			Activity top = Phone.top();
			if (step.length() == 0 || (top == null && !step.matches("notification|launch|offline|online"))) {
				continue;
			}
			System.out.println("=== " + step);
			String[] parts = step.split(":");
			if (step.equals("notification")) {
				Phone.openNotification();
			} else if (step.equals("launch")) {
				Phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			} else if (step.equals("offline") || step.equals("online")) {
				setOnline(step.equals("online"));
			} else if (step.equals("back")) {
				Phone.key(top, KeyEvent.KEYCODE_BACK);
			} else if (parts[0].equals("key")) {
				Phone.key(top, KeyEvent.keyCodeFromString("KEYCODE_" + parts[1]));
			} else if (parts[0].equals("click") && !Phone.click(top, step.substring(6))) {
				System.out.println("(nothing to click)");
			} else if (parts[0].equals("tap")) {
				Phone.tap(top, Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
			}
			show();
		}
	}

	/** The network goes away, or comes back. */
	private void setOnline(boolean online) {
		shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(online ? network : null);
	}

	/** Lets the app settle and prints what happened and the screen, and so for each activity the app opens. */
	private void show() throws Exception {
		long time = Long.getLong("host.time", 20000);
		boolean follow = !System.getProperty("host.follow", "true").equals("false");
		Phone.settle(time);
		print();
		while (follow && Phone.follow() != null) {
			Phone.settle(time);
			print();
		}
		for (Intent started; !follow && (started = shadowOf(Phone.app()).getNextStartedActivity()) != null;) {
			Phone.events.add("activity started " + started);
		}
		for (; printed < Phone.events.size(); printed++) {
			System.out.println("> " + Phone.events.get(printed));
		}
		if (Phone.top() == null) {
			System.out.println("[no activity shown]");
		}
	}

	private void print() {
		for (; printed < Phone.events.size(); printed++) {
			System.out.println("> " + Phone.events.get(printed));
		}
		Activity top = Phone.top();
		if (top != null) {
			System.out.println("[" + top.getClass().getSimpleName() + "]");
			System.out.print(Phone.screen(top));
		}
	}
}
