/*
 * On message 0, runs checkSelfUpdate on a new thread, then posts back to the main looper to show
 * either the update dialog or, without needUpdate, the main screen; other messages are ignored.
 */
package info.selnorex.appcenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandlerCallback extends Handler {
	private final AppCenter appCenter;

	MessageHandlerCallback(AppCenter appCenter) {
		super(Looper.getMainLooper());
		this.appCenter = appCenter;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != 0) {
			return;
		}
		new Thread(() -> {
			appCenter.checkSelfUpdate();
			post(() -> {
				if (appCenter.needUpdate) {
					appCenter.showSelfUpdateDialog();
				} else {
					RemoteInTab.open(appCenter);
				}
			});
		}).start();
	}
}
