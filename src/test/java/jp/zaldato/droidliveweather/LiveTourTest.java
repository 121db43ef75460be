/*
 * Tests LiveTourActivity, which steps through the camera names in the static TourState and labels
 * each one "n/20 name". TourState's tourList, index and switchInterval are static and outlive
 * every activity, so tests set them before building a tour. endTour destroys a tour that is still
 * alive and puts switchInterval back to 60, because one test lowers it. The tour runs 20 steps
 * even when the list is shorter.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.zaldato.droidliveweather.LiveTourActivity.TourState;
import player.YouTubePlayerControl;

public class LiveTourTest extends AppTestBase {
	ActivityController<LiveTourActivity> tour;

	@After
	public void endTour() {
		// Skips a tour that has already been destroyed, so teardown does not run the lifecycle
		// twice.
		if (tour != null && !tour.get().isDestroyed()) {
			tour.pause().stop().destroy();
		}
		TourState.switchInterval = 60;
	}

	String label(LiveTourActivity t) {
		return t.locationText.getText().toString();
	}

	@Test
	public void tourSwitchesCamerasAndFixButtonHolds() throws Exception {
		// The tour is opened from the main screen's menu so its list is built as the app builds
		// it. The main screen is destroyed before the tour is built from the recorded intent.
		settings().setPointId(18f);
		settings().setMyCam("神奈川県箱根芦ノ湖(YouTube)");
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<LiveWeatherActivity> main = Robolectric.buildActivity(LiveWeatherActivity.class, nextStarted()).setup();
		idleUntil(() -> main.get().dialog == null, 20000);
		shadowOf(main.get()).clickMenuItem(R.id.menuTour);
		Intent intent = nextStarted();
		main.pause().stop().destroy();
		// the shuffled list with a stream camera first, then YouTube cameras (no stream is left open at the end)
		List<String> list = TourState.tourList;
		assertEquals(13, list.size());
		// Each name moves to the front in turn, so the last one moved ends first. The resulting
		// order is the stream camera, then the two YouTube cameras in reverse of the array.
		for (String name : new String[] {"神奈川県箱根芦ノ湖(YouTube)", "東京都お台場海浜公園(YouTube)", "東京都新宿駅西口"}) {
			list.remove(name);
			list.add(0, name);
		}
		// The interval is lowered so the automatic switch to the second camera comes within the
		// 20-second wait.
		TourState.switchInterval = 2;
		LiveTourActivity t = (tour = Robolectric.buildActivity(LiveTourActivity.class, intent).setup()).get();
		assertTrue(label(t), label(t).startsWith("1/20 東京都新宿駅西口"));
		idleUntil(() -> t.cameraImage != null && t.cameraImage.getDrawable() != null, 20000);
		idleUntil(() -> TourState.index == 1, 20000);
		assertTrue(label(t), label(t).startsWith("2/20 東京都お台場海浜公園(YouTube)"));
		assertEquals(View.VISIBLE, LiveTourActivity.youtubeView.getVisibility());
		assertEquals("odaibaLive1", ((YouTubePlayerControl) t.youTubePlayer).videoId);

		// With switching fixed, a 3.5-second idle at interval 2 leaves index at 1, and the button
		// offers to re-enable switching.
		t.fixButton.performClick();
		idleFor(3500);
		assertTrue(t.fixButton.getText().toString().startsWith("切替えを有効にする"));
		assertEquals(1, TourState.index);
		// The interval goes back to 60 before unfixing, so only nextButton can move the tour on to
		// the third camera.
		TourState.switchInterval = 60;
		t.fixButton.performClick();
		idleFor(0);
		assertEquals("切替えを無効にする", t.fixButton.getText().toString());
		t.nextButton.performClick();
		idleFor(0);
		assertTrue(label(t), label(t).startsWith("3/20 神奈川県箱根芦ノ湖(YouTube)"));
	}

	@Test
	public void tourEndsAfterTwenty() throws Exception {
		settings(); // the settings the main screen has loaded before it opens the tour
		loadTables();
		// A one-name list shows the same camera at every step. Nineteen clicks reach 20/20, and
		// the twentieth click shows the end toast and finishes the activity.
		TourState.tourList = new ArrayList<>(List.of("東京都お台場海浜公園(YouTube)"));
		TourState.index = 0;
		// Built without an intent: the tour reads only TourState and the loaded tables.
		LiveTourActivity t = (tour = Robolectric.buildActivity(LiveTourActivity.class).setup()).get();
		assertTrue(label(t), label(t).startsWith("1/20 東京都お台場海浜公園(YouTube)"));
		for (int i = 1; i < 20; i++) {
			t.nextButton.performClick();
			idleFor(0);
		}
		assertTrue(label(t), label(t).startsWith("20/20 "));
		assertFalse(t.isFinishing());
		t.nextButton.performClick();
		idleFor(0);
		assertEquals("再生終了しました", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isFinishing());
	}

	/** A name the registry no longer finds still gets its label. */
	@Test
	public void tourShowsAnUnknownCameraByItsName() throws Exception {
		settings();
		loadTables();
		// The name is absent from the loaded tables, yet the label still shows it as given.
		TourState.tourList = new ArrayList<>(List.of("消えたカメラ"));
		TourState.index = 0;
		LiveTourActivity t = (tour = Robolectric.buildActivity(LiveTourActivity.class).setup()).get();
		assertTrue(label(t), label(t).startsWith("1/20 消えたカメラ"));
	}
}
