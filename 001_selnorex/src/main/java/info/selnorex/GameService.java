package info.selnorex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.stats.agent.AppStats;

import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.HttpHelper;
import info.selnorex.game.snes_bssupermariousa3.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GameService extends Service {
	// SharedPreferences
	SharedPreferences prefs = null;
	SharedPreferences.Editor editor;

	private PowerManager.WakeLock wakeLock;

	boolean pushEnabled = false;
	String[] pushMessages = new String[10];
	String[] pushUrls = new String[10];
	String[] pushImages = new String[10];
	String[] pushIcons = new String[10];
	String[] pushMd5sums = new String[10];
	int[] pushApkSizes = new int[10];
	String[] pushRelatedApks = new String[10];
	int[] pushTypes = new int[10];

	int pushCount = 0;
	int pushIndex = 0;
	Handler handler;
	
	

	int retryDays = 1;
	int pushIntervalDays = 7;
	int fallbackIntervalDays = 7;
	final int initialFlag = 0;
	private final String storageDir;

	public GameService() {
		storageDir = Environment.getExternalStorageDirectory().getPath();
		handler = new GameServiceHandler(this);
	}

	final void scheduleAlarm(int days) {
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += days * 24 * 60 * 60 * 1000;
		Intent alarmIntent = new Intent(GameService.this, AlarmReceiver.class);
		alarmIntent.setAction("info.selnorex.runbackupservice");
		PendingIntent sender = PendingIntent.getBroadcast(GameService.this, 0, alarmIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		am.set(AlarmManager.ELAPSED_REALTIME, firstTime, sender);
	}

	static void checkPushSchedule(GameService service) {
		if (service.pushEnabled && service.isNetworkAvailable()) {
			long interval = AlarmManager.INTERVAL_DAY * service.pushIntervalDays;
			long lastPushTime = service.prefs.getLong("lastpushtime", System.currentTimeMillis());
			long now = System.currentTimeMillis();
			if (now - lastPushTime >= interval) {
				service.saveLastPushTime();
				if (service.showPushNotification()) {
					service.scheduleAlarm(service.pushIntervalDays > 0 ? service.retryDays
					        : service.fallbackIntervalDays);
				} else {
					service.scheduleAlarm(service.retryDays);
				}
			} else {
				long remaining = interval + lastPushTime - now;
				if (remaining > AlarmManager.INTERVAL_DAY) {
					service.scheduleAlarm(service.retryDays);
				} else {
					// wake up exactly when the push interval is over
					long firstTime = remaining + SystemClock.elapsedRealtime();
					Intent alarmIntent = new Intent(service, AlarmReceiver.class);
					alarmIntent.setAction("info.selnorex.runbackupservice");
					PendingIntent sender = PendingIntent.getBroadcast(service, 0, alarmIntent, 0);
					AlarmManager am = (AlarmManager) service.getSystemService(ALARM_SERVICE);
					am.cancel(sender);
					am.set(AlarmManager.ELAPSED_REALTIME, firstTime, sender);
				}
			}
		} else {
			service.scheduleAlarm(service.retryDays);
		}
	}

	final boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) this
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (null != info && info.isAvailable()) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	static boolean downloadFile(String sUrl, String filePath) {
		boolean result = false;
		BufferedInputStream getit = null;
		FileOutputStream saveit = null;
		try {
			URL url = new URL(sUrl + "?" + System.currentTimeMillis());
			getit = new BufferedInputStream(url.openStream());

			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			saveit = new FileOutputStream(filePath);
			BufferedOutputStream bout = new BufferedOutputStream(saveit, 8096);
			byte data[] = new byte[8096];
			int readed = 0;
			readed = getit.read(data, 0, 8096);
			while (readed != -1) {
				bout.write(data, 0, readed);
				readed = getit.read(data, 0, 8096);
			}

			bout.close();
			getit.close();
			saveit.close();
			result = true;
		} catch (Exception e) {
			AppUtils.closeQuietly(getit, saveit);
		}

		return result;
	}

	final void saveLastPushTime() {
		long lastPushTime = System.currentTimeMillis();
		editor.putLong("lastpushtime", lastPushTime);
		editor.commit();
	}

	static void fetchPushConfig(GameService service) {
		try {
			PackageInfo packageInfo = service.getPackageManager().getPackageInfo(
			        service.getPackageName(), 0);
			String configUrl = "https://service.example/client/1/config/" + service.getPackageName()
			        + "/" + packageInfo.versionCode + "/";
			HttpResponse response = HttpHelper.executeGet(configUrl + "?" + System.currentTimeMillis());
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				String content = EntityUtils.toString(response.getEntity());
				response.getEntity().consumeContent();
				JSONObject version = new JSONObject(content).getJSONObject("version");

				try {
					service.pushEnabled = version.getBoolean("pushconfig");
				} catch (Exception e) {
					service.pushEnabled = false;
				}

				if (service.pushEnabled) {
					try {
						service.pushIntervalDays = version.getInt("pushconfig_interval");
					} catch (Exception e) {
						service.pushIntervalDays = 7;
					}

					for (int i = 0; i < 10; i++) {
						// the first missing url ends the list
						try {
							service.pushUrls[i] = version.getString("push_url" + i);
						} catch (Exception e) {
							service.pushUrls[i] = "http://m.games.example/home/index.html";
							break;
						}
						service.pushCount++;

						try {
							service.pushMessages[i] = version.getString("push_msg" + i);
						} catch (Exception e) {
							service.pushMessages[i] = "Play Awesome Free Games";
						}
						try {
							service.pushImages[i] = version.getString("push_image" + i);
						} catch (Exception e) {
							service.pushImages[i] = "http://m.games.example/push/default.png";
						}
						try {
							service.pushIcons[i] = version.getString("push_icon" + i);
						} catch (Exception e) {
							service.pushIcons[i] = "http://m.games.example/push/icon.png";
						}
						try {
							service.pushTypes[i] = version.getInt("push_type" + i);
						} catch (Exception e) {
							service.pushTypes[i] = 0;
						}
						try {
							service.pushMd5sums[i] = version.getString("push_md5sum" + i);
						} catch (Exception e) {
							service.pushMd5sums[i] = "";
						}
						try {
							service.pushApkSizes[i] = version.getInt("push_apksize" + i);
						} catch (Exception e) {
							service.pushApkSizes[i] = 0;
						}
						try {
							service.pushRelatedApks[i] = version.getString("push_relatedapk" + i);
						} catch (Exception e) {
							service.pushRelatedApks[i] = "";
						}
					}
				}
			}
		} catch (Exception e) {
		}

		if (service.pushEnabled) {
			if (service.pushCount > 0) {
				service.pushIndex = (int) (Math.random() * 1000.0 % service.pushCount);
			}
			if (service.pushCount == 0 || service.pushUrls[service.pushIndex].length() == 0) {
				service.pushEnabled = false;
			}
		}
		if (service.pushEnabled) {
			String lastImage = service.prefs.getString("lastpushimage", "");
			File imageFile = new File(AppStorage.getPushImagePath());
			if (!service.pushImages[service.pushIndex].equals(lastImage) || !imageFile.exists()) {
				if (!downloadFile(service.pushImages[service.pushIndex], AppStorage.getPushImagePath())) {
					service.pushEnabled = false;
				} else {
					service.editor.putString("lastpushimage", service.pushImages[service.pushIndex]);
					service.editor.commit();
				}
			}

			File iconFile = new File(AppStorage.getPushIconPath());
			String lastIcon = service.prefs.getString("lastpushicon", "");
			if (!service.pushIcons[service.pushIndex].equals(lastIcon) || !iconFile.exists()) {
				if (!downloadFile(service.pushIcons[service.pushIndex], AppStorage.getPushIconPath())) {
					service.pushEnabled = false;
				} else {
					service.editor.putString("lastpushicon", service.pushIcons[service.pushIndex]);
					service.editor.commit();
				}
			}
		}

		Message message = new Message();
		message.what = 0;
		service.handler.sendMessage(message);
	}

	private boolean isOtherPushAppInstalled() {
		boolean exists = false;
		final String packageName = getPackageName();
		final String pushPath = AppStorage.getStoragePath() + "/.zzcs/push";
		File pushDir = new File(pushPath);
		if (pushDir.exists()) {
			File[] files = pushDir.listFiles();
			for (File file : files) {
				if (file.isFile() && !file.getName().equals(packageName)) {
					final String apkPackage = file.getName();
					// check if this apk is installed
					try {
						PackageInfo packageInfo = getPackageManager().getPackageInfo(apkPackage, 0);
						if (null != packageInfo) {
							exists = true;
							break;
						} else {
							file.delete();
						}
					} catch (Exception e) {
						file.delete();
					}
				}
			}
		}

		// register this package in the push folder
		if (!exists) {
			try {
				File file = new File(pushPath + "/" + packageName);
				file.createNewFile();
			} catch (Exception e) {
			}
		}
		return exists;
	}

	final boolean showPushNotification() {
		boolean showed = false;

		// check if related apk exists
		String[] relatedApks = this.pushRelatedApks[pushIndex].split(":");
		for (String apk : relatedApks) {
			try {
				PackageInfo packageInfo = this.getPackageManager().getPackageInfo(apk, 0);
				if (null != packageInfo) {
					return showed;
				}
			} catch (Exception e) {
			}
		}

		AppStats.onEvent(this, "sendRecallNotification", getPackageName());
		final String recallImagePath = AppStorage.getPushIconPath();
		Bitmap bitmap = BitmapFactory.decodeFile(recallImagePath);
		RemoteViews notificationView = new RemoteViews(getPackageName(),
		        R.layout.suggest_notification);
		notificationView.setImageViewBitmap(R.id.suggest_notification_icon, bitmap);
		notificationView.setTextViewText(R.id.suggest_notification_text, pushMessages[pushIndex]);

		try {

			// Create the PendingIntent
			Intent notificationIntent;
			if (pushTypes[pushIndex] == 1) {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse(pushUrls[pushIndex]));
			} else {
				notificationIntent = new Intent(GameService.this, PushAdActivity.class);
				notificationIntent.putExtra("pushurl", pushUrls[pushIndex]);
				notificationIntent.putExtra("pushmd5sum", pushMd5sums[pushIndex]);
				notificationIntent.putExtra("pushapksize", pushApkSizes[pushIndex]);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}

			PendingIntent intent = PendingIntent.getActivity(GameService.this,
			        (int) System.currentTimeMillis(), notificationIntent, 0);

			// Create the Notification
			Notification notification = new Notification(R.drawable.push_gift,
			        pushMessages[pushIndex], System.currentTimeMillis());
			notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR);
			notification.contentView = notificationView;
			notification.contentIntent = intent;

			// show the notification
			NotificationManager nm = (NotificationManager) GameService.this
			        .getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(10010);
			nm.notify(10010, notification);
			showed = true;
		} catch (Exception e) {
		}
		return showed;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		PowerManager pman = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pman.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
		        | PowerManager.ON_AFTER_RELEASE, "Full Power");
		if (prefs == null) {
			prefs = getSharedPreferences("appcenter_prefs", MODE_PRIVATE);
			editor = prefs.edit();
		}

		File file = new File(storageDir);
		if (!file.exists() || !file.canWrite()) {
			long firstTime = SystemClock.elapsedRealtime();
			firstTime += 1000 * 60 * 5;
			Intent alarmIntent = new Intent(GameService.this, AlarmReceiver.class);
			alarmIntent.setAction("info.selnorex.runbackupservice");
			PendingIntent sender = PendingIntent.getBroadcast(GameService.this, 0, alarmIntent, 0);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(sender);
			am.set(AlarmManager.ELAPSED_REALTIME, firstTime, sender);
			return;
		}
		pushCount = 0;
		pushIndex = 0;

		int runTimes = prefs.getInt("runServiceCount", 0);
		if (runTimes == 0) {
			saveLastPushTime();
		}

		// running times++
		editor.putInt("runServiceCount", runTimes + 1);
		editor.commit();

		AppStorage.ensureDir(AppStorage.getStoragePath() + "/.zzcs");
		AppStorage.ensureDir(AppStorage.getStoragePath() + "/.zzcs/push");

		boolean existsOtherApp = isOtherPushAppInstalled();

		if (existsOtherApp) {
			scheduleAlarm(retryDays);
		} else if (isNetworkAvailable()) {
			new Thread(new ConfigFetchTask(GameService.this)).start();
		} else {
			scheduleAlarm(retryDays);
		}

	}

}
