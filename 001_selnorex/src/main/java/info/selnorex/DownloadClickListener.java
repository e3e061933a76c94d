package info.selnorex;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** The push ad's download button: an apk is downloaded, then installed; another link opens in its viewer. */
public class DownloadClickListener implements View.OnClickListener {
	private final PushAdActivity activity;

	public DownloadClickListener(PushAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.isApkUrl()) {
			if (activity.downloading) {
				return;
			}
			if (activity.finished) {
				PushAdActivity.installApk(activity);
			} else {
				PushAdActivity.startDownload(activity);
			}
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.pushUrl)));
			activity.finish();
		}
	}
}
