package info.selnorex.appcenter;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Downloads the queued files one at a time on a worker thread and reports each result. */
public class DownloadQueueService extends Service {
	/** Told on the worker thread whether the file at path was downloaded. */
	interface Listener {
		void onDownloaded(String path, boolean ok);
	}

	class LocalBinder extends Binder {
		DownloadQueueService getService() {
			return DownloadQueueService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	// one worker at most, which ends when the queue is empty
	private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	void queue(String url, String path, Listener listener) {
		worker.execute(() -> listener.onDownloaded(path, download(url, path)));
	}

	private boolean download(String url, String path) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			AppUtils.setHttpHeader(this, connection);
			connection.setConnectTimeout(15000);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
