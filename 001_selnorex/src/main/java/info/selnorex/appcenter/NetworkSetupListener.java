/*
 * Dismisses the dialog it was built with, opens the wireless settings screen and finishes
 * AppCenter.
 */
package info.selnorex.appcenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class NetworkSetupListener implements DialogInterface.OnClickListener {
	private final AppCenter appCenter;
	private final DialogInterface dialog;

	NetworkSetupListener(AppCenter appCenter, DialogInterface dialog) {
		this.appCenter = appCenter;
		this.dialog = dialog;
	}

	public void onClick(DialogInterface d, int which) {
		dialog.dismiss();
		appCenter.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		appCenter.finish();
	}
}
