/*
 * Shows an error dialog with the top_error title and the aptoide_error message; its OK button,
 * through ServerErrorListener, only dismisses it and leaves the activity open.
 */
package info.selnorex.appcenter;

import android.app.AlertDialog;

import info.selnorex.game.snes_bssupermariousa3.R;

class LoadFailedTask implements Runnable {
	private final AppCenter appCenter;

	LoadFailedTask(AppCenter appCenter) {
		this.appCenter = appCenter;
	}

	public void run() {
		AlertDialog dialog = new AlertDialog.Builder(appCenter).create();
		dialog.setTitle(appCenter.getText(R.string.top_error));
		dialog.setMessage(appCenter.getText(R.string.aptoide_error));
		dialog.setButton(appCenter.getText(R.string.btn_ok), new ServerErrorListener(appCenter));
		dialog.show();
	}
}
