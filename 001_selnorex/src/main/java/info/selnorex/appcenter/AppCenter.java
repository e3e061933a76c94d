/*
 * Runs the launcher screen and its update and data-loading steps. onCreate loads the native
 * library hook, records launch flags in shared preferences, stores screen metrics in static
 * settings, creates a wake lock, and starts and binds DownloadQueueService. It then either asks
 * for network or shows a splash with a progress bar and posts a delayed start task. The helper
 * methods share prefs, prefsEditor, packageInfo, progressBar and wakeLock, which only onCreate
 * assigns, so they work only after onCreate has set them. The helpers fetch a remote version
 * document, a self-update JSON config, the engine jar, a server list and the category XML files.
 */
package info.selnorex.appcenter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stats.agent.AppStats;

import info.selnorex.AppStorage;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.game.snes_bssupermariousa3.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AppCenter extends Activity {
    /**
     * Loads the native library when the class is initialised, before zzcsOnAppStart, the native
     * method that onCreate calls.
     */
    static 
    {
    	System.loadLibrary("zzcs");
    }

    /**
     * downloadServerFile writes this hidden file on external storage, and parseServerFile reads it
     * and then deletes it.
     */
    static final String serverFilePath = Environment.getExternalStorageDirectory().getPath() + "/.zzcs/server";
    
    /**
     * installUpdateApk hands this path to the package installer as a file URI.
     */
    static final String apkUpdatePath = Environment.getExternalStorageDirectory().getPath() + "/.zzcs/appcenterUpdate.apk";

	Context context;
	Bundle savedInstanceState;
    ProgressBar progressBar;
    PowerManager.WakeLock wakeLock;

    /**
     * latestLocation, latestVersionCode, latestSize and latestMd5 come from the "version" object
     * that checkSelfUpdate reads.
     */
    String latestLocation;
    int latestVersionCode;
    int latestSize;
    public String changelog;
    String latestMd5;

    /**
     * Both parse methods set items and entries to null before parsing, so a failed parse leaves
     * them null rather than holding an older list.
     */
    Vector items = null;
    Vector entries = null;
    
    PrefsHelper helper = null;
    private int pendingCount = 0;
    
    DownloadQueueService downloadService;
    /**
     * When set, isNetworkAvailable reports offline whatever the real connection state is.
     */
    boolean cancelled = false;
    
    private ServiceConnection serviceConnection = new ServiceConnectionListener(this);
    private Intent serviceIntent;
    
    Handler handler = new Handler();

    /**
     * scheduleUpdateCheck and the early-return branch of onCreate both send it a message with what
     * = 0.
     */
    private Handler messageHandler = new MessageHandlerCallback(this);

    /**
     * checkSelfUpdate sets needUpdate, and onCreate sets firstRun from the "firstrun" preference,
     * which defaults to true.
     */
    boolean needUpdate = false;
    boolean firstRun = false;
    
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    PackageInfo packageInfo;
    
    /**
     * The first getVersionValue call fills this field, so later keys are read from that same
     * download for the life of the activity.
     */
    private Document cachedDocument = null;
    
    private native void zzcsOnAppStart();

	/**
	 * Parses an XML string with ServerListHandler while holding the wake lock, and leaves the
	 * handler's two vectors in items and entries.
	 */
	void parseServerXml(String xml) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		items = null;
		entries = null;
		try {
			wakeLock.acquire();
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			ServerListHandler listHandler = new ServerListHandler();
			xmlReader.setContentHandler(listHandler);
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(xml));
			xmlReader.parse(source);
			items = listHandler.getItems();
			entries = listHandler.getEntries();
		} catch (IOException | SAXException | ParserConfigurationException e) {
		} finally {
			// Releasing in finally keeps acquire and release paired even when parsing throws.
			wakeLock.release();
		}
	}

	/**
	 * Streams engine.jar from AppStorage.enginePath into a temp file and returns true only when
	 * the file's MD5 equals versionStr, ignoring case. updateEngineJar passes the expected hash
	 * here, not a version number.
	 */
	final boolean downloadEngine(String versionStr) {
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			wakeLock.acquire();

			AppStorage.ensureDir(getFilesDir().getPath());

			// Downloading to a temp name keeps the existing engine.jar in place until the new
			// bytes have passed the hash check.
			String tempPath = getFilesDir().getPath() + "/engine.jar.tmp";

			String download = AppStorage.enginePath + "engine.jar";
			URL downloadUrl = new URL(download);

			bis = new BufferedInputStream(downloadUrl.openStream());

			File tmpFile = new File(tempPath);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}

			tmpFile.createNewFile();
			fos = new FileOutputStream(tempPath);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 8096);
			byte[] tmpArr = new byte[8096];
			// read returns -1 at end of stream, and only len bytes are written, because the last
			// chunk is usually shorter than 8096.
			int len = bis.read(tmpArr, 0, 8096);
			while (len != -1) {
				bos.write(tmpArr, 0, len);
				len = bis.read(tmpArr, 0, 8096);
			}// end while

			// Closing bos flushes its buffer into the file, so the hash below covers every byte.
			bos.close();
			bis.close();
			fos.close();

			File file = new File(tempPath);
			Md5Handler fileMd5 = new Md5Handler();
			// On a hash mismatch the temp file stays on disk and the method falls through to
			// return false.
			if (fileMd5.md5Calc(file).equalsIgnoreCase(versionStr)) {
				String newEnginePath = getFilesDir().getPath() + "/engine.jar";

				File engineFile = new File(newEnginePath);
				if (engineFile.exists()) {
					engineFile.delete();
				}

				file.renameTo(new File(newEnginePath));
				return true;
			}

		} catch (Exception exp) {
		} finally {
			wakeLock.release();
			// This covers the exception paths, where the streams were opened but never reached the
			// closes above.
			AppUtils.closeQuietly(bis, fos);
		}
		return false;

	}

    
	/**
	 * Returns the trimmed text of the first element named keyVal, or "0" when there is no such
	 * element. For example, an element holding " 12 " gives "12".
	 */
	final String getVersionValue(String keyVal) throws IOException, ParserConfigurationException, SAXException
	{
		Document doc = null;
		
		if(cachedDocument == null)
		{			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
		    	
			// The current-time query string makes each request URL unique, so no cached copy of
			// the document is returned.
			URLConnection urlConn =  new URL("https://gamecenter.example/latest_version.xml?" + System.currentTimeMillis()).openConnection();
		    
			AppUtils.setHttpHeader(this, urlConn);

			urlConn.setConnectTimeout(10*1000);
		       		       
	    	InputStream stream = urlConn.getInputStream();
	    	
			if (stream == null) {
				return "0";
			}
			
			try {
				doc = builder.parse(new InputSource(stream));
			} finally {
				stream.close();
			}
			
			// normalize merges adjacent text nodes, so the single getFirstChild below holds the
			// whole text of the element.
			doc.getDocumentElement().normalize();
	    	
			cachedDocument = doc;
		}
		else
		{
			doc = cachedDocument;
		}
    	
    	
		String value = "0";
		
    	NodeList itemList = doc.getElementsByTagName(keyVal);
    	
    	if(itemList.getLength() >  0)
    	{
    		Node nRoot = itemList.item(0);
            value = nRoot.getFirstChild().getNodeValue().trim();
    	}

		return value;
	}

	/**
	 * Copies the resource at url over serverFilePath in 1 KB chunks under the wake lock, and shows
	 * an error dialog on any failure.
	 */
	void downloadServerFile(String url) {
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			wakeLock.acquire();
			bis = new BufferedInputStream(new URL(url).openStream());
			File serverFile = new File(serverFilePath);
			// The old file is deleted first, so a shorter new download leaves none of the old
			// bytes behind.
			if (serverFile.exists()) {
				serverFile.delete();
			}
			fos = new FileOutputStream(serverFilePath);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
			byte[] tmpArr = new byte[1024];
			int len = bis.read(tmpArr, 0, 1024);
			while (len != -1) {
				bos.write(tmpArr, 0, len);
				len = bis.read(tmpArr, 0, 1024);
			}
			bos.close();
			bis.close();
			fos.close();
		} catch (Exception e) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getText(R.string.top_error));
			dialog.setMessage(getText(R.string.aptoide_error));
			dialog.setButton(getText(R.string.btn_ok), new ServerErrorListener(this));
			dialog.show();
		} finally {
			wakeLock.release();
			AppUtils.closeQuietly(bis, fos);
		}
	}

	/**
	 * Parses the server file with ServerListHandler and deletes it after a successful parse, so
	 * each download is consumed once. After a failure the file is kept and items and entries stay
	 * null.
	 */
	void parseServerFile(String path) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		FileReader reader = null;
		items = null;
		entries = null;
		try {
			wakeLock.acquire();
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			ServerListHandler listHandler = new ServerListHandler();
			xmlReader.setContentHandler(listHandler);
			reader = new FileReader(new File(path));
			xmlReader.parse(new InputSource(reader));
			new File(path).delete();
			items = listHandler.getItems();
			entries = listHandler.getEntries();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			wakeLock.release();
			AppUtils.closeQuietly(reader);
		}
	}

	/**
	 * Requests the config for this package name and versionCode, so it needs packageInfo from
	 * onCreate. It reads update fields from the "version" object and an optional changelog from
	 * the "config" object.
	 */
	void checkSelfUpdate() {
		try {
			String configUrl = "https://gamecenter.example/client/1/config/" + getPackageName() + "/" + packageInfo.versionCode + "/";
			HttpResponse response = HttpHelper.executeGet(configUrl + "?" + System.currentTimeMillis());
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				String body = EntityUtils.toString(response.getEntity());
				response.getEntity().consumeContent();
				JSONObject json = new JSONObject(body);
				try {
					JSONObject version = json.getJSONObject("version");
					// Only the exact string "true" sets needUpdate; any other value clears it.
					if (version.getString("needupdate").equals("true")) {
						needUpdate = true;
					} else {
						needUpdate = false;
					}
					latestSize = version.getInt("size");
					latestVersionCode = version.getInt("vercode");
					latestLocation = version.getString("location");
					latestMd5 = version.getString("md5");
				} catch (Exception e) {
					// Fields read before the failing one keep their new values, and the changelog
					// is then not read.
					return;
				}
				try {
					changelog = json.getJSONObject("config").getString("changelog");
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// Network or JSON errors outside the inner blocks clear needUpdate, so no update
			// dialog is driven by a failed check.
			needUpdate = false;
		}
	}

	void showSelfUpdateDialog() {
		// Because the dialog is not cancelable, the user has to pick yes or no, and each choice
		// goes to its own listener.
		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
				.setPositiveButton(R.string.dialog_yes, new UpdateSelfYesListener(this))
				.setNegativeButton(R.string.dialog_no, new UpdateSelfNoListener(this))
				.setMessage(getText(R.string.update_self_msg) + "\n\n" + changelog).create();
		dialog.setTitle(R.string.update_self_title);
		dialog.setIcon(R.drawable.icon);
		dialog.show();
	}

	/**
	 * Writes default preferences only when they are missing, commits after each write, then starts
	 * BackgroundInitTask on a new thread. It depends on prefs, prefsEditor and packageInfo from
	 * onCreate.
	 */
	void initPreferences() {
		helper = new PrefsHelper(this);
		// A missing or non-positive "version" counts as a first install, which runs the
		// PrefsHelper hook and stores the current versionCode.
		if (prefs.getInt("version", 0) <= 0) {
			PrefsHelper.onFirstInstall();
			prefsEditor.putBoolean("mode", true);
			prefsEditor.putInt("version", packageInfo.versionCode);
			prefsEditor.commit();
		}
		if (prefs.getString("myId", null) == null) {
			String myId = UUID.randomUUID().toString();
			prefsEditor.putString("myId", myId);
			prefsEditor.commit();
		}
		// The screen size is stored again if either dimension is still 0.
		if (prefs.getInt("scW", 0) == 0 || prefs.getInt("scH", 0) == 0) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			prefsEditor.putInt("scW", displaymetrics.widthPixels);
			prefsEditor.putInt("scH", displaymetrics.heightPixels);
			prefsEditor.commit();
		}
		if (prefs.getString("icdown", null) == null) {
			prefsEditor.putString("icdown", "g3w");
			prefsEditor.commit();
		}
		if (!prefs.contains("schDwnBox")) {
			prefsEditor.putBoolean("schDwnBox", false);
			prefsEditor.commit();
		}
		if (!prefs.contains("hwspecsChkBox")) {
			prefsEditor.putBoolean("hwspecsChkBox", true);
			prefsEditor.commit();
		}
		// Unlike the defaults above, this flag is set to true on every call.
		prefsEditor.putBoolean("redrawis", true);
		prefsEditor.commit();
		new Thread(new BackgroundInitTask(this)).start();
	}

	/**
	 * Compares the remote engine version code with the stored one and downloads engine.jar only
	 * when the remote one is higher. For example, stored 3 and remote 4 starts a download, while
	 * stored 4 does nothing.
	 */
	void updateEngineJar() {
		try {
			int engineVersion;
			try {
				engineVersion = Integer.parseInt(getVersionValue("engineJarVersionCode"));
				AppStorage.enginePath = getVersionValue("enginePath");
			} catch (Exception e) {
				// On a lookup failure the version becomes 0, and since the stored code defaults to
				// 0, the comparison below then skips any download.
				AppStorage.enginePath = "https://engine.data.gamecenter.example/1/";
				engineVersion = 0;
			}
			if (prefs.getInt("engineJarVersionCode", 0) < engineVersion) {
				String engineMd5 = getVersionValue("engineJarMd5");
				String enginePath = getFilesDir().getPath() + "/engine.jar";
				File engineFile = new File(enginePath);
				if (engineFile.exists()) {
					// An existing jar whose stored hash matches the remote hash is kept, and the
					// stored version code is left unchanged.
					if (prefs.getString("enginejarmd5", "").equalsIgnoreCase(engineMd5)) {
						return;
					}
					engineFile.delete();
				}
				if (downloadEngine(engineMd5)) {
					progressBar.setProgress(100);
					prefsEditor.putInt("engineJarVersionCode", engineVersion);
					prefsEditor.commit();
					if (GameEngineUtil.mInited) {
						// The reload task is posted through handler, which was created with the
						// activity, so it runs on that looper rather than the calling thread. It
						// is posted only if the engine was already initialised.
						handler.post(new EngineReloadTask(this));
					}
					return;
				}
				handler.post(new EngineUpdateFailedTask(this));
			}
		} catch (Exception e) {
		}
	}

	/** Loads main.xml and then the info of every category, from one zip on first run or one by one otherwise. */
	void loadAppData() {
		// Connectivity is checked once, and that result is used for every category below.
		boolean online = isNetworkAvailable();
		AppStorage.ensureDir("/sdcard/.zzcs/home/");
		AppStorage.ensureDir("/sdcard/.zzcs/roms/");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		InputStream stream = null;
		Vector<CategoryInfo> categories = null;
		String bundleUrl;
		try {
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			MainXmlHandler mainHandler = new MainXmlHandler(this);
			xmlReader.setContentHandler(mainHandler);
			xmlReader.setErrorHandler(mainHandler);
			HttpURLConnection connection = (HttpURLConnection) new URL("http://gamecenter.example/main.xml?" + System.currentTimeMillis())
					.openConnection();
			AppUtils.setHttpHeader(this, connection);
			connection.setConnectTimeout(15000);
			connection.setUseCaches(false);
			try {
				stream = connection.getInputStream();
				// A failed connection returns here without posting LoadFailedTask, leaving the
				// progress bar at its earlier value.
				if (stream == null) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			try {
				xmlReader.parse(new InputSource(stream));
			} finally {
				stream.close();
			}
			categories = mainHandler.getCategories();
			bundleUrl = mainHandler.getBundleUrl();
		} catch (Exception e) {
			handler.post(new LoadFailedTask(this));
			e.printStackTrace();
			// After a failed parse, categories stays null, so everything below the progress update
			// is skipped.
			bundleUrl = "";
		}
		// The bar's maximum is 3000: onCreate starts it at 100, this step sets it to 500, and
		// category loading moves it up to 2000.
		progressBar.setProgress(500);
		if (categories != null) {
			// On first run every info file comes from one zip at the bundle URL, not from one
			// request per category.
			if (firstRun) {
				int size = categories.size();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(bundleUrl + "?" + System.currentTimeMillis())
							.openConnection();
					AppUtils.setHttpHeader(this, connection);
					connection.setConnectTimeout(15000);
					try {
						stream = connection.getInputStream();
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(stream));
					try {
						int loaded = 0;
						ZipEntry entry;
						while ((entry = zipStream.getNextEntry()) != null) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] tmpArr = new byte[4096];
							int len;
							while ((len = zipStream.read(tmpArr)) != -1) {
								bos.write(tmpArr, 0, len);
							}
							// the first path part of an entry is the category id
							int categoryId = Integer.parseInt(entry.getName().split("\\/")[0]);
							byte[] data = bos.toByteArray();
							bos.close();
							CategoryInfo category = null;
							Iterator<CategoryInfo> iterator = categories.iterator();
							while (iterator.hasNext()) {
								CategoryInfo candidate = iterator.next();
								if (candidate.id == categoryId) {
									category = candidate;
									break;
								}
							}
							// Entries with no matching category are skipped and not counted, so
							// the bar can stop short of 2000.
							if (category != null) {
								InputStream infoStream = new ByteArrayInputStream(data);
								XMLReader xmlReader = factory.newSAXParser().getXMLReader();
								InfoXmlHandler infoHandler = new InfoXmlHandler(this, category);
								xmlReader.setContentHandler(infoHandler);
								xmlReader.setErrorHandler(infoHandler);
								xmlReader.parse(new InputSource(infoStream));
								infoStream.close();
								loaded++;
								// Multiplying before dividing keeps precision: with 4 categories
								// and 2 loaded, 2*1500/4+500 = 1250. This line runs only after a
								// match, so an empty list never divides by zero.
								progressBar.setProgress(loaded * 1500 / size + 500);
							}
						}
					} finally {
						zipStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// On later runs each category's info.xml is fetched from its own baseUrl.
				int size = categories.size();
				int loaded = 0;
				for (CategoryInfo category : categories) {
					try {
						XMLReader xmlReader = factory.newSAXParser().getXMLReader();
						InfoXmlHandler infoHandler = new InfoXmlHandler(this, category);
						xmlReader.setContentHandler(infoHandler);
						xmlReader.setErrorHandler(infoHandler);
						InputStream infoStream;
						if (online) {
							String infoUrl = category.baseUrl + "/info.xml";
							HttpURLConnection connection = (HttpURLConnection) new URL(infoUrl + "?"
									+ System.currentTimeMillis()).openConnection();
							AppUtils.setHttpHeader(this, connection);
							connection.setConnectTimeout(15000);
							try {
								infoStream = connection.getInputStream();
							} catch (Exception e) {
								e.printStackTrace();
								infoStream = null;
							}
						} else {
							infoStream = null;
						}
						if (infoStream == null) {
							// continue skips the progress update, so when offline the bar stays at
							// 500 and no category info is parsed.
							continue;
						}
						if (infoStream != null) {
							try {
								xmlReader.parse(new InputSource(infoStream));
							} finally {
								infoStream.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached after a parse error too, so failed categories still move the bar
					// forward.
					loaded++;
					progressBar.setProgress(loaded * 1500 / size + 500);
				}
			}
		}
	}

	void installUpdateApk() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkUpdatePath), "application/vnd.android.package-archive");
		// Request code 99 makes onActivityResult finish the activity when the installer returns.
		startActivityForResult(intent, 99);
	}
	
	/**
	 * Sends an empty message with what = 0 to MessageHandlerCallback after one second.
	 */
	public final void scheduleUpdateCheck() {
		Message dlMessage = new Message();
		dlMessage.what = 0;
		messageHandler.sendMessageDelayed(dlMessage, 1000);
	}
	
    /**
     * Reports online when the active network is available, or when Wi-Fi reports a network id
     * other than -1. Any exception leaves the result offline, and cancelled forces it to false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wfm = (WifiManager) getSystemService(Context.WIFI_SERVICE);        

        boolean online = false;
        
        try {
	        NetworkInfo ni = cm.getActiveNetworkInfo();

	        if (ni != null && ni.isAvailable()) {
	            online = true;
	        } 

	        if (!online) {
	            WifiInfo wfi = wfm.getConnectionInfo();
	            if (wfi != null && wfi.getNetworkId() != -1) {
	                online = true;
	            }
	        }
        }
        catch(Exception e)
        {
        }
        
        if (!online || cancelled) {
            return false;
        }

        return true;
    }

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only the key-up of Back opens the quit dialog, so one press shows one dialog.
		if(event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage("Are you sure to quit?");
			
			dialog.setButton3(getText(R.string.btn_yes), new QuitYesListener(this, dialog));
			dialog.setButton2(getText(R.string.btn_no), new QuitNoListener(this));
			dialog.show();
		}
		// Returning true for both the down and up Back events stops the default Back handling from
		// closing the activity; the dialog decides instead.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
    	// Code 99 is the installer launched by installUpdateApk. Any other result shuts down
    	// PrefsHelper and finishes, even if the shutdown throws.
    	switch(requestCode) {
    		case 99: 
    			finish();
    			break;
    		default:
    			super.onActivityResult(requestCode, resultCode, intent);
    			try {
    				PrefsHelper.shutdown();
    				
    			} catch (Exception e) {
    			} finally {
    				finish();
    			}
    			break;
    	}

        
    }
	
	@Override
	protected void onDestroy() {
    	// This undoes the bind and start done in onCreate, which happen before its early return,
    	// so both exist on every path.
    	context.unbindService(serviceConnection);
    	stopService(serviceIntent);
		super.onDestroy();
	}
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        AppStorage.initialized = true;
        
    	this.savedInstanceState = savedInstanceState;

    	context = this;
    	
        AppStats.init(this);
        
        Intent intent = getIntent();
        // A launch counts as from a shortcut only when the intent carries the extra
        // "startFromShortcut" set to true.
        if(intent == null)
        {
        	AppStorage.fromShortcut = false;
        }
        else
        {
        	Bundle bundle = intent.getExtras();
        	if(bundle == null)
        	{
        		AppStorage.fromShortcut = false;
        	}
        	else
        	{
				AppStorage.fromShortcut = bundle.getBoolean("startFromShortcut", false);
        	}
        }

	    AppUtils.setContext(this);
        
        // The native library is already loaded by the static block by the time this call runs.
        zzcsOnAppStart();

   		AppInitializer.init();
   		
  		DisplayMetrics displaymetrics = new DisplayMetrics();
  		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
  		
  		AppStorage.dpi = displaymetrics.densityDpi;
  		com.eabmobile.flashinputs.InputSettings.dpi = displaymetrics.densityDpi;
  		com.eabmobile.flash.ScreenSettings.screenHeight = displaymetrics.heightPixels;
 		com.eabmobile.flash.ScreenSettings.screenWidth = displaymetrics.widthPixels;
  		
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed while the download and parse helpers
        // hold the lock; ON_AFTER_RELEASE resets the screen timeout when they release it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Full Power");

        serviceIntent = new Intent(context, DownloadQueueService.class);

        // The service is started as well as bound, so unbinding in onDestroy alone would not stop
        // it; stopService handles that.
        startService(serviceIntent);

        context.bindService(new Intent(context, DownloadQueueService.class), serviceConnection, Context.BIND_AUTO_CREATE);
       
        ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE); 
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
        
        // If a task of this package is rooted at RemoteInTab, onCreate sends what = 0 and returns,
        // leaving prefs, packageInfo and progressBar unset.
        for (ActivityManager.RunningTaskInfo taskInfo : taskList){
            if(taskInfo.baseActivity.getClassName().equals("info.selnorex.appcenter.RemoteInTab") &&
            		taskInfo.baseActivity.getPackageName().equals(getPackageName()))
            {
            	Message stMsg = new Message();
        		stMsg.what = 0;
        		messageHandler.sendMessage(stMsg);
            	
            	return;
            }
        }
        
        
        prefs = getSharedPreferences("appcenter_prefs", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
        prefsEditor.putBoolean("runFromGameEntry", false);
        prefsEditor.commit();
        prefsEditor.putBoolean("needShowOptionDialog", false);
        prefsEditor.commit();
        
        // Records the launch time in milliseconds since the epoch.
        long lastrun = System.currentTimeMillis();
        prefsEditor.putLong("lastruntime", lastrun);
        prefsEditor.commit();
        
        
        new Handler().post(new DisplayPostTask(this));
        

        PackageManager manager = getPackageManager();
        try {
            // packageInfo stays null if the lookup fails, and checkSelfUpdate and initPreferences
            // both read its versionCode.
            packageInfo = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
        	
        }
        
        if(prefs.getBoolean("firstrun", true))
        {
        	AppStats.onEvent(this, "firstTimeRunAppCenter");
        	
        	firstRun = true;
        }
        
        String networkFirst = "off";
  
        try
        {
        	// The config value replaces the default "off" only when the call does not throw.
        	networkFirst = AppStats.getConfigParam(this, "forceNeedNetwork");
        }
        catch(Exception ex)
        {
        	
        }	
			
        // The network prompt blocks startup on a first run, or whenever the "forceNeedNetwork"
        // config is "on". The firstrun flag is not cleared on this path, so the next launch is
        // still a first run.
        if(!isNetworkAvailable() && (firstRun || networkFirst.equals("on")))
        {
        	AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage("Please setup the newtork for the game update!");
			dialog.setButton(getText(R.string.btn_yes), new NetworkSetupListener(this, dialog));				
					
			dialog.show();	
        }
        else
        {
			// firstrun is cleared only when startup goes ahead, which is what later turns off the
			// zip bundle path in loadAppData.
			prefsEditor.putBoolean("firstrun", false);
			prefsEditor.commit();		
	        
	        setContentView(R.layout.start);       
			ImageView iv = (ImageView) findViewById(R.id.imagebutton);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.splash1));
		
			TextView startText = (TextView)findViewById(R.id.start_text);
			// The network is checked again here only to choose the splash text.
			if(isNetworkAvailable())
				startText.setText(R.string.updatingData);
			else
				startText.setText(R.string.connectFailNoNetwork);
				
			try
			{
				AppStorage.webAddress = AppStats.getConfigParam(this, "web_address");
			}
			catch(Exception ex)
			{
				AppStorage.webAddress = "http://portal.example";
			}
			
			// The fallback also covers a config call that returns null or an empty string without
			// throwing.
			if(AppStorage.webAddress == null || AppStorage.webAddress.length() == 0)
				AppStorage.webAddress = "http://portal.example";
			
			TextView webAddress = (TextView)findViewById(R.id.web_address);
			webAddress.setText(AppStorage.webAddress);
			
			prefsEditor.putBoolean("HappyBayLaunchedAlready", true);
			prefsEditor.commit();
			
			progressBar = (ProgressBar) findViewById(R.id.pbar);
			// 5 * 600 = 3000 is the scale that loadAppData's progress values, 500 to 2000, are
			// measured against.
			progressBar.setMax(5 * 600);
			progressBar.setProgress(100);	
			
			// The 300 ms delay lets the splash layout show before StartDelayedTask runs.
			new Handler().postDelayed(new StartDelayedTask(this), 300);
        }
    }
}
