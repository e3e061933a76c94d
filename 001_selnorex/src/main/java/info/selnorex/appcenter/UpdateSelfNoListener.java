/*
 * Declining the self update goes straight to the main screen, just as when no update is needed.
 */
package info.selnorex.appcenter;

import android.content.DialogInterface;

class UpdateSelfNoListener implements DialogInterface.OnClickListener {
	private final AppCenter appCenter;

	UpdateSelfNoListener(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void onClick(DialogInterface dialog, int which) {
		RemoteInTab.open(appCenter);
	}
}
