package info.selnorex.happybay.engine;

import java.io.File;

/**
 * Settings shared by the engines: the game being played, the screen, and the folders of the games
 * and of the downloaded core zips.
 */
public class GameEngineConfig {
	public static final String PERFORMANCE_OPTION_DEFAULT = "default";
	public static final String PERFORMANCE_OPTION_USEOLDCORE = "useoldcore";
	public static String PERFORMANCE_OPTION = PERFORMANCE_OPTION_DEFAULT;

	public static final String ENGINELIBLOCALPATH_MAME = "/sdcard/.zzcs/core1.zip";
	public static final String ENGINELIBLOCALPATH_NES = "/sdcard/.zzcs/core2.zip";
	public static final String ENGINELIBLOCALPATH_SNES = "/sdcard/.zzcs/core3.zip";
	public static final String ENGINELIBLOCALPATH_MD = "/sdcard/.zzcs/core5.zip";
	public static final String ENGINELIBLOCALPATH_GBA = "/sdcard/.zzcs/core6.zip";

	public static int CPU_FREQ;
	public static int mDpi;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	public static String mApkId;
	public static String mRomName;
	public static int mRomType;
	public static int mControllerType;
	public static boolean mHasSound = true;
	public static boolean mEraseFrame;

	public static String getDefaultZZCSDir() {
		return "/sdcard/.zzcs/";
	}

	/** The game's folder, where installGame puts its config.xml and ROM. */
	public static String getDefaultZZCSDir(String apkid) {
		return getDefaultZZCSDir() + apkid + "/";
	}

	/** The ROM folder that all MAME games share. */
	public static String getMameRomDir() {
		return getDefaultZZCSDir() + "roms/";
	}

	public static void ensureROMsDir(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}
}
