/*
 * Dismisses the quit dialog and leaves AppCenter running.
 */
package info.selnorex.appcenter;

import android.content.DialogInterface;

class QuitNoListener implements DialogInterface.OnClickListener {
	QuitNoListener(AppCenter appCenter) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
