package info.selnorex;

import android.content.DialogInterface;

/** "No" of the cancel dialog: closes the dialog, the download goes on. */
public class KeepDownloadListener implements DialogInterface.OnClickListener {
	public KeepDownloadListener(PushAdActivity activity) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
