/*
 * Tests LocationMenuActivity, which MainActivity opens on a first start when nothing is saved.
 * Helpers drive the screen: tap clicks the ListView inside rootLayout, select picks an option
 * item, press clicks a button on the latest AlertDialog, and back sends a full key press. Each
 * helper idles the main looper so posted work is done before the asserts run. menu.mode and
 * candidateNames show which list level is displayed and its entries.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.weather.support.MessageHelper;

public class LocationMenuTest extends AppTestBase {
	LocationMenuActivity menu;

	/** First start: MainActivity loads the tables and opens the location menu. */
	void start() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		menu = (LocationMenuActivity) open(nextStarted());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searched among rootLayout's direct children on each call. It returns null when there is no
	 * ListView, and tap would then throw.
	 */
	ListView list() {
		for (int i = 0; i < menu.rootLayout.getChildCount(); i++) {
			View v = menu.rootLayout.getChildAt(i);
			if (v instanceof ListView) {
				return (ListView) v;
			}
		}
		return null;
	}

	void tap(int position) {
		// Passes the position as the id too.
		list().performItemClick(null, position, position);
		idle();
	}

	void select(int item) {
		menu.onOptionsItemSelected(new RoboMenuItem(item));
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Sends both down and up so the activity sees a complete back press.
	 */
	void back() {
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void prefectureCityPointThenSaveOpensTheNextScreen() throws Exception {
		start();
		assertEquals("  16:東京", list().getItemAtPosition(15));
		tap(15);
		assertEquals(Arrays.asList(" 116:東京地方", " 117:伊豆諸島北部"), menu.candidateNames);
		tap(0);
		assertEquals(Arrays.asList("16.0:千代田区", "52.0:新宿区"), menu.candidateNames);
		StorageUtil.createDir("point");
		StorageUtil.createDir("city");
		tap(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(52.0f, settings().getPointId(), 0f);
		assertFalse(new File(StorageUtil.getDataDir(), "point").exists());
		assertFalse(new File(StorageUtil.getDataDir(), "city").exists());
		assertEquals(CameraMenuActivity.class.getName(), nextStarted().getComponent().getClassName());

		settings().setMyCam("東京都新宿駅西口");
		// Now that a camera is saved, confirming the first city routes to the main screen instead.
		tap(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(16.0f, settings().getPointId(), 0f);
		assertEquals(LiveWeatherActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** In a locale with a decimal comma too, the entries and the stored favourite keep their dot. */
	@Test
	public void favouriteAddedOnceThenSetWithYesAndDeletedOnLongPress() throws Exception {
		Locale locale = Locale.getDefault();
		// Under a locale that writes decimals with a comma, the city is added as a favourite twice
		// with the neutral button. The file still holds one entry with a dot. The locale is
		// restored before the asserts.
		Locale.setDefault(Locale.GERMANY);
		try {
			start();
			tap(15);
			tap(0);
			tap(0);
			press(AlertDialog.BUTTON_NEUTRAL);
			tap(0);
			press(AlertDialog.BUTTON_NEUTRAL);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("お気に入りに登録しました", ShadowToast.getTextOfLatestToast());
		assertEquals("16.0:千代田区,", StorageUtil.readFileAsText("book_city.txt"));

		// Option 103 lists the favourites, and confirming one saves its point like any other city.
		select(103);
		assertEquals(Arrays.asList("16.0:千代田区"), menu.candidateNames);
		tap(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(16.0f, settings().getPointId(), 0f);
		assertEquals(CameraMenuActivity.class.getName(), nextStarted().getComponent().getClassName());

		// the long press is consumed, so no click follows it
		assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", StorageUtil.readFileAsText("book_city.txt"));
		assertEquals(0, menu.candidateNames.size());
	}

	@Test
	public void currentLocationListsNearestFirstAndWithoutFixToasts() throws Exception {
		start();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		select(100);
		ProgressDialog measuring = MessageHelper.workerPool.progressDialog;
		assertTrue(measuring.isShowing());
		idleUntil(() -> "取得できませんでした".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(0, menu.mode);
		assertTrue(shadowOf(measuring).hasBeenDismissed());

		// a second request stops the finder of the first
		select(100);
		select(100);
		// Two requests in a row, and a click on the view with id 100, still leave one registered
		// location listener.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		menu.rootLayout.findViewById(100).performClick();
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.6925);
		fix.setLongitude(139.699);
		// After a simulated fix the list reaches mode 2, sorted by distance, and holds as many
		// names as CameraList.cameras.
		shadowOf(locations).simulateLocation(fix);
		idleUntil(() -> menu.mode == 2, 20000);
		// 新宿区 0.40 km, 千代田区 0.69 km (less than 1 km apart, listed the other way round), 川崎市 18.0 km, さいたま市 18.8 km, 横浜市 27.7 km
		assertEquals(Arrays.asList("52.0:新宿区", "16.0:千代田区"), menu.candidateNames.subList(0, 2));
		assertEquals("18.0:横浜市", menu.candidateNames.get(4));
		assertEquals(CameraList.cameras.size(), menu.candidateNames.size());
	}

	@Test
	public void cityNameSearchListsMatchesAndEmptyNameListsAll() throws Exception {
		start();
		select(102);
		((EditText) dialog().findViewById(R.id.dialog_edittext)).setText("宿");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("52.0:新宿区　【東京地方】"), menu.candidateNames);
		tap(0);
		assertEquals("52.0:新宿区", shadowOf(dialog()).getTitle());

		select(102);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(CameraList.cameras.size(), menu.candidateNames.size());
		assertEquals("1.0:稚内市　【宗谷地方】", menu.candidateNames.get(0));
	}

	@Test
	public void backStaysWithoutPointAndStepsUpTheLists() throws Exception {
		start();
		back();
		assertFalse(menu.isFinishing());
		tap(15);
		tap(0);
		back();
		assertEquals(1, menu.mode);
		back();
		assertEquals(0, menu.mode);
		select(102);
		press(AlertDialog.BUTTON_POSITIVE);
		back();
		assertEquals(0, menu.mode);
		assertFalse(menu.isFinishing());

		settings().setPointId(16.0f);
		back();
		assertTrue(menu.isFinishing());
		assertNull(nextStarted());
	}
}
