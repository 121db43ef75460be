/*
 * Drives LiveCameraActivity under Robolectric and checks what each camera screen shows, saves and
 * starts. Each camera is reached the way a user reaches it, by tapping its title in the camera
 * menu's list. Every controller that start builds is kept in opened, so stopStreams can pause,
 * stop and destroy it. stopStreams runs after each test and also mid-test, which ends one camera's
 * streams before the next one opens. The menu is built once per test and reused, so openCamera can
 * be called several times in a row. Tests wait on the main looper with idleUntil for frames,
 * thumbnails or status changes.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.weather.support.MessageHelper;
import player.YouTubePlayerControl;

public class LiveCameraTest extends AppTestBase {
	final List<ActivityController<LiveCameraActivity>> opened = new ArrayList<>();
	/**
	 * Null until openCamera or a test builds it; once set, openCamera skips its setup and reuses
	 * the same list.
	 */
	CameraMenuActivity menu;

	@After
	public void stopStreams() {
		for (ActivityController<LiveCameraActivity> c : opened) {
			c.pause().stop().destroy();
		}
		opened.clear();
	}

	/** Taps the camera in the camera menu's list by prefecture. */
	LiveCameraActivity openCamera(String name) throws Exception {
		// Only the first call sets up: it saves point 16.0, loads the tables, opens the menu and
		// selects option item 102. It then idles once so the list is filled before any tap.
		if (menu == null) {
			settings().setPointId(16.0f);
			loadTables();
			menu = open(CameraMenuActivity.class, new Intent(app, CameraMenuActivity.class));
			menu.onOptionsItemSelected(new RoboMenuItem(102));
			idleFor(0);
		}
		// The position comes from the menu's titles by name. The tap only records an activity
		// start, so the started intent is taken and built here.
		menu.listView.performItemClick(null, menu.titles.indexOf(name), 0);
		return start(nextStarted());
	}

	LiveCameraActivity start(Intent intent) {
		// setup runs the activity through create, start and resume; adding the controller to
		// opened ensures teardown reaches it.
		ActivityController<LiveCameraActivity> c = Robolectric.buildActivity(LiveCameraActivity.class, intent).setup();
		opened.add(c);
		return c.get();
	}

	/**
	 * Null while the view has no drawable or holds one that is not a BitmapDrawable. This is why
	 * idleUntil can poll it until a frame arrives.
	 */
	static Bitmap shown(LiveCameraActivity a) {
		return a.cameraImage.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) a.cameraImage.getDrawable()).getBitmap() : null;
	}

	/**
	 * A missing file has length 0, so polling length() > 0 waits until the thumbnail exists and
	 * has content.
	 */
	File thumbnail(String name) {
		return new File(StorageUtil.getDataDir() + "/thumbnail/" + name + ".png");
	}

	/**
	 * Decodes the whole saved PNG only to read its width, which the tests compare with a tenth of
	 * the source view's width.
	 */
	int thumbnailWidth(String name) throws Exception {
		byte[] png = Files.readAllBytes(thumbnail(name).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length).getWidth();
	}

	@Test
	public void streamShownThenMyCameraBookmarkScreenChangeAndThumbnail() throws Exception {
		String name = "東京都渋谷スクランブル交差点";
		LiveCameraActivity a = openCamera(name);
		idleUntil(() -> shown(a) != null, 20000);
		// The first frame decodes to a bitmap 320 wide, and the view is the one registered as
		// MessageHelper.sharedImage.
		assertEquals(320, shown(a).getWidth());
		assertEquals(a.cameraImage, MessageHelper.sharedImage);
		// the frame shown is saved as the camera's thumbnail, a tenth of the view
		idleUntil(() -> thumbnail(name).length() > 0, 20000);
		assertEquals(a.cameraImage.getWidth() / 10, thumbnailWidth(name));
		// Two clicks leave a single entry followed by a comma in book.txt, so a second bookmark of
		// the same camera adds nothing.
		a.bookmarkButton.performClick();
		a.bookmarkButton.performClick();
		assertEquals(name + ",", StorageUtil.readFileAsText("book.txt"));
		a.yesButton.performClick();
		assertEquals(name, settings().getCameraName());
		assertEquals(LiveWeatherActivity.class.getName(), nextStarted().getComponent().getClassName());
		a.screenChangeButton.performClick();
		assertTrue(settings().isCameraLandscape());
		Intent again = nextStarted();
		// getFlags must equal CLEAR_TOP exactly, so no other flag may be set on the restart
		// intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags());
		LiveCameraActivity b = start(again);
		assertEquals(name, b.location.name);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, b.getRequestedOrientation());
		assertFalse(b.isPortrait);
	}

	@Test
	public void snapshotAndJpegStreamShownAndDownCameraOutOfService() throws Exception {
		// Two cameras, each of which must show a frame 240 high. stopStreams between them ends the
		// first before the second opens.
		for (String name : new String[] {"東京都東京タワー", "東京都新宿駅西口"}) {
			LiveCameraActivity a = openCamera(name);
			idleUntil(() -> shown(a) != null, 20000);
			assertEquals(240, shown(a).getHeight());
			stopStreams();
		}
		// This camera never answers. The test waits until the yes button's text becomes the
		// out-of-service message, then expects a red button bar, a disabled bookmark and a checker
		// that has given up.
		LiveCameraActivity down = openCamera("福岡県博多駅前");
		idleUntil(() -> down.yesButton.getText().toString().equals("このライブカメラは現在動作していません"), 20000);
		assertEquals(Color.RED, ((ColorDrawable) down.buttonsLayout.getBackground()).getColor());
		assertFalse(down.bookmarkButton.isEnabled());
		assertTrue(down.liveStatusChecker.hasGivenUp());
	}

	@Test
	public void youTubeCameraCuedAndItsThumbnailCaptured() throws Exception {
		String name = "沖縄県那覇国際通り(YouTube)";
		LiveCameraActivity a = openCamera(name);
		// A YouTube camera plays through the player instead of the image view: it is cued by video
		// id, full screen without a fullscreen button, playing, and the image is gone.
		YouTubePlayerControl player = (YouTubePlayerControl) a.youTubePlayer;
		assertEquals("nahaStreet1", player.videoId);
		assertFalse(player.showFullscreenButton);
		assertTrue(player.fullscreen);
		assertTrue(player.playing);
		assertEquals(View.GONE, a.cameraImage.getVisibility());
		idleUntil(() -> thumbnail(name).length() > 0, 20000);
		// For YouTube the thumbnail is taken from thumbnailView, again a tenth of that view's
		// width.
		assertEquals(a.thumbnailView.getWidth() / 10, thumbnailWidth(name));
	}

	/** Frames that do not decode count as errors until the camera is out of service; each request asks for a new frame. */
	@Test
	public void undecodableFramesPutTheCameraOutOfService() throws Exception {
		// The menu is built here, before usePeer, so the tables and the list load first;
		// openCamera then finds menu set and skips its own setup.
		settings().setPointId(16.0f);
		loadTables();
		menu = open(CameraMenuActivity.class, new Intent(app, CameraMenuActivity.class));
		menu.onOptionsItemSelected(new RoboMenuItem(102));
		idleFor(0);
		List<String> requests = usePeer("not a picture", 0);
		LiveCameraActivity a = openCamera("東京都東京タワー");
		idleUntil(() -> a.liveStatusChecker.hasGivenUp(), 20000);
		// A set keeps only distinct frame URLs, so a count of 5 means five separate image.cgi
		// requests were made before the checker gave up.
		Set<String> frames = new HashSet<>();
		for (String r : requests) {
			if (r.contains("image.cgi")) frames.add(r);
		}
		assertEquals(5, frames.size());
	}

	/** An interrupt ends the poller even while the camera never gets ready. */
	@Test
	public void pollerEndsOnInterrupt() throws Exception {
		// Runs with an empty callback and a null last argument. join(5000) returns after at most
		// five seconds, so isAlive tells whether the interrupt ended the thread.
		Thread poller = PollingLauncher.start(new Handler(Looper.getMainLooper()), () -> {}, null);
		poller.interrupt();
		poller.join(5000);
		assertFalse(poller.isAlive());
	}

	/** The alarm's 15-minute reset rebuilds the live camera screen while it is shown, and leaves it alone once it is not. */
	@Test
	public void alarmResetRebuildsOnlyTheShownScreen() throws Exception {
		// Both wake times are reset to 0 before each alarm so the receiver treats the reset as
		// due. The first reset must replace cameraImage with a new, non-null view. After
		// stopStreams destroys the screen, the field stays null through a second reset, which
		// shows no rebuild took place.
		LiveCameraActivity a = openCamera("東京都東京タワー");
		ImageView before = a.cameraImage;
		WakeState.lastWakeTime = 0;
		WakeState.lastUpdateTime = 0;
		new AlarmReceiver().onReceive(app, new Intent());
		idleUntil(() -> a.cameraImage != null && a.cameraImage != before, 10000);
		stopStreams();
		WakeState.lastWakeTime = 0;
		WakeState.lastUpdateTime = 0;
		new AlarmReceiver().onReceive(app, new Intent());
		idleFor(500);
		assertNull(a.cameraImage);
	}
}
