/*
 * Covers the weekly nationwide table and the pollen map screen, opened from the main screen's menu
 * or built directly, plus the string helpers used to parse the week page. The week test waits for
 * the loader, stops it, and checks 11 areas by 7 days of cells against today's date in Asia/Tokyo.
 * The pollen tests vary the point, the data source and the default time zone. Static views of
 * AllJapanWeather are read here and must be null once its screen is destroyed.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class WeekPollenTest extends AppTestBase {

	/** The screen the main screen's menu item opens. */
	Activity fromMenu(int item) throws Exception {
		Robolectric.buildActivity(LiveWeatherActivity.class).create().get().onOptionsItemSelected(new RoboMenuItem(item));
		return open(nextStarted());
	}

	static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void weekTableFromMenu() throws Exception {
		AllJapanWeather week = (AllJapanWeather) fromMenu(R.id.menuAllJapan);
		try {
			// The loader is stopped even when the wait times out.
			idleUntil(() -> week.weatherLoaded, 20000);
		} finally {
			week.stopRadarThread();
		}
		// Dates are taken in Tokyo time, whatever the machine's zone.
		LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
		assertEquals(View.VISIBLE, week.mapButton.getVisibility());
		assertNotNull(((BitmapDrawable) week.mapButton.getDrawable()).getBitmap());
		String telop = week.weekDetailText.getText().toString();
		// With the inserted line breaks removed, the telop begins with today's month and day and
		// then the first area.
		assertTrue(telop.replace("\n", "").startsWith(today.getMonthValue() + "月" + today.getDayOfMonth() + "日の天気。札幌は"));
		// 25 characters a line, and no break after the last
		assertEquals(25, telop.indexOf('\n'));
		assertFalse(telop.endsWith("\n"));
		String[] areas = {"札幌", "仙台", "新潟", "東京", "名古屋", "大阪", "広島", "高知", "福岡", "鹿児島", "那覇"};
		// The week table is the first child of the static bodyLayout, with one row per area and
		// seven cells per row.
		LinearLayout table = (LinearLayout) AllJapanWeather.bodyLayout.getChildAt(0);
		assertEquals(areas.length, table.getChildCount());
		for (int a = 0; a < areas.length; a++) {
			ViewGroup row = (ViewGroup) table.getChildAt(a);
			assertEquals(7, row.getChildCount());
			for (int d = 0; d < 7; d++) {
				View cell = row.getChildAt(d);
				// Only the first cell of a row names the area.
				assertEquals(d == 0 ? areas[a] : "", text(cell, R.id.areaName));
				LocalDate day = today.plusDays(d);
				// The label is the day of the month plus a weekday letter; getValue is 1 for
				// Monday, so index 0 of the seven letters is Monday, and a Sunday the 7th gives
				// 7日.
				String dayName = day.getDayOfMonth() + "" + "月火水木金土日".charAt(day.getDayOfWeek().getValue() - 1);
				assertEquals(dayName, text(cell, R.id.weekItemDay));
				int color = ((TextView) cell.findViewById(R.id.weekItemDay)).getCurrentTextColor();
				// Sunday is red and Saturday blue; other days are neither.
				assertEquals(dayName.endsWith("日"), color == Color.RED);
				assertEquals(dayName.endsWith("土"), color == Color.BLUE);
				assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.weekItemImage)).getDrawable()).getBitmap());
				String max = text(cell, R.id.weekItemMaxTemp), min = text(cell, R.id.weekItemMinTemp);
				// The max text has a space after 度 and the min text does not; on failure, the
				// message shows both.
				assertTrue(max + "/" + min, max.matches("-?\\d+度 ") && min.matches("-?\\d+度"));
				// The max must be strictly above the min.
				assertTrue(Integer.parseInt(max.replace("度 ", "")) > Integer.parseInt(min.replace("度", "")));
				assertTrue(text(cell, R.id.weekItemPrecip).matches("\\d+"));
			}
		}
	}

	@Test
	public void pageParsingRules() {
		// substringBetween returns the text after the open marker up to the next close marker, or
		// null when either marker is missing.
		assertEquals("x", StringUtil.substringBetween("a<b>x</b>c", "<b>", "</b>"));
		assertNull(StringUtil.substringBetween("a<b>x", "<b>", "</b>"));
		assertNull(StringUtil.substringBetween("a x</b>", "<b>", "</b>"));
		// A null close takes everything after the open marker, and a null open takes everything
		// before the close marker.
		assertEquals("晴れ\">9", StringUtil.substringBetween("<img title=\"晴れ\">9", "title=\"", null));
		assertEquals("ab", StringUtil.substringBetween("ab</b>", null, "</b>"));
		// the close is searched after the open
		assertEquals("x", StringUtil.substringBetween("</b><b>x</b>", "<b>", "</b>"));
		// extractAll collects every match in order and gives an empty list when there is none.
		assertEquals(Arrays.asList("1", "2", "3"), AllJapanWeather.extractAll("<td>1</td><td>2</td><td>3</td>", "<td>", "</td>"));
		assertTrue(AllJapanWeather.extractAll("<tr></tr>", "<td>", "</td>").isEmpty());
		// In this example, <br>, <b>, </b>, <__>, CR LF and &#10; are dropped and &lt; and &gt;
		// become angle brackets, while </th> and <i> stay.
		assertEquals("19金</th><<i>>", AllJapanWeather.stripTags("<th>19<br>金</th>\r\n&#10;<b>&lt;<i>&gt;</b><__>", "<th>"));
		// markers are plain text, not patterns; a failure gives null, not text
		assertEquals("x", StringUtil.substringBetween("a[.x]b", "[.", "]"));
		// Index 0 takes the first open marker: a.b.c; gives bc.
		assertEquals("bc", StringUtil.substringBetweenNth("a.b.c;", ".", ";", 0));
		assertNull(StringUtil.substringBetween(null, "<b>", "</b>"));
		// wrapText breaks every 3 characters and restarts the count at an existing line break, so
		// ab, cdef gives ab, cde, f.
		assertEquals("abc\ndef\ng", JsonUtil.wrapText("abcdefg", 3));
		assertEquals("ab\ncde\nf", JsonUtil.wrapText("ab\ncdef", 3));
	}

	/** A loader still downloading when the screen pauses has ended once onPause returns; the views go with the screen. */
	@Test
	public void weekLoaderEndsWithTheScreen() throws Exception {
		usePeer("x".repeat(1000), 20);
		ActivityController<AllJapanWeather> screen = Robolectric.buildActivity(AllJapanWeather.class).setup();
		AllJapanWeather.WeatherFetchThread loader = screen.get().radarThread;
		// The 1.5 s wait lets the loader get into its download before the pause.
		Thread.sleep(1500);
		screen.pause();
		// The loader must have ended when pause returns, with no further wait.
		assertFalse(loader.isAlive());
		screen.stop().destroy();
		// The static views are null after destroy.
		assertNull(AllJapanWeather.layoutView);
		assertNull(AllJapanWeather.bodyLayout);
	}

	@Test
	public void pollenMapFromMenuScaledWithLegends() throws Exception {
		settings().setPointId(16.0f);
		Kafun kafun = (Kafun) fromMenu(R.id.menuKafun);
		assertEquals("花粉情報：関東地域", kafun.getTitle());
		assertEquals(View.GONE, kafun.warnText.getVisibility());
		assertEquals(View.VISIBLE, kafun.infoText.getVisibility());
		assertEquals(320, kafun.mapBitmap.getWidth());
		assertEquals(kafun.mapBitmap, ((BitmapDrawable) kafun.kafunImage.getDrawable()).getBitmap());
		// The scale fills 95% of the screen width; for example, a 480-pixel screen gives 480 / 320
		// * 0.95 = 1.425.
		float scale = kafun.screenSize.x / 320f * 0.95f;
		assertEquals(scale, kafun.kafunImage.getScaleX(), 1e-4);
		// The top margin is half the growth of a 240-pixel height: at scale 1.425, (342 - 240) / 2
		// = 51.
		assertEquals((int) ((240 * scale - 240) / 2), ((ViewGroup.MarginLayoutParams) kafun.kafunImage.getLayoutParams()).topMargin);
		// Both legends scale by the same factor as the map.
		for (ImageView legend : new ImageView[] {kafun.pollenImage, kafun.windImage}) {
			assertNotNull(legend.getDrawable());
			assertEquals(scale, legend.getScaleY(), 1e-4);
		}
	}

	/** A resume that finds the map again hides the notice an earlier failed one showed. */
	@Test
	public void pollenMapAfterAFailedResume() throws Exception {
		settings().setPointId(16.0f);
		// Empty data makes the first load fail and show the warning.
		useData(emptyData());
		ActivityController<Kafun> screen = Robolectric.buildActivity(Kafun.class).setup();
		assertEquals(View.VISIBLE, screen.get().warnText.getVisibility());
		// Pointing the proxy back at the server lets the next resume load the map.
		proxyTo(server);
		// The resume must hide the warning again, not leave it over from the failed run.
		screen.pause().resume();
		assertNotNull(screen.get().mapBitmap);
		assertEquals(View.GONE, screen.get().warnText.getVisibility());
		assertEquals(View.VISIBLE, screen.get().infoText.getVisibility());
	}

	@Test
	public void pollenNoticeForOkinawa() throws Exception {
		settings().setPointId(51.0f);
		Kafun kafun = (Kafun) fromMenu(R.id.menuKafun);
		assertEquals("花粉情報：沖縄地域", kafun.getTitle());
		// For point 51 no map is made: the warning shows and the info text is hidden.
		assertNull(kafun.mapBitmap);
		assertEquals(View.VISIBLE, kafun.warnText.getVisibility());
		assertTrue(kafun.warnText.getText().toString().startsWith("現在このデータはありません"));
		assertEquals(View.GONE, kafun.infoText.getVisibility());
	}

	/** At 00:xx (36 minutes back) the map of hour 24 of the day before is asked for; hour 00 has none. */
	@Test
	public void pollenAtMidnightUsesHour24() throws Exception {
		// minute is the UTC minute of the day 36 minutes ago, and offset is the shift that puts
		// that moment at 00:30 local; for example, minute 600 gives (30 - 600) mod 1440 = 870,
		// which is GMT+14:30, so now reads 01:06 and 36 minutes back reads 00:30.
		long minute = (System.currentTimeMillis() - 36 * 60000L) / 60000 % 1440;
		long offset = Math.floorMod(30 - minute, 1440);
		TimeZone zone = TimeZone.getDefault();
		// Custom GMT IDs take the hours and minutes, each written with two digits.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
		try {
			settings().setPointId(16.0f);
			Kafun kafun = Robolectric.buildActivity(Kafun.class).setup().get();
			assertNotNull(kafun.mapBitmap);
			assertEquals(View.GONE, kafun.warnText.getVisibility());
		} finally {
			// The default zone is restored even when the test fails, because later tests share it.
			TimeZone.setDefault(zone);
		}
	}
}
