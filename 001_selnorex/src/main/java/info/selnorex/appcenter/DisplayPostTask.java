/*
 * Stores the display's pixel width in AppStorage.screenWidth, from which SuggestGridAdapter's
 * constructor derives its cell height, so this should run first.
 */
package info.selnorex.appcenter;

import android.util.DisplayMetrics;

import info.selnorex.AppStorage;

class DisplayPostTask implements Runnable {
	private final AppCenter appCenter;

	DisplayPostTask(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void run() {
		DisplayMetrics metrics = new DisplayMetrics();
		appCenter.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppStorage.screenWidth = metrics.widthPixels;
	}
}
