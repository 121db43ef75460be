/*
 * Tests LiveWeatherActivity, the main screen, reached through MainActivity's routing once a point
 * and a camera are saved. start keeps the controller in screen so closeScreen can tear it down
 * after each test. The tests cover the forecast, warnings, camera playback, the error state when
 * data is missing, menu routing and the policy page. They also call the static
 * JsonUtil.WeatherData helpers directly to check row padding and icon choice.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import app.weather.support.DebugLog;
import player.YouTubePlayerControl;

public class LiveWeatherTest extends AppTestBase {
	ActivityController<LiveWeatherActivity> screen;

	@After
	public void closeScreen() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	/** Saves the point and camera, starts the app and opens the main screen it routes to, built. */
	LiveWeatherActivity start(float point, String camera) throws Exception {
		// MainActivity routes to the main screen only when both a point and a camera are saved.
		// The wait for dialog to become null is the wait for loading to finish.
		settings().setPointId(point);
		settings().setMyCam(camera);
		Robolectric.buildActivity(MainActivity.class).setup();
		screen = Robolectric.buildActivity(LiveWeatherActivity.class, nextStarted()).setup();
		LiveWeatherActivity main = screen.get();
		idleUntil(() -> main.dialog == null, 20000);
		return main;
	}

	/**
	 * The id must name a TextView, otherwise the cast throws.
	 */
	String text(LiveWeatherActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void showsMyCameraForecastAndWarnings() throws Exception {
		LiveWeatherActivity main = start(16f, "東京都新宿駅西口");
		assertEquals("東京都新宿駅西口", main.cameraLocText.getText().toString());
		assertEquals("千代田区の天気", text(main, R.id.weatherTitle));
		assertEquals("東京地方千代田区", main.pointLocText.getText().toString());
		idleUntil(() -> main.cameraImage.getDrawable() != null, 20000);
		// Dates are taken in Tokyo time so the check holds whatever the host's zone; day 1 is
		// today and day 2 is tomorrow.
		DateTimeFormatter md = DateTimeFormatter.ofPattern("MM/dd");
		LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
		assertEquals(today.format(md), text(main, R.id.day1Date));
		assertEquals(today.plusDays(1).format(md), text(main, R.id.day2Date));
		assertNotNull(((ImageView) main.findViewById(R.id.day2Icon)).getDrawable());
		assertTrue(text(main, R.id.day1Weather).length() > 0);
		assertTrue(text(main, R.id.day2Wind).contains("の風"));
		// For example, "最高 12度 / 最低 5度" splits into "", "12", "5", because the trailing empty
		// piece is dropped; index 1 is the high and index 2 the low.
		String[] temps = text(main, R.id.day2Temp).split("最高 |度 / 最低 |度");
		assertTrue(Integer.parseInt(temps[1]) > Integer.parseInt(temps[2]));
		assertTrue(text(main, R.id.day2Pops), text(main, R.id.day2Pops).matches("降水確率( \\d+%){4}"));
		assertTrue(text(main, R.id.overview).contains("東京地方は、今日は"));
		assertEquals("大雨注意報　雷注意報", main.warnText.getText().toString());
		assertEquals(View.VISIBLE, main.alertBodyText.getVisibility());
		assertTrue(main.alertBodyText.getText().toString().startsWith("東京地方では"));

		// Stop clears playing and shows the play button. Play creates a connector and shows the
		// stop button again.
		main.stopButton.performClick();
		assertFalse(main.playing);
		assertEquals(View.VISIBLE, main.playButton.getVisibility());
		main.playButton.performClick();
		assertNotNull(main.connector);
		assertEquals(View.VISIBLE, main.stopButton.getVisibility());
		// The camera button starts the live camera screen and passes the City as the "Location"
		// extra.
		main.cameraButton.performClick();
		Intent live = nextStarted();
		assertEquals(LiveCameraActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("東京都新宿駅西口", ((CityRegistry.City) live.getSerializableExtra("Location")).name);
	}

	@Test
	public void youTubeCameraAndNoWarnings() throws Exception {
		// Point 18 has no warnings, so both warning views are hidden. Its YouTube camera plays in
		// youtubeView while the image view is gone.
		LiveWeatherActivity main = start(18f, "神奈川県箱根芦ノ湖(YouTube)");
		assertEquals(View.VISIBLE, main.youtubeView.getVisibility());
		assertEquals(View.GONE, main.cameraImage.getVisibility());
		YouTubePlayerControl player = (YouTubePlayerControl) main.player;
		assertEquals("hakoneLake1", player.videoId);
		assertTrue(player.playing);
		assertEquals(View.GONE, main.warnText.getVisibility());
		assertEquals(View.GONE, main.alertBodyText.getVisibility());
	}

	@Test
	public void emptyStateWhenDataIsMissing() throws Exception {
		// A second data directory holds only the camera list. For it and for empty data, the
		// screen must show the download error in red, leave no dialog showing and make no
		// connector.
		File camerasOnly = new File(app.getCacheDir(), "camerasonly");
		camerasOnly.mkdirs();
		Files.copy(new File("stubs/server/data/cameras.csv").toPath(), new File(camerasOnly, "cameras.csv").toPath());
		for (File data : new File[] {emptyData(), camerasOnly}) {
			stopOther();
			useData(data);
			LiveWeatherActivity main = start(16f, "東京都新宿駅西口");
			assertEquals(main.getString(R.string.downloadErrorStr), main.cameraLocText.getText().toString());
			assertEquals(Color.RED, main.cameraLocText.getCurrentTextColor());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(main.connector);
			// Destroyed and nulled each round so closeScreen does not destroy the same screen
			// again.
			screen.pause().stop().destroy();
			screen = null;
		}
	}

	/**
	 * Builds a fresh RoboMenu through onCreateOptionsMenu so item visibility can be read without a
	 * window.
	 */
	static Menu optionsMenu(LiveWeatherActivity main) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuOpensEveryScreen() throws Exception {
		LiveWeatherActivity main = start(18f, "神奈川県箱根芦ノ湖(YouTube)");
		// items and screens are parallel arrays: clicking items[i] must start screens[i].
		int[] items = {R.id.menuLocation, R.id.menuCamera, R.id.menuTour, R.id.menuRadar, R.id.menuAllJapan, R.id.menuTyphoon,
				R.id.menuUv, R.id.menuKafun, R.id.menuPermission, R.id.menuPolicy};
		Class<?>[] screens = {LocationMenuActivity.class, CameraMenuActivity.class, LiveTourActivity.class, RaderActivity.class,
				AllJapanWeather.class, TyphoonActivity.class, UvActivity.class, Kafun.class, PermissionActivity.class, Policy.class};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		// Opening the tour from the menu also fills TourState's list with 13 names.
		assertEquals(13, LiveTourActivity.TourState.tourList.size());
		assertTrue(LiveTourActivity.TourState.tourList.contains("沖縄県那覇国際通り(YouTube)"));
		// The SandBox item is hidden, and clicking it starts nothing, unless DebugLog.debugEnabled
		// is set. The flag is static, so finally resets it for the tests that follow.
		assertFalse(optionsMenu(main).findItem(R.id.menuSandBox).isVisible());
		shadowOf(main).clickMenuItem(R.id.menuSandBox);
		assertNull(nextStarted());
		try {
			DebugLog.debugEnabled = true;
			assertTrue(optionsMenu(main).findItem(R.id.menuSandBox).isVisible());
			shadowOf(main).clickMenuItem(R.id.menuSandBox);
			assertEquals(SandBox.class.getName(), nextStarted().getComponent().getClassName());
		} finally {
			DebugLog.debugEnabled = false;
		}
	}

	@Test
	public void policyPageLoads() throws Exception {
		LiveWeatherActivity main = start(18f, "神奈川県箱根芦ノ湖(YouTube)");
		shadowOf(main).clickMenuItem(R.id.menuPolicy);
		Policy policy = (Policy) open(nextStarted());
		assertEquals("http://policy-host.example/liveweather/server/v2017/policy.php",
				shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void forecastRowsArePaddedAndNightIconsShifted() throws Exception {
		// Two temperatures become two dashes followed by both values with 度. Four values give one
		// dash and only the last three. Five humidities are led by three dashes to make eight
		// entries.
		JsonUtil.WeatherData.tempArray = new JSONArray("[\"5\",\"12\"]");
		assertEquals(List.of("-", "-", "5度", "12度"), JsonUtil.WeatherData.getTempRow());
		JsonUtil.WeatherData.tempArray = new JSONArray("[\"7\",\"7\",\"3\",\"9\"]");
		assertEquals(List.of("-", "7度", "3度", "9度"), JsonUtil.WeatherData.getTempRow());
		JsonUtil.WeatherData.humidityArray = new JSONArray("[\"10\",\"20\",\"30\",\"40\",\"50\"]");
		assertEquals(List.of("-", "-", "-", "10%", "20%", "30%", "40%", "50%"), JsonUtil.WeatherData.getHumidityRow());

		// The codes sit in the area at index 1, the index passed to loadWeatherImages. A report at
		// 16:00 or 04:00 keeps 101 for the first icon, one at 17:00 or 03:00 switches it to 501,
		// and the second icon stays 200 throughout.
		JsonUtil.WeatherData.forecastJson = new JSONObject("{\"timeSeries\":[{\"areas\":[{},{\"weatherCodes\":[\"101\",\"200\"]}]}]}");
		String[][] cases = {{"16", "101"}, {"17", "501"}, {"03", "501"}, {"04", "101"}};
		for (String[] c : cases) {
			JsonUtil.WeatherData.reportJson = new JSONObject("{\"reportDatetime\":\"2024-07-01T" + c[0] + ":00:00+09:00\"}");
			JsonUtil.WeatherData.loadWeatherImages(1);
			assertArrayEquals(c[0], asset("image/yoho" + c[1] + ".png"), JsonUtil.WeatherData.weatherImages[0]);
			assertArrayEquals(c[0], asset("image/yoho200.png"), JsonUtil.WeatherData.weatherImages[1]);
		}

		// a later weekly report with more, then fewer codes: one image a day, none left over
		for (String codes : new String[] {"100,200", "100,200,300", "400"}) {
			// The week reports go from two codes to three and then to one. weekImages must match
			// each count, with the last image from the last code, so nothing is left from a longer
			// report.
			JsonUtil.WeatherData.reportJson = new JSONObject("{\"timeSeries\":[{\"areas\":[{\"weatherCodes\":[" + codes + "]}]}]}");
			JsonUtil.WeatherData.loadWeekImages();
			String[] days = codes.split(",");
			assertEquals(days.length, JsonUtil.WeatherData.weekImages.length);
			assertArrayEquals(asset("image/yoho" + days[days.length - 1] + ".png"), JsonUtil.WeatherData.weekImages[days.length - 1]);
		}
	}

	/**
	 * Reads an asset's raw bytes so the loaded images can be compared byte for byte.
	 */
	byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}
}
