package jp.zaldato.droidliveweather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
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
	}

	static void proxyTo(StubServer s) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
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
