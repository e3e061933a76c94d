/*
 * Dismisses the dialog passed in at construction, not the clicked one, then finishes AppCenter.
 */
package info.selnorex.appcenter;

import android.content.DialogInterface;

class QuitYesListener implements DialogInterface.OnClickListener {
	private final AppCenter appCenter;
	private final DialogInterface dialog;

	QuitYesListener(AppCenter appCenter, DialogInterface dialog) {
		this.appCenter = appCenter;
		this.dialog = dialog;
	}

	public void onClick(DialogInterface d, int which) {
		dialog.dismiss();
		appCenter.finish();
	}
}
