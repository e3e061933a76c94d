/*
 * Publishes the bound DownloadQueueService in AppCenter.downloadService and clears it when the
 * connection drops; UpdateSelfYesListener queues its download through that field.
 */
package info.selnorex.appcenter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ServiceConnectionListener implements ServiceConnection {
	private final AppCenter appCenter;

	ServiceConnectionListener(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		appCenter.downloadService = ((DownloadQueueService.LocalBinder) service).getService();
	}

	public void onServiceDisconnected(ComponentName name) {
		appCenter.downloadService = null;
	}
}
