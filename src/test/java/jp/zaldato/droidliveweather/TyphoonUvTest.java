/*
 * Opens the typhoon, UV and sandbox screens through the intents the main screen's menu starts, and
 * checks their content against the server's data and against an empty data set. fromMenu sets
 * point 18 and a camera, starts MainActivity and the LiveWeatherActivity it launches, and waits
 * for the main screen's dialog to close. It then collects one started intent per menu item and
 * destroys the main screen. build runs the chosen screen and keeps its controller, so closeScreen
 * can take it through pause, stop and destroy after the test. Several checks read static views of
 * TyphoonActivity and AdBannerHelper.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.weather.support.DebugLog;

public class TyphoonUvTest extends AppTestBase {
	/**
	 * Controller of the last screen made by build; it is closed after each test.
	 */
	ActivityController<? extends Activity> screen;

	@After
	public void closeScreen() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		// debugEnabled is static, so it is reset for the tests that follow.
		DebugLog.debugEnabled = false;
	}

	/** Opens the main screen (Yokohama, a YouTube camera) and returns what its menu items start. */
	Intent[] fromMenu(boolean debug, int... items) throws Exception {
		settings().setPointId(18f);
		settings().setMyCam("神奈川県箱根芦ノ湖(YouTube)");
		Robolectric.buildActivity(MainActivity.class).setup();
		// The main screen is built with the intent MainActivity started, so it receives what
		// MainActivity put into that intent.
		ActivityController<LiveWeatherActivity> main = Robolectric.buildActivity(LiveWeatherActivity.class, nextStarted()).setup();
		// Menu clicks wait until the main screen's dialog is gone, for up to 20 s.
		idleUntil(() -> main.get().dialog == null, 20000);
		DebugLog.debugEnabled = debug;
		Intent[] next = new Intent[items.length];
		for (int i = 0; i < items.length; i++) {
			shadowOf(main.get()).clickMenuItem(items[i]);
			next[i] = nextStarted();
		}
		// The main screen is destroyed before any of the returned intents is used.
		main.pause().stop().destroy();
		return next;
	}

	<T extends Activity> T build(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		screen = c;
		return c.get();
	}

	String cell(int row, int col) {
		// Returns the text of a cell in the static forecast table; row 0 holds the header labels.
		return ((TextView) ((TableRow) TyphoonActivity.forecastTable.getChildAt(row)).getChildAt(col)).getText().toString();
	}

	@Test
	public void typhoonListSelectionPictureAndTable() throws Exception {
		// selectedIndex is static, so it is reset to the first typhoon before the screen opens.
		TyphoonActivity.selectedIndex = 0;
		TyphoonActivity t = build(TyphoonActivity.class, fromMenu(false, R.id.menuTyphoon)[0]);
		idleUntil(() -> t.typhoonImage.getVisibility() == View.VISIBLE, 20000);
		assertNotNull(t.typhoonImage.getDrawable());
		assertTrue(TyphoonActivity.titleButton.getText().toString().startsWith("台風第7号 令和"));
		// Five rows for the first typhoon: the header row plus four data rows.
		assertEquals(5, TyphoonActivity.forecastTable.getChildCount());
		assertEquals("中心気圧", cell(0, 2));
		assertEquals("970hPa", cell(1, 2));
		assertEquals(View.GONE, t.noTyphoonText.getVisibility());

		// The title button opens a list dialog; picking item 1 and confirming switches the title,
		// table and picture to the second typhoon, which has 4 rows.
		TyphoonActivity.titleButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("台風第8号 ", dialog.getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertTrue(TyphoonActivity.titleButton.getText().toString().startsWith("台風第8号 令和"));
		assertEquals(4, TyphoonActivity.forecastTable.getChildCount());
		assertEquals("994hPa", cell(1, 2));
		// The picture shown is the bitmap kept at index 1 of typhoonPictures.
		assertEquals(TyphoonActivity.typhoonPictures.get(1), ((BitmapDrawable) t.typhoonImage.getDrawable()).getBitmap());
	}

	@Test
	public void uvLinesOfThePoint() throws Exception {
		UvActivity uv = build(UvActivity.class, fromMenu(false, R.id.menuUv)[0]);
		assertEquals("横浜市の紫外線情報", uv.titleText.getText().toString());
		// Waits until the loading placeholder text has been replaced.
		idleUntil(() -> !uv.uvText.getText().toString().equals("読み込み中"), 20000);
		String[] lines = uv.uvText.getText().toString().split("\n");
		// One line per hour, 00 to 23, each giving the hour, a number and a word.
		assertEquals(24, lines.length);
		assertEquals("00時 0 弱い", lines[0]);
		assertTrue(lines[12], lines[12].matches("12時 \\d+ \\S+"));
	}

	@Test
	public void noticesWithoutData() throws Exception {
		useData(emptyData());
		// With empty data, both intents come from a single main screen.
		Intent[] next = fromMenu(false, R.id.menuTyphoon, R.id.menuUv);
		TyphoonActivity t = build(TyphoonActivity.class, next[0]);
		idleUntil(() -> t.noTyphoonText.getVisibility() == View.VISIBLE, 20000);
		assertEquals("現在、台風情報はありません", t.noTyphoonText.getText().toString());
		assertEquals(View.GONE, TyphoonActivity.titleButton.getVisibility());
		assertEquals(View.GONE, t.typhoonImage.getVisibility());
		// The typhoon screen is closed here because build overwrites screen, and closeScreen
		// closes only the last one.
		screen.pause().stop().destroy();
		UvActivity uv = build(UvActivity.class, next[1]);
		idleUntil(() -> uv.uvText.getText().toString().equals("紫外線情報はありません"), 20000);
	}

	@Test
	public void sandBoxShowsBannerArea() throws Exception {
		SandBox box = build(SandBox.class, fromMenu(true, R.id.menuSandBox)[0]);
		// A single child: the shared static banner view is placed in the area.
		assertEquals(1, box.adStirView.getChildCount());
		assertEquals(AdBannerHelper.adView, box.adStirView.getChildAt(0));
		assertNotNull(box.findViewById(R.id.sandBoxButton));
		// a new banner in the same area replaces the one before
		AdBannerHelper.showAd(box, box.adStirView);
		assertEquals(1, box.adStirView.getChildCount());
		assertEquals(AdBannerHelper.adView, box.adStirView.getChildAt(0));
	}
}
