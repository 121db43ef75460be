/*
 * Tests MainActivity's routing on start. With nothing saved it opens the location menu; with only
 * a point it opens the camera menu; with a point and a camera it opens the main screen. A denied
 * or interrupted location permission toasts and closes the app. Two more tests call
 * StorageUtil.unzip on a large entry and WeatherLoader's location load against a peer that stalls.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstStartLoadsCamerasAndOpensLocationMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LocationMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The start loads 13 cities, and a name outside the table is looked up as null.
		assertEquals(13, CityRegistry.cities.size());
		assertNull(CityRegistry.findCityByName("愛知県名古屋テレビ塔"));
	}

	@Test
	public void routesByWhatIsSaved() {
		settings().setPointId(16.0f);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(CameraMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
		settings().setMyCam("東京都新宿駅西口");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(LiveWeatherActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void deniedPermissionToastsAndCloses() {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
		// The result is fed back by hand with request code 101. A denial toasts, finishes and
		// starts nothing further.
		main.onRequestPermissionsResult(101, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("位置情報の許可がないので計測できません", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertNull(nextStarted());

		// an interrupted request, with empty arrays, closes the app as well
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		nextStarted();
		main.onRequestPermissionsResult(101, new String[0], new int[0]);
		assertTrue(main.isFinishing());
	}

	/** The camera list's archive unpacks whatever the size of an entry. */
	@Test
	public void unzipKeepsAnEntryOverTwoMebibytes() throws Exception {
		// 5 << 20 is 5,242,880 bytes, five mebibytes, so the entry is well over two.
		byte[] big = new byte[5 << 20];
		Arrays.fill(big, (byte) 'x');
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(StorageUtil.getDataDir(), "big.zip")))) {
			zip.putNextEntry(new ZipEntry("encwork4/big.csv"));
			zip.write(big);
		}
		// Unzipping must keep the entry's folder path and write all of its bytes.
		assertTrue(StorageUtil.unzip("", "big.zip", null));
		assertEquals(big.length, new File(StorageUtil.getDataDir(), "encwork4/big.csv").length());
	}

	/** A server that stops sending midway fails the download instead of holding the camera list load forever. */
	@Test
	public void stalledServerEndsTheLocationLoad() throws Exception {
		usePeer("PK", -1);
		// join(30000) returns after at most 30 seconds. A dead thread means the load ended by
		// itself rather than waiting on the peer.
		Thread load = new WeatherLoader().startLocationLoad(null, true);
		load.join(30000);
		assertFalse(load.isAlive());
	}
}
