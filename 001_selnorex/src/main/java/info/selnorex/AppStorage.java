package info.selnorex;

import android.os.Environment;

import java.io.File;

/** State of the launcher shared by its screens, and the storage paths of the app. */
public class AppStorage {
	public static boolean initialized = false;
	public static boolean fromShortcut = false;
	public static int dpi;
	public static String webAddress;
	public static String enginePath;
	public static int screenWidth;

	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getPushImagePath() {
		return getStoragePath() + "/.zzcs/pushimage.png";
	}

	public static String getPushIconPath() {
		return getStoragePath() + "/.zzcs/pushicon.png";
	}

	public static void ensureDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
