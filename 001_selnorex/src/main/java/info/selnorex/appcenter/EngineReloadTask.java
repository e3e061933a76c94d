package info.selnorex.appcenter;

import android.widget.Toast;

import info.selnorex.game.snes_bssupermariousa3.R;

/** Posted when the engine jar was updated while the engine already runs (GameEngineUtil.mInited). */
class EngineReloadTask implements Runnable {
	private final AppCenter appCenter;

	EngineReloadTask(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void run() {
		Toast.makeText(appCenter, R.string.engine_next_start, Toast.LENGTH_LONG).show();
	}
}
