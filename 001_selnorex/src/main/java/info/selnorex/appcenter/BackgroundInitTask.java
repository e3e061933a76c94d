/*
 * Runs AppCenter's startup steps in this order: engine jar update, catalogue load, update check
 * scheduling.
 */
package info.selnorex.appcenter;

class BackgroundInitTask implements Runnable {
	private final AppCenter appCenter;

	BackgroundInitTask(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void run() {
		appCenter.updateEngineJar();
		appCenter.loadAppData();
		appCenter.scheduleUpdateCheck();
	}
}
