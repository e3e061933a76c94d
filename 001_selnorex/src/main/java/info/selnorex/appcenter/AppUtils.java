package info.selnorex.appcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLConnection;

public class AppUtils {
	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/** Tells the server which client asks: package, version code and the id kept in appcenter_prefs. */
	public static void setHttpHeader(Context ctx, URLConnection connection) {
		if (ctx == null) {
			ctx = context;
		}
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			SharedPreferences prefs = ctx.getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
			connection.setRequestProperty("package", ctx.getPackageName());
			connection.setRequestProperty("versionCode", String.valueOf(info.versionCode));
			connection.setRequestProperty("myId", prefs.getString("myId", ""));
		} catch (Exception e) {
		}
	}

	/** Closes what a failed transfer left open; a null is one that was never opened. */
	public static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
