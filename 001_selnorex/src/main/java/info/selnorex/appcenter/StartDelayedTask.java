/*
 * Defers AppCenter.initPreferences until this Runnable is posted or run.
 */
package info.selnorex.appcenter;

class StartDelayedTask implements Runnable {
	private final AppCenter appCenter;

	StartDelayedTask(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void run() {
		appCenter.initPreferences();
	}
}
