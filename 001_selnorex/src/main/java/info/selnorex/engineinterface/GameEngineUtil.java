package info.selnorex.engineinterface;

import android.app.Activity;

import info.selnorex.happybay.engine.GameEngineInterface;

/** How the app reaches the engine library. */
public class GameEngineUtil {
	/** True once the engine was made in this process; a new engine jar then waits for the next start. */
	public static boolean mInited = false;

	/** The engine for an activity; its window is where the games are shown. */
	public static GameEngineInterface getEngineInterface(Activity activity) {
		GameEngineInterface engine = GameEngineInterface.getInstance(activity);
		mInited = true;
		return engine;
	}
}
