/*
 * Streams the file through MD5 in 8 KB chunks, so memory use stays flat for large files.
 */
package info.selnorex.appcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Handler {
	/** The file's MD5 in lower case hex, or "" when it can't be read. */
	public String md5Calc(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// The mask makes byte -1 print as ff, and %02x pads 10 to 0a, giving 32 characters
				// in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
