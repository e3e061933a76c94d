package info.selnorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The alarm set by GameServiceReceiver and GameService: runs GameService. */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("info.selnorex.runbackupservice".equals(intent.getAction())) {
			context.startService(new Intent(context, GameService.class));
		}
	}
}
