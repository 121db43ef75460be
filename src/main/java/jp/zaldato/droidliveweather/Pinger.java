/*
 * Sends a GET request to a fixed ping service, skipping any request made within an hour of the
 * last one started in this process. The constructor compares the current time with the static
 * lastPingTime, records the new time and starts a PingThread. That thread builds the URL from the
 * base address, the app's package name and the query, then reads up to 1024 bytes of the response.
 */
package jp.zaldato.droidliveweather;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.weather.support.DebugLog;

public class Pinger {
	public static long lastPingTime;

	public class PingThread extends Thread {
		public String baseUrl;
		public String query;
		public String packageName;
		@Override
		public void run() {
			// Example: package "a.b" and query "q=1" give the base address plus
			// "/android/a.b.action?q=1".
			String url = baseUrl + "/android/" + packageName + ".action?" + query;
			downloadFile(url);
		}
		private void downloadFile(String url) {
			if (url.length() == 0) {
				return;
			}

			HttpURLConnection httpConnection = null;
			InputStream is = null;
			try {
				URL url2 = new URL(url);
				httpConnection = (HttpURLConnection) url2.openConnection();
				httpConnection.setRequestMethod("GET");

				// Start communications by connecting.
				httpConnection.connect();
				is = httpConnection.getInputStream();

				byte[] readbuf = new byte[1024];
				is.read(readbuf);
				is.close();
			} catch (Exception e) {
				// Any failure is swallowed after closing the stream, so the caller never learns
				// whether the ping arrived.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		public PingThread(Context c, String q) {
			baseUrl = "http://ping-service.example";
			query = q;
			packageName = c.getPackageName();
		}
	}

	public Pinger(Context c, String query) {
		DateTimeHelper.DateFields nowTime = new DateTimeHelper().now();

		// Example: a ping at 0 ms followed by one at 1,800,000 ms gives a gap under 3,600,000, so
		// the second is skipped.
		if (nowTime.timeMillis - lastPingTime < 60 * 60 * 1000L)
		{
			DebugLog.logDebug("Ping:skip");
			return;
		}
		// The time is stored before the thread runs, so a failed request still blocks pings for
		// the next hour.
		lastPingTime = nowTime.timeMillis;
		new PingThread(c, query).start();
	}
}
