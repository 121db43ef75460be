package jp.zaldato.droidliveweather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * The device's part for every test: the server stand-in as the JVM's HTTP proxy, storage mounted,
 * both permissions granted, and the app's static state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static StubServer server;
	StubServer other;
	ServerSocket peer;
	public Application app;

	@Before
	public void setUpDevice() throws Exception {
		if (server == null) {
			server = StubServer.start(new File("stubs/server/data"), 0);
		}
		proxyTo(server);
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		WeatherConfig.ConfigHolder.instance = null;
		StorageUtil.basePath = null;
		StorageUtil.setBasePath(app);
		CityRegistry.cities.clear();
		Prefectures.cities.clear();
		CameraList.cameras.clear();
		JsonUtil.WeatherData.loaded = false;
		WeatherLoader.forecastThread = null;
	}

	@After
	public void stopOther() {
		if (other != null) {
			other.stop();
			other = null;
		}
		if (peer != null) {
			try {
				peer.close();
			} catch (Exception e) {
			}
			peer = null;
		}
	}

	static void proxyTo(StubServer s) {
		proxyTo(s.port());
	}

	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Points the app at a peer that answers every request with 200 and the body, a byte every delay ms
	 * (0: at once); a negative delay sends the head and then nothing. Returns the request lines it gets.
	 */
	public List<String> usePeer(String body, long delay) throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		ServerSocket server = peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket c = server.accept();
					daemon(() -> answer(c, body, delay, requests));
				} catch (Exception e) {
					// closed after the test
				}
			}
		});
		proxyTo(server.getLocalPort());
		return requests;
	}

	static void answer(Socket c, String body, long delay, List<String> requests) {
		try (c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			requests.add(in.readLine());
			while (!in.readLine().isEmpty()) {
			}
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			Thread.sleep(delay < 0 ? 600000 : 0);
			for (byte b : body.getBytes(StandardCharsets.ISO_8859_1)) {
				out.write(b);
				out.flush();
				Thread.sleep(delay);
			}
		} catch (Exception e) {
			// the app went away
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Points the app at a stand-in started on another data folder (the empty and failing cases). */
	public void useData(File dataDir) throws Exception {
		other = StubServer.start(dataDir, 0);
		proxyTo(other);
	}

	public File emptyData() {
		File dir = new File(app.getCacheDir(), "emptydata");
		dir.mkdirs();
		return dir;
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	public static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public WeatherConfig.PrefValues settings() {
		return WeatherConfig.ConfigHolder.getInstance(app).values;
	}

	/** Loads the area tables from the assets and the camera list from the server, as MainActivity does. */
	public void loadTables() throws InterruptedException {
		WeatherLoader loader = new WeatherLoader();
		loader.loadAreaTables(app);
		loader.startLocationLoad(null, true).join();
	}

	/** The screen the app asked to open next, or null. */
	public Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return open(type, intent);
	}
}
