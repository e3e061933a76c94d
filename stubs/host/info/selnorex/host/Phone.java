/*
 * Part of the host stand-in: the phone's part that Robolectric leaves out. It lays out the storage
 * as a phone has it, hands the manifest's services' binders to bindService, creates and starts the
 * services that the app starts, fires the alarms that are due, gives shown SurfaceViews their
 * surface, delivers activity results, runs the main looper while the app's threads work, and
 * reads the screen back as text.
 */
package info.selnorex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Phone {
	/** What happened during settle(), in order: started activities and services, alarms, notifications, toasts. */
	public static final List<String> events = new ArrayList<>();
	private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private static final List<ActivityController<?>> activities = new ArrayList<>();
	private static final Map<Activity, Activity> parents = new IdentityHashMap<>();
	private static final Map<Activity, Intent> launchIntents = new IdentityHashMap<>();
	private static final Map<Object, Boolean> surfaced = new IdentityHashMap<>();
	private static int startId, notificationCount, toastCount;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void prepare() throws Exception {
		events.clear();
		services.clear();
		activities.clear();
		parents.clear();
		launchIntents.clear();
		surfaced.clear();
		notificationCount = 0;
		toastCount = 0;
		Application app = app();
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// Absolute /sdcard paths resolve into Robolectric's external storage folder through this
		// link. If the link can't be made, the error is only printed.
		link(Paths.get("/sdcard"), storage.toPath());
		link(Paths.get("/data/data/" + app.getPackageName()), app.getFilesDir().getParentFile().toPath());
		Path engineLib = Paths.get(System.getProperty("java.library.path").split(File.pathSeparator)[0], "libzzcsengine.so");
		if (Files.exists(engineLib)) {
			Files.copy(engineLib, app.getFilesDir().toPath().resolve("libzzcsengine.so"), StandardCopyOption.REPLACE_EXISTING);
		}
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
			Intent intent = new Intent(app, cls);
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
			// Every manifest service is created here, before anything binds or starts it, unlike
			// Android, which creates a service on its first bind or start. Services whose onBind
			// returns null are destroyed again, and startServices builds them anew when started.
			IBinder binder = controller.get().onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
				services.put(cls, controller);
			} else {
				controller.destroy();
			}
		}
	}

	private static void link(Path link, Path target) {
		try {
			if (Files.isSymbolicLink(link)) {
				Files.delete(link);
			}
			if (!Files.exists(link)) {
				Files.createDirectories(link.getParent());
				Files.createSymbolicLink(link, target);
			}
		} catch (Exception e) {
			System.out.println("[phone] can't link " + link + ": " + e);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		launchIntents.put(controller.get(), intent);
		return controller.get();
	}

	/** Launches the activity that the intent names. */
	public static Activity launch(Intent intent) throws Exception {
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Launches the app's activity that was started last, or gives null when none was. */
	public static Activity follow() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		events.add("activity started " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
			return null;
		}
		Activity parent = top();
		Activity child = launch(intent);
		if (parent != null) {
			parents.put(child, parent);
		}
		return child;
	}

	/** The activity on top: the last launched one that is not finishing. */
	public static Activity top() {
		Activity top = null;
		for (ActivityController<?> c : activities) {
			if (!c.get().isFinishing()) {
				top = c.get();
			}
		}
		return top;
	}

	/** Runs the main looper and the app's threads until all is quiet, for at most maxMillis. */
	public static void settle(long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		int quiet = 0;
		// Unlike a phone's main looper, which runs on its own, this one advances only in 100 ms
		// idle steps inside settle. settle stops after four quiet rounds in a row or once
		// maxMillis has passed.
		while (quiet < 4 && System.currentTimeMillis() < end) {
			ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
			Duration next = looper.getNextScheduledTaskTime();
			// a task due within five seconds counts as work still to do
			boolean busy = !looper.isIdle() || (next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() < 5000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			busy |= fireAlarms() | startServices() | giveSurfaces() | deliverResults() | appThreadsBusy();
			readNotificationsAndToasts();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}

	private static boolean fireAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		boolean fired = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
				events.add("alarm " + shadowOf(alarm.operation).getSavedIntent().getAction());
				alarms.fireAlarm(alarm);
				fired = true;
			}
		}
		return fired;
	}

	private static boolean startServices() throws Exception {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<?> controller = services.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(cls, intent).create();
				services.put(cls, controller);
			}
			// bindService records a start too: say it once
			if (!events.contains("service started " + cls.getName())) {
				events.add("service started " + cls.getName());
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			started = true;
		}
		return started;
	}

	private static boolean giveSurfaces() {
		boolean given = false;
		for (ActivityController<?> c : activities) {
			View root = c.get().getWindow().getDecorView();
			for (View view : views(root)) {
				// Each shown SurfaceView gets surfaceCreated and surfaceChanged once, in RGB_565
				// at its own size or the window's size if it has none. It never gets
				// surfaceDestroyed, unlike on Android, where the surface is destroyed when the
				// view goes away.
				if (view instanceof SurfaceView && view.isShown() && !surfaced.containsKey(view)) {
					surfaced.put(view, true);
					SurfaceHolder holder = ((SurfaceView) view).getHolder();
					int width = view.getWidth() > 0 ? view.getWidth() : root.getWidth();
					int height = view.getHeight() > 0 ? view.getHeight() : root.getHeight();
					for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
						callback.surfaceCreated(holder);
						callback.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
					}
					given = true;
				}
			}
		}
		return given;
	}

	private static boolean deliverResults() {
		boolean delivered = false;
		for (ActivityController<?> c : new ArrayList<>(activities)) {
			Activity child = c.get();
			if (!child.isFinishing()) {
				continue;
			}
			events.add("finished " + child.getClass().getName());
			activities.remove(c);
			c.pause().stop().destroy();
			Activity parent = parents.remove(child);
			if (parent != null && !parent.isFinishing()) {
				shadowOf(parent).receiveResult(launchIntents.get(child), shadowOf(child).getResultCode(),
						shadowOf(child).getResultIntent());
			}
			delivered = true;
		}
		return delivered;
	}

	/** An app thread is busy while it runs app code and does not just wait for work. */
	private static boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() == Thread.State.WAITING) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				String name = frame.getClassName();
				if (!name.startsWith("info.selnorex.host.") && !name.startsWith("info.selnorex.stubserver.")
						&& (name.startsWith("info.selnorex.") || name.startsWith("com."))
						&& !name.startsWith("com.android.") && !name.startsWith("com.google.") && !name.startsWith("com.sun.")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void readNotificationsAndToasts() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		for (int i = notificationCount; i < all.size(); i++) {
			events.add("notification " + all.get(i).tickerText);
		}
		notificationCount = all.size();
		List<Toast> toasts = shadowOf(app()).getShownToasts();
		for (int i = toastCount; i < toasts.size(); i++) {
			events.add("toast " + ShadowToast.getTextOfLatestToast());
		}
		toastCount = toasts.size();
	}

	/** The person taps the notification posted last. */
	public static void openNotification() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		all.get(all.size() - 1).contentIntent.send();
	}

	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		read(activity.getWindow().getDecorView(), out);
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("[dialog]\n");
			read(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void read(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			CharSequence word = view.getContentDescription();
			out.append("[image").append(word != null ? " " + word : "").append("]\n");
		} else if (view instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) view;
			out.append(bar.isIndeterminate() ? "[progress]" : "[progress " + bar.getProgress() + "/" + bar.getMax() + "]").append('\n');
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, (ViewGroup) view);
				if (row instanceof AdapterView) {
					read(row, out);
					continue;
				}
				StringBuilder cells = new StringBuilder();
				for (View cell : views(row)) {
					if (cell instanceof TextView && ((TextView) cell).getText().length() > 0) {
						cells.append(cells.length() > 0 ? " | " : "").append(((TextView) cell).getText());
					} else if (cell instanceof ImageView && ((ImageView) cell).getDrawable() != null) {
						cells.append(cells.length() > 0 ? " | " : "").append("[image]");
					}
				}
				out.append("  - ").append(cells).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				read(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static List<View> views(View root) {
		List<View> all = new ArrayList<>();
		all.add(root);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) all.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					all.add(group.getChildAt(j));
				}
			}
		}
		return all;
	}

	/** Sends a key press to the open dialog, or else to the activity. */
	public static void key(Activity activity, int keyCode) {
		Dialog dialog = dialog();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			// Both key events carry zero down and event times, unlike a phone's, which carry the
			// uptime of the press.
			KeyEvent event = new KeyEvent(action, keyCode);
			if (dialog != null) {
				dialog.dispatchKeyEvent(event);
			} else {
				activity.dispatchKeyEvent(event);
			}
		}
	}

	/** Clicks the shown view, dialog button or options menu item with this text; false when there is none. */
	public static boolean click(Activity activity, String text) {
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		for (View view : views(root)) {
			if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
				View target = view;
				while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
					target = (View) target.getParent();
				}
				if (target.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) target.getParent();
					int position = list.getPositionForView(target);
					return list.performItemClick(target, position, list.getItemIdAtPosition(position));
				}
				return target.performClick();
			}
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; dialog == null && menu != null && i < menu.size(); i++) {
			if (text.contentEquals(menu.getItem(i).getTitle())) {
				return activity.onOptionsItemSelected(menu.getItem(i));
			}
		}
		return false;
	}

	/** A finger touching the window at x, y and lifting again. */
	public static void tap(Activity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// The tap is a single pointer whose DOWN and UP share one time and place, with no MOVE
			// between them, dispatched straight to the activity.
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
