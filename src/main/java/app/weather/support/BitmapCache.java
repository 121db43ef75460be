/*
 * Keeps one process-wide map from name to bitmap, and a lookup of an unknown name returns null.
 */
package app.weather.support;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Bitmap保持用クラス
 */
public class BitmapCache {
	/**
	 * The map is static and is a plain HashMap, so callers on different threads must coordinate
	 * their writes.
	 */
	public static HashMap<String,Bitmap> bitmaps = new HashMap<String,Bitmap>();
	
	/**
	 * Bitmap取得
	 * 
	 * @param name
	 * @return Bitmap
	 */
	public static Bitmap getCachedBitmap(String name) {
		if(bitmaps.containsKey(name)) {
			return bitmaps.get(name);
		}
		
		return null;
	}
}
