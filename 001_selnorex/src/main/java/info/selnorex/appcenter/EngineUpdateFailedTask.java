/*
 * Shows the engine-update-failed message in a long toast; run it on the UI thread, since Toast
 * needs a looper.
 */
package info.selnorex.appcenter;

import android.widget.Toast;

import info.selnorex.game.snes_bssupermariousa3.R;

class EngineUpdateFailedTask implements Runnable {
	private final AppCenter appCenter;

	EngineUpdateFailedTask(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void run() {
		Toast.makeText(appCenter, R.string.engine_update_failed, Toast.LENGTH_LONG).show();
	}
}
