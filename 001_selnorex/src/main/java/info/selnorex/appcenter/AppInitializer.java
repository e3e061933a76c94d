package info.selnorex.appcenter;

import info.selnorex.AppStorage;

public class AppInitializer {
	/** Creates the app's .zzcs storage folder that the downloads write into. */
	public static void init() {
		AppStorage.ensureDir(AppStorage.getStoragePath() + "/.zzcs");
	}
}
