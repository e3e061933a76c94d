/*
 * Only dismisses the error dialog; the activity behind it stays open.
 */
package info.selnorex.appcenter;

import android.content.DialogInterface;

class ServerErrorListener implements DialogInterface.OnClickListener {
	ServerErrorListener(AppCenter appCenter) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
