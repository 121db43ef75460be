/*
 * Drives the permission screen opened from the main screen's menu through four runs: nothing
 * missing, both permissions denied, only external write missing, and a request that returns empty
 * arrays. Each run opens a fresh screen through openFromMenu, checks which permissions it
 * requests, feeds onRequestPermissionsResult with request code 101, and expects the screen to
 * finish. The field main must be built before openFromMenu is first called.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class PermissionActivityTest extends AppTestBase {
	/**
	 * LOC and EXT are the two permissions the screen checks; this order is the order the screen is
	 * expected to request them in.
	 */
	static final String LOC = Manifest.permission.ACCESS_FINE_LOCATION, EXT = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	static final int DENIED = PackageManager.PERMISSION_DENIED;
	LiveWeatherActivity main;

	/** The menu item アクセス許可 of the main screen opens the permission screen. */
	PermissionActivity openFromMenu() throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menuPermission));
		PermissionActivity screen = (PermissionActivity) open(nextStarted());
		// Its result is dropped: only the first started intent is opened as the permission screen.
		nextStarted();
		return screen;
	}

	@Test
	public void asksOnlyWhatIsMissingToastsEachDenialAndCloses() throws Exception {
		main = Robolectric.buildActivity(LiveWeatherActivity.class).create().get();
		PermissionActivity screen = openFromMenu();
		// With every permission already granted, the screen finishes at once and records no
		// request.
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// Denying both makes the next screen ask for both, in LOC, EXT order.
		shadowOf(app).denyPermissions(LOC, EXT);
		screen = openFromMenu();
		assertArrayEquals(new String[] {LOC, EXT}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		// results are matched by name, whatever their order
		screen.onRequestPermissionsResult(101, new String[] {EXT, LOC}, new int[] {DENIED, DENIED});
		// Two denials give two toasts; with EXT first in the results, the location message is the
		// one shown last.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("位置情報の許可がないので計測できません", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// With LOC granted, only EXT is still missing, so the request shrinks to that one name.
		shadowOf(app).grantPermissions(LOC);
		screen = openFromMenu();
		assertArrayEquals(new String[] {EXT}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		screen.onRequestPermissionsResult(101, new String[] {EXT}, new int[] {DENIED});
		assertEquals("外部書込の許可がないので書き込みできません", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// an interrupted request, with empty arrays, closes the screen as well
		screen = openFromMenu();
		screen.onRequestPermissionsResult(101, new String[0], new int[0]);
		assertTrue(screen.isFinishing());
	}
}
