package info.selnorex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** GameService's handler on the main thread: message 0 says the push config fetch is over. */
public class GameServiceHandler extends Handler {
	private final GameService service;

	public GameServiceHandler(GameService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			GameService.checkPushSchedule(service);
		}
	}
}
