/*
 * Works in AsyncTask's order: onPreExecute marks the activity as downloading and shows 0%,
 * doInBackground streams the file and publishes percentages, and onPostExecute records the
 * outcome. The activity's downloading flag is shared state. CancelDownloadListener clears it to
 * stop the read loop, and onPostExecute reads it to tell a cancel from a finished download.
 */
package info.selnorex;

import android.os.AsyncTask;

import info.selnorex.appcenter.Md5Handler;
import info.selnorex.game.snes_bssupermariousa3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Downloads the pushed apk to PushAdActivity.apkPath, checks its MD5 and offers it for install. */
public class ApkDownloadTask extends AsyncTask<Void, Integer, Boolean> {
	private final PushAdActivity activity;

	public ApkDownloadTask(PushAdActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.downloading = true;
		PushAdActivity.showDownloadProgress(activity, "0%");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			URLConnection connection = new URL(activity.pushUrl).openConnection();
			connection.setConnectTimeout(15000);
			int total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(PushAdActivity.apkPath);
			byte[] buffer = new byte[8192];
			int done = 0;
			int read;
			// The flag is checked before each read, so a cancel takes effect within one 8 KB
			// buffer.
			while (activity.downloading && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// When the length is unknown, getContentLength gives -1 and no percentages are
				// published; with a known length, 512 KB of 2 MB gives 25.
				if (total > 0) {
					publishProgress(done * 100 / total);
				}
			}
			out.close();
			in.close();
			if (!activity.downloading) {
				return false;
			}
			// An empty md5sum skips the check; otherwise the file's hash must match it, ignoring
			// letter case.
			return activity.md5sum.length() == 0
			        || activity.md5sum.equalsIgnoreCase(new Md5Handler().md5Calc(new File(PushAdActivity.apkPath)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		PushAdActivity.showDownloadProgress(activity, values[0] + "%");
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// A cleared flag means the cancel dialog stopped the download and is finishing the
		// activity, so nothing is shown.
		if (!activity.downloading) {
			return; // cancelled
		}
		activity.downloading = false;
		// DownloadClickListener uses finished to install again without downloading a second time.
		activity.finished = ok;
		if (ok) {
			PushAdActivity.installApk(activity);
		} else {
			activity.downloadButton.setBackgroundDrawable(activity.getResources().getDrawable(
			        R.drawable.push_download_green));
			activity.downloadButton.setText(R.string.push_download_failed);
		}
	}
}
