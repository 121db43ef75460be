/*
 * Robolectric tests of the live camera menu. Most tests open it through openMenu for forecast
 * point 16, with the area tables and camera list loaded. They drive it with menu ids through
 * onOptionsItemSelected and check its title and titles list. Data comes from a server on a data
 * folder, reached through the HTTP proxy; switching to an empty folder makes later fetches fail.
 * Each action is followed by idling the main looper, so queued handler messages run.
 */
package jp.zaldato.droidliveweather;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CameraMenuTest extends AppTestBase {

	/**
	 * The point is saved before loading and opening, so the list starts with the cameras nearest
	 * point 16, with 新宿駅西口 at distance 0.
	 */
	CameraMenuActivity openMenu() throws InterruptedException {
		settings().setPointId(16.0f);
		loadTables();
		CameraMenuActivity m = open(CameraMenuActivity.class, new Intent(app, CameraMenuActivity.class));
		idleFor(0);
		return m;
	}

	void select(CameraMenuActivity m, int id) throws InterruptedException {
		m.onOptionsItemSelected(new RoboMenuItem(id));
		idleFor(0);
	}

	void search(CameraMenuActivity m, String word) throws InterruptedException {
		select(m, 104);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.dialog_edittext)).setText(word);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
	}

	/** The all-day ranking, once the server has counted the view just reported (the report runs on its own thread). */
	void rankAll(CameraMenuActivity m) throws InterruptedException {
		// A failed ranking fetch leaves searchMode at 0, so 106 is selected again on each pass
		// until the server has counted the view.
		idleUntil(() -> {
			m.onOptionsItemSelected(new RoboMenuItem(106));
			return m.searchMode == 6;
		}, 10000);
		idleFor(0);
	}

	@Test
	public void mainOpensMenuNearPointAndTapOpensCameraAndRanksIt() throws Exception {
		useData(new File("stubs/server/data"));
		settings().setPointId(16.0f);
		// Setting up MainActivity records a start of the camera menu, which the test then opens
		// from that intent.
		Robolectric.buildActivity(MainActivity.class).setup();
		CameraMenuActivity m = (CameraMenuActivity) open(nextStarted());
		idleFor(0);
		assertEquals("千代田区に近い順のライブカメラ", m.getTitle());
		assertEquals(asList("東京都新宿駅西口[距離：0]", "東京都渋谷スクランブル交差点[距離：3]", "東京都東京タワー[距離：5]"), m.titles.subList(0, 3));
		// Position 1 is the second row, 渋谷.
		m.listView.performItemClick(null, 1, 1);
		Intent live = nextStarted();
		assertEquals(LiveCameraActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("東京都渋谷スクランブル交差点", ((CityRegistry.City) live.getSerializableExtra("Location")).name);
		// the view reported with entrycam makes the server's rankings, which are cached
		rankAll(m);
		assertEquals(asList("東京都渋谷スクランブル交差点"), m.titles);
		assertEquals("1件:ランキング(全時間帯)", m.getTitle());
		// The cache holds a first line, then the names one per line.
		assertEquals("1\n東京都渋谷スクランブル交差点", StorageUtil.readFileAsText("ranking/rankallAll.txt"));
		select(m, 107);
		assertEquals("1件:ランキング(現在時間帯)", m.getTitle());
		assertEquals(asList("東京都渋谷スクランブル交差点"), m.titles);
	}

	/** The view report carries the whole name, a reserved character in it too. */
	@Test
	public void viewReportKeepsTheWholeName() throws Exception {
		useData(new File("stubs/server/data"));
		CameraMenuActivity m = openMenu();
		// Renaming the registry entry changes what the menu lists; an unescaped & would begin a
		// new query parameter, so seeing the full name in the ranking shows the report kept it.
		CityRegistry.findCityByName("東京都東京タワー").name = "東京都東京タワー&夜景";
		search(m, "夜景");
		m.listView.performItemClick(null, 0, 0);
		rankAll(m);
		assertEquals(asList("東京都東京タワー&夜景"), m.titles);
	}

	@Test
	public void searchModesListTheCameras() throws Exception {
		CameraMenuActivity m = openMenu();
		select(m, 102);
		assertEquals("13件:都道府県順のライブカメラ", m.getTitle());
		assertEquals("北海道札幌大通公園", m.titles.get(0));
		// Index 12 is the last of the 13 cameras.
		assertEquals("沖縄県那覇国際通り(YouTube)", m.titles.get(12));
		select(m, 103);
		assertEquals(asList("東京都お台場海浜公園(YouTube)", "神奈川県箱根芦ノ湖(YouTube)", "沖縄県那覇国際通り(YouTube)"), m.titles);
		assertEquals("3件:YouTubeカメラ", m.getTitle());
		search(m, "東京");
		assertEquals("4件:東京で検索", m.getTitle());
		assertEquals(asList("東京都新宿駅西口", "東京都渋谷スクランブル交差点", "東京都東京タワー", "東京都お台場海浜公園(YouTube)"), m.titles);
		// An empty word matches all 13 cameras and leaves nothing before で検索 in the title.
		search(m, "");
		assertEquals("13件:で検索", m.getTitle());
		// a location fix from the network provider lists the cameras nearest to it
		select(m, 100);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.659);
		fix.setLongitude(139.726);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idleUntil(() -> m.searchMode == 1 && m.getTitle().equals("現在地に近い順のライブカメラ"), 10000);
		// 東京タワー 1.75 km, 渋谷 2.30 km: less than 1 km apart, the nearer first
		assertEquals(asList("東京都東京タワー[距離：1]", "東京都渋谷スクランブル交差点[距離：2]"), m.titles.subList(0, 2));
	}

	@Test
	public void thumbnailPopupFavouritesAndLandscape() throws Exception {
		StorageUtil.setBasePath(app);
		// Each favourite ends with a comma.
		StorageUtil.writeText("book.txt", "東京都東京タワー,京都府嵐山渡月橋,");
		StorageUtil.createDir("thumbnail");
		File png = new File(StorageUtil.getDataDir() + "/thumbnail/東京都新宿駅西口.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The popup shows the thumbnail file's modified time, to the minute.
		png.setLastModified(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2024/05/06 07:08").getTime());
		CameraMenuActivity m = openMenu();
		// the row "東京都新宿駅西口[距離：0]" shows its thumbnail; tapping it shows the popup with the file's time
		ImageView thumb = (ImageView) m.listView.getChildAt(0).findViewById(R.id.thumbnail);
		// The thumbnail appears only after some idling, hence the wait.
		idleUntil(() -> thumb.getDrawable() != null, 10000);
		thumb.performClick();
		idleFor(0);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("最終閲覧時刻：2024/05/06 07:08", ((TextView) popup.findViewById(R.id.popupthumbTimeStamp)).getText().toString());
		popup.dismiss();
		select(m, 105);
		assertEquals("2件:お気に入り（長押しで削除）", m.getTitle());
		// long press deletes the favourite, and is consumed so no click opens the camera
		assertTrue(m.listView.getOnItemLongClickListener().onItemLongClick(m.listView, null, 0, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals("京都府嵐山渡月橋,", StorageUtil.readFileAsText("book.txt"));
		assertEquals("1件:お気に入り（長押しで削除）", m.getTitle());
		select(m, 200);
		assertTrue(settings().isCameraLandscape());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.getRequestedOrientation());
	}

	@Test
	public void rankingFallbacksAndListRules() throws Exception {
		CameraMenuActivity m = openMenu();
		// The tables are already loaded, so only the fetches after this see the empty folder.
		useData(emptyData());
		select(m, 106);
		assertEquals("取得に失敗しました", ShadowToast.getTextOfLatestToast());
		assertEquals(0, m.searchMode);
		// the server has none: the cached list is shown, without the names no longer listed
		StorageUtil.writeText("ranking/rankallNear.txt", "7\n京都府嵐山渡月橋\n消えたカメラ\n東京都東京タワー");
		select(m, 107);
		assertEquals(asList("京都府嵐山渡月橋", "東京都東京タワー"), m.titles);
		// Filtering affects only the list; the cache file is left as written.
		assertEquals("7\n京都府嵐山渡月橋\n消えたカメラ\n東京都東京タワー", StorageUtil.readFileAsText("ranking/rankallNear.txt"));
	}
}
