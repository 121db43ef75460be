/*
 * Static fields shared by screens and threads: lifecycle flags, a counter, UV text, radar URL
 * lists and the decoded radar images for the chosen area and the whole country.
 */
package config;

import android.graphics.Bitmap;

/**
 * 画面やスレッドの間で共有する状態
 */
public class AppConfig {
	public static boolean liveCameraShown = false;
	public static boolean playbackActive = false;
	public static boolean initialized = false;
	public static boolean radarReady = false;
	public static boolean mainActive = false;
	public static int testCounter = 0;
	// 紫外線情報
	public static String uvAreaText;
	// レーダー画像のURL一覧(指定地域と全国)
	public static String radarText;
	public static String radarBaseText;
	// レーダー画像(指定地域と全国)
	public static Bitmap[] primaryImages;
	public static Bitmap[] secondaryImages;
}
