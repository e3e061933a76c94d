package info.selnorex;

import android.app.AlertDialog;
import android.content.DialogInterface;

/** "Yes" of the cancel dialog: stops the download and closes the push ad. */
public class CancelDownloadListener implements DialogInterface.OnClickListener {
	private final PushAdActivity activity;
	private final AlertDialog dialog;

	public CancelDownloadListener(PushAdActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	public void onClick(DialogInterface d, int which) {
		activity.downloading = false;
		dialog.dismiss();
		activity.finish();
	}
}
