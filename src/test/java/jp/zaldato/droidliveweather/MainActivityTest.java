package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstStartLoadsCamerasAndOpensLocationMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LocationMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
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
		main.onRequestPermissionsResult(101, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("位置情報の許可がないので計測できません", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertNull(nextStarted());
	}
}
