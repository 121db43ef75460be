/*
 * Wraps Android logging so that messages go out at warning level only while the debug flag is on.
 * initDebugFlag sets that flag from the installed package's debuggable attribute, so call it
 * before relying on the log output.
 */
package app.weather.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * デバッグ用ロガーラッパークラス.
 */
public class DebugLog {
	
	private static final String debugTag = "LiveWeather";
	private static final String newLine = System.getProperty("line.separator");
	/**
	 * Starts false, so nothing is logged until initDebugFlag finds a debuggable build; if the
	 * package lookup fails, the flag keeps its earlier value.
	 */
	public static boolean debugEnabled = false;

	public static void initDebugFlag(Context myContext) {
		// デバッグフラグを取得する
		PackageManager pm = myContext.getPackageManager();
		try {
			ApplicationInfo info = 
					pm.getApplicationInfo(myContext.getPackageName(), 0);
			if (((info.flags) & ApplicationInfo.FLAG_DEBUGGABLE) == 
					ApplicationInfo.FLAG_DEBUGGABLE) {
				debugEnabled = true; 
			}
			else {
				debugEnabled = false; 
			}
		} catch (PackageManager.NameNotFoundException e) {
			// 何もしない。
		}
	}

	public static void logDebug(String message) {
		if(debugEnabled) {
			Log.w(debugTag,message);
		}
	}

	public static void logDebugTag(String tag,String message) {
		if(debugEnabled) {
			Log.w(tag,message);
		}
	}

}
