/*
 * Queues the new apk's download on DownloadQueueService. When told the result on the worker
 * thread, it checks the MD5 there, then posts the outcome to AppCenter's handler.
 */
package info.selnorex.appcenter;

import android.content.DialogInterface;
import android.widget.Toast;

import info.selnorex.game.snes_bssupermariousa3.R;

import java.io.File;

class UpdateSelfYesListener implements DialogInterface.OnClickListener, DownloadQueueService.Listener {
	private final AppCenter appCenter;

	UpdateSelfYesListener(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void onClick(DialogInterface dialog, int which) {
		appCenter.downloadService.queue(appCenter.latestLocation, AppCenter.apkUpdatePath, this);
	}

	public void onDownloaded(String path, boolean ok) {
		// A failed transfer skips hashing, and a hash that differs from latestMd5, ignoring letter
		// case, counts as invalid.
		boolean valid = ok && new Md5Handler().md5Calc(new File(path)).equalsIgnoreCase(appCenter.latestMd5);
		appCenter.handler.post(() -> {
			if (valid) {
				appCenter.installUpdateApk();
			} else {
				Toast.makeText(appCenter, appCenter.getText(R.string.top_error) + ": " + appCenter.getText(R.string.update_self_failed),
						Toast.LENGTH_LONG).show();
				// The main screen still opens after a failed update.
				RemoteInTab.open(appCenter);
			}
		});
	}
}
