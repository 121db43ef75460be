/*
 * Checks the Widget00 home-screen widget through Robolectric's shadow widget and alarm managers. A
 * new widget first shows a red setup prompt on white and arms an RTC alarm that sends
 * APPWIDGET_UPDATE 15 s ahead. Firing that alarm after a point is set redraws the place, two days
 * of forecast and the precipitation from JsonUtil.WeatherData, with the background alpha from
 * preferences, and arms the next update. Other tests cover a missing storage permission, a failed
 * download, and StorageUtil's expiry of data files measured in whole minutes.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestBase {
	ShadowAppWidgetManager widgets;
	ShadowAlarmManager alarms;

	@Before
	public void freshWidget() {
		// Widget00.initialized is static, so it is set before each test and every test starts from
		// the same value.
		Widget00.initialized = true;
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	TextView text(int widget, int id) {
		return (TextView) widgets.getViewFor(widget).findViewById(id);
	}

	int background(int widget) {
		return ((ColorDrawable) widgets.getViewFor(widget).findViewById(R.id.widgetLayout).getBackground()).getColor();
	}

	/** The next update is armed 15 s ahead (on a whole second) as an APPWIDGET_UPDATE to the widget. */
	ShadowAlarmManager.ScheduledAlarm nextUpdate() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// The trigger must be between 13 and 15 s ahead, with 1 ms slack, on a whole second.
		assertTrue(ahead > 13000 && ahead <= 15001 && alarm.getTriggerAtMs() % 1000 == 0);
		// A plain RTC alarm, unlike the RTC_WAKEUP one AlarmReceiver uses.
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
		return alarm;
	}

	@Test
	public void promptThenPointForecastOnTheNextUpdate() throws Exception {
		int id = widgets.createWidget(Widget00.class, R.layout.widget00);
		assertEquals("ここをタッチして設定を行って下さい", text(id, R.id.W_place).getText().toString());
		assertEquals(Color.RED, text(id, R.id.W_place).getCurrentTextColor());
		// The background is opaque white before the alpha preference is applied.
		assertEquals(0xffffffff, background(id));
		ShadowAlarmManager.ScheduledAlarm alarm = nextUpdate();

		settings().setPointId(16.0f);
		WeatherConfig.ConfigHolder.getInstance(app).prefs.edit().putInt("WidgetAlpha", 50).commit();
		alarm.operation.send();
		// The update loads its data asynchronously, so the place name is polled for up to 20 s.
		idleUntil(() -> text(id, R.id.W_place).getText().toString().equals("千代田区"), 20000);
		assertEquals(0xff000000, text(id, R.id.W_place).getCurrentTextColor());
		LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
		ArrayList<String> temps = JsonUtil.WeatherData.getTempRow();
		ArrayList<String> pops = JsonUtil.WeatherData.getHumidityRow();
		int[][] ids = {{R.id.W_day1, R.id.W_Icon1, R.id.W_maxTemp1, R.id.W_minTemp1}, {R.id.W_day2, R.id.W_Icon2, R.id.W_maxTemp2, R.id.W_minTemp2}};
		for (int d = 0; d < 2; d++) {
			// Day labels are MM/dd for today and tomorrow, in Tokyo time.
			assertEquals(String.format("%1$tm/%1$td", today.plusDays(d)), text(id, ids[d][0]).getText().toString());
			assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(ids[d][1])).getDrawable());
			// The temperature row alternates per day, with the odd index holding the max and the
			// even index the min; day 1 uses entries 3 and 2.
			assertEquals(temps.get(2 * d + 1), text(id, ids[d][2]).getText().toString());
			assertEquals(temps.get(2 * d), text(id, ids[d][3]).getText().toString());
			assertTrue(temps.get(2 * d + 1).matches("-?\\d+度"));
		}
		// The first four entries of the humidity row are joined, with each % turned into a space.
		assertEquals((pops.get(0) + pops.get(1) + pops.get(2) + pops.get(3)).replace("%", " "), text(id, R.id.W_precip1).getText().toString());
		// The alpha byte 0x7f is 127, about half of 255, matching the WidgetAlpha of 50 set above.
		assertEquals(0x7fffffff, background(id));
		nextUpdate();

		// a removed instance recycles the icons; a later draw without fresh images leaves them out
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, Widget00.class));
		idleFor(0);
		JsonUtil.WeatherData.weatherImages = new byte[2][];
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget00);
		Widget00.updateForecastViews(app, views);
		// Writing the views to a parcel is what checks that the recycled icons were left out.
		views.writeToParcel(Parcel.obtain(), 0);
	}

	@Test
	public void promptWithoutPermissionAndErrorWhenDownloadFails() throws Exception {
		settings().setPointId(16.0f);
		// Without storage permission, the widget keeps the prompt even though a point is set.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int id = widgets.createWidget(Widget00.class, R.layout.widget00);
		assertEquals("ここをタッチして設定を行って下さい", text(id, R.id.W_place).getText().toString());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission granted again but empty data, the next update shows the error text
		// in red.
		useData(emptyData());
		nextUpdate().operation.send();
		idleUntil(() -> text(id, R.id.W_place).getText().toString().equals("データを取得できませんでした"), 20000);
		assertEquals(0xffff0000, text(id, R.id.W_place).getCurrentTextColor());
		assertEquals(View.VISIBLE, text(id, R.id.W_place).getVisibility());
	}

	/** Age in whole minutes of the clock, not in milliseconds; a missing file is always expired. */
	@Test
	public void dataFileExpiry() throws Exception {
		// Waits out the last 2 s of a minute, so the minute cannot turn over between the checks
		// below.
		while (System.currentTimeMillis() % 60000 > 58000) {
			Thread.sleep(200);
		}
		StorageUtil.createDataDir();
		File f = new File(StorageUtil.getDataDir(), "probe");
		// A file that does not exist yet counts as expired.
		assertTrue(StorageUtil.isDataFileExpired("probe", 15));
		assertTrue(f.createNewFile());
		assertFalse(StorageUtil.isDataFileExpired("probe", 15));
		long minute = System.currentTimeMillis() / 60000;
		// 59 s into the minute 15 minutes back is only about 14 minutes old in ms, yet 15 whole
		// minutes back, so it is expired.
		f.setLastModified((minute - 15) * 60000 + 59000);
		assertTrue(StorageUtil.isDataFileExpired("probe", 15));
		// The start of the minute 14 minutes back is 14 whole minutes old, so it is not expired,
		// even though in ms it may be nearly 15 minutes.
		f.setLastModified((minute - 14) * 60000);
		assertFalse(StorageUtil.isDataFileExpired("probe", 15));
	}
}
