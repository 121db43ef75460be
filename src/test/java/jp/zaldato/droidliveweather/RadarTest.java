/*
 * Opens the radar screen from the main screen's menu with point 16 selected. It checks the frame
 * lists and images the screen loads into AppConfig, then the animation, the switch between
 * nationwide and local frames, and the zoom with scrolling. The animation is driven by messages to
 * the static RaderActivity.refreshHandler. The test lets RaderThread run until it shows a frame,
 * stops it, and then sends message 10 itself, so the frame order can be checked one step at a
 * time.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import config.AppConfig;

public class RadarTest extends AppTestBase {

	static Bitmap shown(RaderActivity radar) {
		// Reads the bitmap the radar image view currently draws; this needs a BitmapDrawable to be
		// set, or the cast fails.
		return ((BitmapDrawable) radar.raderImage.getDrawable()).getBitmap();
	}

	/** One tick of the animation, as RaderThread sends it. */
	static void tick() throws InterruptedException {
		RaderActivity.refreshHandler.sendEmptyMessage(10);
		idleFor(0);
	}

	@Test
	public void radarFromMenuAnimatesSwitchesAndZooms() throws Exception {
		settings().setPointId(16.0f);
		Robolectric.buildActivity(LiveWeatherActivity.class).create().get().onOptionsItemSelected(new RoboMenuItem(R.id.menuRadar));
		RaderActivity radar = (RaderActivity) open(nextStarted());
		assertEquals("降水レーダー　１時間後迄の予想", radar.getTitle());
		String[] local = AppConfig.radarText.split(",");
		// Fifteen comma-separated frame paths: the first is a radar png and the last a nowcast
		// one, both under the 130 folder.
		assertEquals(15, local.length);
		assertTrue(local[0].endsWith(".png") && local[0].contains("/radar/130/") && local[14].contains("/nowcast/130/"));
		// The nationwide list holds the same paths with 130 replaced by 000.
		assertEquals(AppConfig.radarText.replace("/130/", "/000/"), AppConfig.radarBaseText);
		for (int i = 0; i < 15; i++) {
			assertNotNull(AppConfig.primaryImages[i]);
			assertNotNull(AppConfig.secondaryImages[i]);
		}
		// RaderThread's ticks show the nationwide frames one after another
		try {
			// Waits for the nationwide frame at (bitmapLimit + 14) % 15, the frame just before
			// index bitmapLimit; for example, bitmapLimit 3 waits for frame 2, and bitmapLimit 0
			// for frame 14.
			idleUntil(() -> radar.raderImage.getDrawable() != null
					&& shown(radar) == AppConfig.secondaryImages[(RaderActivity.bitmapLimit + 14) % 15], 10000);
		} finally {
			// The thread is stopped even if the wait times out, so it cannot keep sending ticks
			// into the steps below.
			radar.stopRaderThread();
		}
		// Drains any tick the thread queued before it stopped.
		idleFor(0);
		// With bitmapLimit at 14, the next tick shows frame 14 and the one after wraps to frame 0,
		// so the index runs modulo 15.
		RaderActivity.bitmapLimit = 14;
		tick();
		assertSame(AppConfig.secondaryImages[14], shown(radar));
		tick();
		assertSame(AppConfig.secondaryImages[0], shown(radar));

		// the button offers the view not shown
		assertEquals("指定地域を見る", radar.switchButton.getText());
		radar.switchButton.performClick();
		assertEquals("全国を見る", radar.switchButton.getText());
		// After the switch, the tick sequence continues in the local set: frame 1 follows frame 0.
		tick();
		assertSame(AppConfig.primaryImages[1], shown(radar));
		radar.switchButton.performClick();
		assertTrue(radar.nationwideMode);

		// At scale 1, a scroll does not move the view.
		radar.onScroll(null, null, 30, 60);
		assertEquals(0, radar.raderImage.getScrollX());
		radar.scaleButton.performClick();
		assertEquals("縮小する", radar.scaleButton.getText());
		assertEquals(3f, radar.raderImage.getScaleX(), 0);
		// At 3x zoom, a scroll of 30, 60 moves the view by a third of that: 10 and 20.
		radar.onScroll(null, null, 30, 60);
		assertEquals(10, radar.raderImage.getScrollX());
		assertEquals(20, radar.raderImage.getScrollY());
		// Zooming out restores scale 1 and resets the scroll to 0.
		radar.scaleButton.performClick();
		assertEquals("拡大する", radar.scaleButton.getText());
		assertEquals(1f, radar.raderImage.getScaleY(), 0);
		assertEquals(0, radar.raderImage.getScrollY());
	}
}
