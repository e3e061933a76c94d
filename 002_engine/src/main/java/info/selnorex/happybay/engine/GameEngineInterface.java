/*
 * Manages emulator engines and the games that run on them: it installs downloaded engine and game
 * zip archives into app storage, tracks installed engine versions in SharedPreferences, and starts
 * a game by handing control to one engine object. Engine and game kinds are identified by integer
 * type codes: 1 for MAME, 2 for NES, 3 for SNES, 5 for MD and 6 for GBA. installEngine checks an
 * engine zip against a fixed MD5, unpacks it into the private files directory and loads
 * libzzcsengine.so from there. loadRom writes the ROM details into GameEngineConfig's static
 * fields, destroys the engine that was running and makes the chosen engine current. The lifecycle,
 * screenshot and save-state calls are then forwarded to that current engine.
 */
package info.selnorex.happybay.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.Md5Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hands out one shared instance through getInstance. The engine fields are static, so any instance
 * made with the public constructor still shares the same engines and current engine.
 */
public class GameEngineInterface {
	private static GameEngineInterface mInterface;
	/**
	 * Creates the instance lazily on the first call. Only the Context passed on that first call is
	 * kept, and later arguments are ignored.
	 */
	public static GameEngineInterface getInstance(Context ctx) {
		if (null == mInterface)
			mInterface = new GameEngineInterface(ctx);
		return mInterface;
	}
	

	/**
	 * Used for the files directory and preferences, and cast to Activity in readMetric, so it must
	 * be an Activity before loadRom or readMetric is called.
	 */
	private Context mCtx; 
	/**
	 * Points to the engine chosen by the latest loadRom, and stays null until then. Every
	 * forwarding method except loadKeyboardSettings checks it for null first.
	 */
	private static GameEngine mCurrentEngine;
	/**
	 * Each engine is created the first time its ROM type is loaded and is reused by later loadRom
	 * calls.
	 */
	private static MameEngine mMameEngine;
	private static NesEngine mNesEngine;
	private static SNesEngine mSNesEngine;
	private static MdEngine mMdEngine;
	private static GBAEngine mGBAEngine;
	
	/**
	 * Stored here and passed to the engine in loadRom, so it must be set before loadRom for the
	 * engine to receive it.
	 */
	private SaveLoadListener mSaveLoadListener;
	
	/**
	 * 0xC000 is 49152 bytes, used for both the read buffer and the output buffer when unpacking
	 * engine zips.
	 */
	public final static int BUFFER_SIZE = 0xC000;
	
	/**
	 * Tries to load the native library, then opens the "appcenter_prefs" file used by
	 * updateEngineVer and needUpdateEngineLib.
	 */
	public GameEngineInterface(Context ctx)
	{
		mCtx=ctx;
		// System.load needs an absolute path. Before the first engine zip is installed the engine
		// library is not there yet; installEngine loads it once a zip has brought it.
		try {
			System.load(ctx.getFilesDir().getAbsolutePath()+"/libzzcsengine.so");
		} catch (UnsatisfiedLinkError e) {
		}

		// A single editor is kept for the whole lifetime of the object, and updateEngineVer
		// commits through it.
		sPref = mCtx.getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
		prefEdit = sPref.edit();
		
		// Copies the stored CPU frequency into the global config, with 0 when nothing has been
		// saved.
		GameEngineConfig.CPU_FREQ = sPref.getInt("cpufreq", 0);
	}
	/**
	 * Returns the expected checksum of each engine zip. installEngine skips the checksum test when
	 * this returns the empty string, which happens for any unknown type.
	 */
	public String getEngineMd5(int engineType)
	{
		if (engineType == 2) // NES
			return "91fba062b25c62735155e4e02c51c7ba";
		else if (engineType == 1) // MAME
			return "4e6b1c18021c7ce53e1e846c17c7440e";
		else if (engineType == 3) // SNES
			return "c0df089fa80bf1a456f6fed38b8a1243";
		else if (engineType == 5) // MD
			return "d7918fbee832cc52118cd995dc580031";
		else if (engineType == 6) // GBA
			return "985614eb65338d1ddbd2362ca8910545";
		return "";
	}
	/**
	 * Uses the same paths as getEngineZipFilePath but returns "" instead of null for unknown
	 * types.
	 */
	public String getEngineLocalpath(int engineType)
	{
		if (engineType == 2)
			return GameEngineConfig.ENGINELIBLOCALPATH_NES;
		else if (engineType == 1)
			return GameEngineConfig.ENGINELIBLOCALPATH_MAME;
		else if (engineType == 3)
			return GameEngineConfig.ENGINELIBLOCALPATH_SNES;
		else if (engineType == 5)
			return GameEngineConfig.ENGINELIBLOCALPATH_MD;
		else if (engineType == 6)
			return GameEngineConfig.ENGINELIBLOCALPATH_GBA;
		return "";
	}
	/**
	 * Returns the archive name "core" plus the type code plus ".zip", for example "core5.zip" for
	 * type 5, or "" for unknown types.
	 */
	public String getEngineRemotePath(int engineType)
	{
		if (engineType == 2)
			return "core2.zip";
		else if (engineType == 1)
			return "core1.zip";
		else if (engineType == 3)
			return "core3.zip";
		else if (engineType == 5)
			return "core5.zip";
		else if (engineType == 6)
			return "core6.zip";
		return "";
	}
	
	/**
	 * Unpacks a downloaded game archive at destpath for package type pkgtype. config.xml goes to
	 * the game's own directory and ROM entries with the type's extension are extracted as well;
	 * all other entries are skipped. Four empty placeholder files named after apkid are then
	 * created, and the archive is deleted. The method returns true on success, and false for an
	 * unknown type or any exception.
	 */
	public boolean installGame(String apkid, int pkgtype, String destpath)
	{
		// MAME ROMs go to the shared MAME ROM directory rather than the per-game directory that
		// the other types use.
		if( pkgtype == 1 ) // MAME
		{
			ZipInputStream inZip = null;
			FileOutputStream out = null;
			try
			{
				File localfile = new File(destpath);
				FileInputStream input = new FileInputStream(localfile);
				inZip = new ZipInputStream(input);
				ZipEntry zipEntry = null;
				String szName = "";
				byte[] tmp=new byte[4096];
				int len;
				if (inZip != null)
				{
					while ((zipEntry = inZip.getNextEntry()) != null)
					{
						{
							szName = zipEntry.getName();
							String extractFilePath = "";
							// Only an entry named exactly config.xml at the top of the archive
							// matches. An entry inside a folder of the archive falls through to
							// the extension test.
							if( szName.equals("config.xml") )
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
							}
							else
							if( szName.endsWith(".zip"))
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getMameRomDir());
								extractFilePath = GameEngineConfig.getMameRomDir() + szName;
								// Rejects entry names that resolve outside the ROM directory. For
								// example, "../x.zip" becomes "" here and is skipped. If
								// canonicalising the path throws, the whole install returns false.
								if (!isInsideDir(GameEngineConfig.getMameRomDir(), new File(extractFilePath)))
									extractFilePath = "";
							}
							// An empty path means the entry is skipped. getNextEntry then moves
							// past its unread data.
							if( extractFilePath.length() > 0 )
							{
								File file = new File(extractFilePath);
								// Only creates the file when it is missing. The stream opened next
								// truncates an existing file.
								file.createNewFile();
								out = new FileOutputStream(file);
								while (true)
								{
									// Reading from the ZipInputStream returns -1 at the end of the
									// current entry, not at the end of the archive, so each loop
									// copies exactly one entry.
									len = inZip.read(tmp);
									if (len == -1)
										break;
									out.write(tmp, 0, len);
									out.flush();
								}
								out.close();
							}
						}
					}
					inZip.close();
					
					// create empty placeholder files
					new File(GameEngineConfig.getMameRomDir()+apkid+".zip").createNewFile();
					new File(GameEngineConfig.getMameRomDir()+apkid+".nes").createNewFile();
					new File(GameEngineConfig.getMameRomDir()+apkid+".rom").createNewFile();
					new File(GameEngineConfig.getMameRomDir()+apkid+".exe").createNewFile();
					
					// The downloaded archive is removed only on success. After an exception it
					// stays where it was.
					if (localfile.exists())
						localfile.delete();
					return true;
				}
			}catch(Exception e)
			{
				// Closes whatever was opened before the failure. Files already extracted are left
				// in place.
				AppUtils.closeQuietly(inZip, out);
			}
			return false;
		}
		else if (pkgtype == 2) // NES
		{
			ZipInputStream inZip = null;
			FileOutputStream out = null;
			try
			{
				File localfile = new File(destpath);
				FileInputStream input = new FileInputStream(localfile);
				inZip = new ZipInputStream(input);
				ZipEntry zipEntry = null;
				String szName = "";
				byte[] tmp=new byte[4096];
				int len;
				if (inZip != null)
				{
					while ((zipEntry = inZip.getNextEntry()) != null)
					{
						{
							szName = zipEntry.getName();
							String extractFilePath = "";
							if( szName.equals("config.xml") )
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
							}
							else
							if( szName.endsWith(".nes"))
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								// NES ROMs and config.xml both go to the per-game directory, and
								// the containment check is made against that directory.
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + szName;
								if (!isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkid), new File(extractFilePath)))
									extractFilePath = "";
							}
							if( extractFilePath.length() > 0 )
							{
								File file = new File(extractFilePath);
								file.createNewFile();
								out = new FileOutputStream(file);
								while (true)
								{
									len = inZip.read(tmp);
									if (len == -1)
										break;
									out.write(tmp, 0, len);
									out.flush();
								}
								out.close();
							}
						}
					}
					inZip.close();
					
					// create empty placeholder files
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".zip").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".nes").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".rom").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".exe").createNewFile();
					
					if (localfile.exists())
						localfile.delete();
					return true;
				}
			}catch(Exception e)
			{
				AppUtils.closeQuietly(inZip, out);
			}
			return false;
		}
		else if (pkgtype == 3) // SNES
		{
			ZipInputStream inZip = null;
			FileOutputStream out = null;
			try
			{
				File localfile = new File(destpath);
				FileInputStream input = new FileInputStream(localfile);
				inZip = new ZipInputStream(input);
				ZipEntry zipEntry = null;
				String szName = "";
				byte[] tmp=new byte[4096];
				int len;
				if (inZip != null)
				{
					while ((zipEntry = inZip.getNextEntry()) != null)
					{
						{
							szName = zipEntry.getName();
							String extractFilePath = "";
							if( szName.equals("config.xml") )
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
							}
							else
							if( szName.endsWith(".zip"))
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + szName;
								if (!isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkid), new File(extractFilePath)))
									extractFilePath = "";
							}
							if( extractFilePath.length() > 0 )
							{
								File file = new File(extractFilePath);
								file.createNewFile();
								out = new FileOutputStream(file);
								while (true)
								{
									len = inZip.read(tmp);
									if (len == -1)
										break;
									out.write(tmp, 0, len);
									out.flush();
								}
								out.close();
							}
						}
					}
					inZip.close();
					
					// create empty placeholder files
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".zip").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".nes").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".rom").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".exe").createNewFile();
					
					if (localfile.exists())
						localfile.delete();
					return true;
				}
			}catch(Exception e)
			{
				AppUtils.closeQuietly(inZip, out);
			}
			return false;
		}
		else if (pkgtype == 5) // MD
		{
			ZipInputStream inZip = null;
			FileOutputStream out = null;
			try
			{
				File localfile = new File(destpath);
				FileInputStream input = new FileInputStream(localfile);
				inZip = new ZipInputStream(input);
				ZipEntry zipEntry = null;
				String szName = "";
				byte[] tmp=new byte[4096];
				int len;
				if (inZip != null)
				{
					while ((zipEntry = inZip.getNextEntry()) != null)
					{
						{
							szName = zipEntry.getName();
							String extractFilePath = "";
							if( szName.equals("config.xml") )
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
							}
							else
							if( szName.endsWith(".zip"))
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + szName;
								if (!isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkid), new File(extractFilePath)))
									extractFilePath = "";
							}
							if( extractFilePath.length() > 0 )
							{
								File file = new File(extractFilePath);
								file.createNewFile();
								out = new FileOutputStream(file);
								while (true)
								{
									len = inZip.read(tmp);
									if (len == -1)
										break;
									out.write(tmp, 0, len);
									out.flush();
								}
								out.close();
							}
						}
					}
					inZip.close();
					
					// create empty placeholder files
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".zip").createNewFile();
					// The MD placeholders use .smc where the NES and SNES branches use .nes.
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".smc").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".rom").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".exe").createNewFile();
					
					if (localfile.exists())
						localfile.delete();
					return true;
				}
			}catch(Exception e)
			{
				AppUtils.closeQuietly(inZip, out);
			}
			return false;
		}
		else if (pkgtype == 6) // GBA
		{
			ZipInputStream inZip = null;
			FileOutputStream out = null;
			try
			{
				File localfile = new File(destpath);
				FileInputStream input = new FileInputStream(localfile);
				inZip = new ZipInputStream(input);
				ZipEntry zipEntry = null;
				String szName = "";
				byte[] tmp=new byte[4096];
				int len;
				if (inZip != null)
				{
					while ((zipEntry = inZip.getNextEntry()) != null)
					{
						{
							szName = zipEntry.getName();
							String extractFilePath = "";
							if( szName.equals("config.xml") )
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
							}
							else
							if( szName.endsWith(".gba"))
							{
								GameEngineConfig.ensureROMsDir(GameEngineConfig.getDefaultZZCSDir(apkid));
								extractFilePath = GameEngineConfig.getDefaultZZCSDir(apkid) + szName;
								if (!isInsideDir(GameEngineConfig.getDefaultZZCSDir(apkid), new File(extractFilePath)))
									extractFilePath = "";
							}
							if( extractFilePath.length() > 0 )
							{
								File file = new File(extractFilePath);
								file.createNewFile();
								out = new FileOutputStream(file);
								while (true)
								{
									len = inZip.read(tmp);
									if (len == -1)
										break;
									out.write(tmp, 0, len);
									out.flush();
								}
								out.close();
							}
						}
					}
					inZip.close();
					
					// create empty placeholder files
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".zip").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".smc").createNewFile();
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".rom").createNewFile();
					// GBA gets a .gba placeholder in place of .exe. Because this has the same name
					// as removeGame's target when romname equals apkid, that removal deletes the
					// placeholder.
					new File(GameEngineConfig.getDefaultZZCSDir(apkid)+apkid+".gba").createNewFile();
					
					if (localfile.exists())
						localfile.delete();
					return true;
				}
			}catch(Exception e)
			{
				AppUtils.closeQuietly(inZip, out);
			}
			return false;
		}
		// Unknown package types install nothing.
		return false;
	}
	/**
	 * Deletes the game's config.xml and its ROM file, mirroring where installGame put them. The
	 * ROM name comes from romname, not apkid, and files that are missing are ignored. Placeholder
	 * files are not removed unless their name matches the ROM path.
	 */
	public void removeGame(int pkgtype, String apkid, String romname)
	{
		if( pkgtype == 1 ) // MAME
		{
			String tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
			File file = new File(tmp);
			if (file.exists())
				file.delete();

			// MAME ROMs are looked up in the shared ROM directory, and the other types in the
			// per-game directory.
			tmp = GameEngineConfig.getMameRomDir() + romname + ".zip";
			file = new File(tmp);
			if (file.exists())
				file.delete();
		}
		else if (pkgtype == 2) // NES
		{
			String tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
			File file = new File(tmp);
			if (file.exists())
				file.delete();

			tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + romname + ".nes";
			file = new File(tmp);
			if (file.exists())
				file.delete();
		}
		else if (pkgtype == 3) // SNES
		{
			String tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
			File file = new File(tmp);
			if (file.exists())
				file.delete();

			tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + romname + ".zip";
			file = new File(tmp);
			if (file.exists())
				file.delete();
		}
		else if (pkgtype == 5) // MD
		{
			String tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
			File file = new File(tmp);
			if (file.exists())
				file.delete();

			tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + romname + ".zip";
			file = new File(tmp);
			if (file.exists())
				file.delete();
		}
		else if (pkgtype == 6) // GBA
		{
			String tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + "config.xml";
			File file = new File(tmp);
			if (file.exists())
				file.delete();

			tmp = GameEngineConfig.getDefaultZZCSDir(apkid) + romname + ".gba";
			file = new File(tmp);
			if (file.exists())
				file.delete();
		}
	}
		
	/**
	 * Returns a fixed number per engine type, or 0 for unknown types.
	 */
	public int getEngineSize(int engineType)
	{
		if (engineType == 2)
			return 254077;
		else if (engineType == 1)
			return 3627822;
		else if (engineType == 3)
			return 999249;
		else if (engineType == 5)
			return 117914;
		else if (engineType == 6)
			return 332953;
		return 0;
	}
	/**
	 * Verifies and installs the engine zip already placed at the type's local path, then loads the
	 * native library it contains.
	 */
	public boolean installEngine(int engineType)
	{
		Md5Handler hasher = new Md5Handler();
		String srcpath=getEngineZipFilePath(engineType);
		// Unknown types have no path and fail at once.
		if (srcpath==null) return false;
		
        File zipfile=new File(srcpath);
        if (!zipfile.exists()) return false;
        // An empty expected checksum disables the check. Otherwise the MD5 of the file must match
        // it, ignoring case, and on a mismatch the zip is left on disk.
        if (getEngineMd5(engineType).length()>0)
        {
			String md5 = hasher.md5Calc(zipfile);
			if (!md5.equalsIgnoreCase(getEngineMd5(engineType))) 
				return false;
        }
		
		// Only a successful unpack records the engine version, so needUpdateEngineLib keeps
		// returning true after a failed install.
		boolean ret = realInstallEngine(srcpath);
		if (ret)
		{
			updateEngineVer(engineType);
			File lib = new File(mCtx.getFilesDir(), "libzzcsengine.so");
			if (lib.exists())
				System.load(lib.getAbsolutePath());
		}
		// Reached after both success and failure of the unpack, so the zip is deleted in both
		// cases.
		File tmpzip = new File(srcpath);
		if (tmpzip.exists())
			tmpzip.delete();
		return ret;
	}
	
	/**
	 * Extracts every entry of the zip into the app's files directory, keeping the folder
	 * structure. It returns false if any exception occurs, and entries extracted before it remain.
	 */
	private boolean realInstallEngine(String srcpath)
	{
		
        File zipfile=new File(srcpath);
        
        InputStream is;
        boolean ret = false;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        
		try {
			is = new FileInputStream(zipfile);
			zis = new ZipInputStream(
                    new BufferedInputStream(is));

			ZipEntry ze;
			
			byte data[] = new byte[BUFFER_SIZE];
			
			// Engine files are unpacked into the app's private files directory. This is where the
			// constructor, and installEngine after it, load libzzcsengine.so from.
			String destination = mCtx.getFilesDir().getAbsolutePath();

			// Entries whose paths resolve outside the destination, such as "../x.so", are skipped
			// rather than written. The same check applies to directory entries.
			while ((ze = zis.getNextEntry()) != null) {

			    if (ze.isDirectory()) {
			        File fmd = new File(destination + File.separator + ze.getName());
			        if (!isInsideDir(destination, fmd))
			            continue;
			        fmd.mkdirs();
			        continue;
			    }

			    int count;
			    
				String destFN = destination + File.separator + ze.getName();
				File engine = new File(destFN);
				if (!isInsideDir(destination, engine))
					continue;
				// Deleting the old file first makes the new file replace it outright, rather than
				// writing over it in place.
				if (engine.exists())
					engine.delete();
				fos = new FileOutputStream(destFN);
			    BufferedOutputStream dest = new BufferedOutputStream(fos,
			        BUFFER_SIZE);
			    // Copies the current entry in chunks of up to BUFFER_SIZE bytes until the
			    // ZipInputStream reports the end of that entry.
			    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
			        dest.write(data, 0, count);
			    }
			    dest.flush();
			    dest.close();

			}
			zis.close();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.closeQuietly(zis, fos);
			ret = false;
		}
		
		return ret;
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Throws IOException
	 * if canonicalisation fails.
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		// The trailing separator stops sibling directories from matching. For example, base
		// "/data/roms" must not accept "/data/roms2/a.zip", and "/data/roms/" rejects it.
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	/**
	 * Returns null for unknown types, which installEngine treats as failure.
	 */
	private String getEngineZipFilePath(int engineType)
	{
		if (engineType == 2)
			return GameEngineConfig.ENGINELIBLOCALPATH_NES;
		else if (engineType == 1)
			return GameEngineConfig.ENGINELIBLOCALPATH_MAME;
		else if (engineType == 3)
			return GameEngineConfig.ENGINELIBLOCALPATH_SNES;
		else if (engineType == 5)
			return GameEngineConfig.ENGINELIBLOCALPATH_MD;
		else if (engineType == 6)
			return GameEngineConfig.ENGINELIBLOCALPATH_GBA;
		return null;
	}
    
	/**
	 * Returns true for each type code from 0 through 6 and false for any other value.
	 */
	public boolean isGameSupported(int gameType)
	{
		if (gameType == 0) return true;
		if (gameType == 2) return true;
		if (gameType == 1) return true;
		if (gameType == 3) return true;
		if (gameType == 4) return true;
		if (gameType == 5) return true;
		if (gameType == 6) return true;
		return false;
	}
	/**
	 * Returns true for every type, so needUpdateEngineLib depends only on the stored version.
	 */
	public boolean isLibExist(int engineType)
	{
		 return true;
	}
	private SharedPreferences sPref;
	private SharedPreferences.Editor prefEdit;
	/**
	 * Stores the installed version for the engine type, 10 for MD and 1 for the others. These
	 * values match the thresholds in needUpdateEngineLib.
	 */
	private void updateEngineVer(int engineType)
	{
		if (engineType == 2)
			prefEdit.putInt("enginever_nes", 1);
		else if (engineType == 1)
			prefEdit.putInt("enginever_mame", 1);
		else if (engineType == 3)
			prefEdit.putInt("enginever_snes", 1);
		else if (engineType == 5)
			prefEdit.putInt("enginever_md", 10);
		else if (engineType == 6)
			prefEdit.putInt("enginever_gba", 1);
		// Commits even for an unknown type, when nothing was put.
		prefEdit.commit();
	}
	/**
	 * Reports whether the stored version for the type is below its required value. For example, a
	 * stored enginever_md of 1 is under 10 and returns true, and a missing key reads as 0 and also
	 * returns true. Type 0 and unknown types return false.
	 */
	public boolean needUpdateEngineLib(int engineType)
	{
		if (engineType == 0)
		{
			return false;
		}
		
		if (engineType == 2)
		{
			int ver =  sPref.getInt("enginever_nes", 0);
			if (ver >= 1 && isLibExist(2))
				return false;
			return true;
		}
		else if (engineType == 1)
		{
			int ver =  sPref.getInt("enginever_mame", 0);
			if (ver >= 1 && isLibExist(1))
				return false;
			return true;
		}
		else if (engineType == 3)
		{
			int ver =  sPref.getInt("enginever_snes", 0);
			if (ver >= 1 && isLibExist(3))
				return false;
			return true;
		}
		else if (engineType == 5)
		{
			int ver =  sPref.getInt("enginever_md", 0);
			if (ver >= 10 && isLibExist(5))
				return false;
			return true;
		}
		else if (engineType == 6)
		{
			int ver =  sPref.getInt("enginever_gba", 0);
			if (ver >= 1 && isLibExist(6))
				return false;
			return true;
		}
		return false;
	}
	
	public void readMetric() {
		// Requires mCtx to be an Activity. The screen size and density are written to global
		// config fields that the engines read.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mCtx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		GameEngineConfig.mDpi = dm.densityDpi;
		GameEngineConfig.SCREEN_WIDTH = dm.widthPixels;
		GameEngineConfig.SCREEN_HEIGHT = dm.heightPixels;
	}

	/**
	 * Returns null when no game has been loaded.
	 */
	public Bitmap getScreenShot() {
		if (mCurrentEngine!=null)
			return mCurrentEngine.getScreenShot();
		return null;
	}
	public void loadState(String filename)
	{
		if (mCurrentEngine!=null)
		{
			mCurrentEngine.loadState(filename);
		}	
		
	}
	/**
	 * Despite its name, this saves the current engine's state to filename. Nothing happens if no
	 * engine is loaded.
	 */
	public void setState(String filename)
	{
		if (mCurrentEngine!=null)
		{
			mCurrentEngine.saveState(filename);
		}	
	}
	public void setSaveLoadListener(SaveLoadListener saveLoadListener) {
		mSaveLoadListener = saveLoadListener; 
	}
	
	/**
	 * Publishes the ROM details to GameEngineConfig before any engine runs, so the engine can read
	 * them inside loadGame. It then destroys the previous engine and starts the one for romType.
	 * The method returns the engine's view, or null for a type it does not handle.
	 */
	public View loadRom(String apkid, String romName, int romType, int controllerType) {

		// Takes the screen metrics first, so they are set before the engine builds its view.
		readMetric();
		GameEngineConfig.mControllerType = controllerType; 
		GameEngineConfig.mRomName = romName;
		GameEngineConfig.mRomType = romType;
		GameEngineConfig.mApkId = apkid;
	        
		// Reads the default preferences, which are a different file from the "appcenter_prefs"
		// used for engine versions.
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(mCtx);
		GameEngineConfig.PERFORMANCE_OPTION = settings.getString("performance_options", GameEngineConfig.PERFORMANCE_OPTION_DEFAULT);
        
		// The previous engine is destroyed even when the same engine object is about to be reused
		// for the new ROM.
		if (mCurrentEngine != null )
		{
			mCurrentEngine.destroy();
		}
		
        View view = null;
        
		if (romType == 2) { // NES
			
			if (mNesEngine == null) 
				mNesEngine = new NesEngine(mCtx);
			mCurrentEngine = mNesEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			view = mCurrentEngine.loadGame();
		}
		else if (romType == 1) { // MAME
			// Unlike the other branches, no save/load listener is passed to the MAME engine.
			if (mMameEngine == null) 
				mMameEngine = new MameEngine(mCtx);
			mCurrentEngine = mMameEngine;
			view = mCurrentEngine.loadGame();
		}
		else if (romType == 3) { // SNES

			if (mSNesEngine == null) 
				mSNesEngine = new SNesEngine(mCtx);
			mCurrentEngine = mSNesEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			view = mCurrentEngine.loadGame();
		}
		else if (romType == 5) { // MD

			if (mMdEngine == null) 
				mMdEngine = new MdEngine(mCtx);
			mCurrentEngine = mMdEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			view = mCurrentEngine.loadGame();
		}
		else if (romType == 6) { // GBA

			if (mGBAEngine == null) 
				mGBAEngine = new GBAEngine(mCtx);
			mCurrentEngine = mGBAEngine;
			mCurrentEngine.setSaveLoadListener(mSaveLoadListener);
			view = mCurrentEngine.loadGame();
			Log.i("ZZCS", " run gba engine ********* "+view);
		}
	
		// For an unhandled romType the view stays null, and mCurrentEngine still refers to the
		// engine destroyed above.
		return view;
	}
	/**
	 * The lifecycle calls do nothing until loadRom has set a current engine.
	 */
	public void onPause() {
		if (mCurrentEngine != null)
			mCurrentEngine.pause();
	}

	public void onResume() {
		// Set before resuming, so the engine sees the flag on its first frame after the pause.
		GameEngineConfig.mEraseFrame = true;
		if (mCurrentEngine != null)
			mCurrentEngine.resume();
	}
	
	public void onDestroy() {
		if (mCurrentEngine != null)
			mCurrentEngine.destroy();
    }
    
	/**
	 * Has no null check, so loadRom must have run before this is called.
	 */
	public void loadKeyboardSettings() {
		mCurrentEngine.loadKeyboardSettings(mCtx);
	}
}
