/*
 * Issues one GET on a new client with 15-second connect and read timeouts. Error statuses come
 * back as normal responses, and only transport failures throw IOException.
 */
package info.selnorex.appcenter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import java.io.IOException;

public class HttpHelper {
	public static HttpResponse executeGet(String url) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 15000);
		return client.execute(new HttpGet(url));
	}
}
