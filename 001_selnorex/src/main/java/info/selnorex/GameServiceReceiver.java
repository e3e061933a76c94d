package info.selnorex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

public class GameServiceReceiver extends BroadcastReceiver {
	private static boolean isNetworkConnected(final Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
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

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent alarmIntent = new Intent(context, AlarmReceiver.class);
			alarmIntent.setAction("info.selnorex.runbackupservice");
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
			long firstTime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.ELAPSED_REALTIME, firstTime, sender);
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (isNetworkConnected(context)) {
				Intent alarmIntent = new Intent(context, AlarmReceiver.class);
				alarmIntent.setAction("info.selnorex.runbackupservice");
				PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
				long firstTime = SystemClock.elapsedRealtime();
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME, firstTime, sender);
			}
		}
	}
}
