/*
 * Wraps one private SharedPreferences file and a single shared editor, reached through a lazily
 * created process-wide instance. ConfigHolder builds it from the application context on first use,
 * and the constructor fills twelve two-slot AdKeys arrays, one slot per entry in sizeKeys.
 * PrefValues reads through prefs and writes through the editor, and each of its setters commits,
 * so all callers share the same pending edits. A stored rotation counter and a lookup table decide
 * whether an ad is shown.
 */
package jp.zaldato.droidliveweather;

import android.content.Context;
import android.content.SharedPreferences;

public class WeatherConfig {
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	public static class ConfigHolder {
		public static WeatherConfig instance;
		/**
		 * Uses the application context so the cached instance does not hold the caller's activity;
		 * if construction throws, null is returned and the next call tries again.
		 */
		public static WeatherConfig getInstance(Context ctx) {
			if (instance == null) {
				try {
					Context applicationContext = ctx.getApplicationContext();
					instance = new WeatherConfig(applicationContext);
				} catch (Exception e) {
					return null;
				}
			}
			return instance;
		}
	}
	public WeatherConfig(Context ctx) {
		prefs = ctx.getSharedPreferences("liveweather_config", Context.MODE_PRIVATE);
		// One editor serves every writer, so a commit from any setter also writes whatever other
		// puts are pending on it.
		editor = prefs.edit();
		// Field initializers, including values = null, run before this body, so the assignments
		// made here are the ones that remain.
		values = new PrefValues();
		// Slot j pairs with sizeKeys[j]: slot 0 gets keys ending in "50" and slot 1 in "100", e.g.
		// "nendCkey50" and "nendCkey100".
		for(int j = 0 ; j < 2 ; ++j) {
			final String size = sizeKeys[j];

			speeadKeys[j] = new AdKeys("adSpeeadCkey" + size,
					"onSpeeadkey" + size, "speeadImplKey" + size, "speeadSwitchKey" + size);
			speeadForegroundKeys[j] = new AdKeys("adSpeeadForeGroundCkey" + size,
					"onSpeeadForeGroundkey" + size, "speeadForeGroundImplKey" + size,
					"speeadForeGroundSwitchKey" + size, "speeadForeGroundLastActionTimekey" + size, "speeadForeGroundNextActivekey" + size);
			adStirKeys[j] = new AdKeys("adAdStirCkey" + size,
					"onAdStirkey" + size, "AdStirImplKey" + size, "AdStirSwitchKey" + size);// AdStir
			adStirForegroundKeys[j] = new AdKeys("adAdStirForeGroundCkey" + size,
					"onAdStirForeGroundkey" + size, "AdStirForeGroundImplKey" + size,
					"AdStirForeGroundSwitchKey" + size,
							"AdStirForeGroundLastActionTimekey" + size, "AdStirForeGroundNextActivekey" + size);// AdStir
			zucksKeys[j] = new AdKeys("zucksCkey" + size,
					"onZuckskey" + size, "ZucksImplKey" + size, "ZucksSwitchKey" + size);
			zucksForegroundKeys[j] = new AdKeys("zucksForeGroundCkey" + size,
					"onZucksForeGroundkey" + size, "ZucksForeGroundImplKey" + size,
					"ZucksForeGroundSwitchKey" + size, "ZucksForeGroundLastActionTimekey" + size, "ZucksForeGroundNextActivekey" + size);
			appLovinKeys[j] = new AdKeys("appLovinCkey" + size,
					"onAppLovinkey" + size, "AppLovinImplKey" + size, "AppLovinSwitchKey" + size);
			appLovinForegroundKeys[j] = new AdKeys("appLovinForeGroundCkey" + size,
					"onappLovinForeGroundkey" + size, "AppLovinForeGroundImplKey" + size,
					"AppLovinForeGroundSwitchKey" + size, "AppLovinForeGroundLastActionTimekey" + size, "AppLovinForeGroundNextActivekey" + size);
			nendKeys[j] = new AdKeys("nendCkey" + size,
					"onNendkey" + size, "NendImplKey" + size, "NendSwitchKey" + size);
			nendForegroundKeys[j] = new AdKeys("nendForeGroundCkey" + size,
					"onNendForeGroundkey" + size, "NendForeGroundImplKey" + size,
					"NendForeGroundSwitchKey" + size, "NendForeGroundLastActionTimekey" + size, "NendForeGroundNextActivekey" + size);
			geeneeKeys[j] = new AdKeys("geeneeCkey" + size,
					"onGeeNeekey" + size, "GeeNeeImplKey" + size, "GeeNeeSwitchKey" + size);
			geeneeForegroundKeys[j] = new AdKeys("geeneeForeGroundCkey" + size,
					"onGeeNeeForeGroundkey" + size, "GeeNeeForeGroundImplKey" + size,
					"GeeNeeForeGroundSwitchKey" + size, "GeeNeeForeGroundLastActionTimekey" + size, "GeeNeeForeGroundNextActivekey" + size);
		}
	}

	public static final String sizeKeys[] = {"50", "100"};

	public class AdKeys {
		public AdKeys(String k, String o, String k2, String o2,
				String k3, String o3) {
		}
		public AdKeys(String k, String o, String k2, String o2) {
		}
	}
	/**
	 * putBooleanSafe logs and swallows any exception from the editor instead of passing it on, and
	 * does not commit; the caller must commit.
	 */
	public abstract class PrefWriter {
		public void putBooleanSafe(String key, boolean value) {
			try {
				editor.putBoolean(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public class PrefValues extends PrefWriter {
		/**
		 * With one entry, every counter value maps to index 0 and thus to 12.
		 */
		public int[] rotationTable = new int[]{
				12
				};

		/**
		 * Reads the count (0 if absent), adds one and commits through the shared editor.
		 */
		public void incrementAdRotation() {
			int n = prefs.getInt("adRotateKey", 0);
			n += 1;
			try {
				editor.putInt("adRotateKey", n);
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}

		public boolean shouldShowAd() {
			int n = prefs.getInt("adRotateKey", 0);
			// Example: with n = 5 and a table of length 1, 5 % 1 = 0 picks 12, so the result is
			// true for every count.
			int flg = rotationTable[n % rotationTable.length];
			return flg == 12;
		}

		public boolean isCameraLandscape() {
			boolean landscapeFlg = prefs.getBoolean("CameraSelectLandScape", false);
			return landscapeFlg;
		}

		public void setCameraLandscape(boolean b) {
			putBooleanSafe("CameraSelectLandScape", b);
			editor.commit();
		}

		public String getCameraName() {
			String cameraName = prefs.getString("myCameraName", "");
			return cameraName;
		}

		public float getPointId() {
			// Returns -1.0 when no point id has been saved.
			float id = prefs.getFloat("myPointId_20140603", -1.0f);
			return id;
		}

		public void setPointId(float id) {
			try {
				editor.putFloat("myPointId_20140603", id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}

		public void setMyCam(String name) {
			try {
				editor.putString("myCameraName", name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}

		/**
		 * Stored as a decimal string of milliseconds; "" means setFirstRunTime has not yet run.
		 */
		public String getFirstRunTime() {
			return prefs.getString("FirstRunTime", "");
		}

		public void setFirstRunTime(long millis) {
			try {
				editor.putString("FirstRunTime", String.valueOf(millis));
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}

		/**
		 * Writes any puts still pending on the shared editor, such as those made through
		 * putBooleanSafe.
		 */
		public void commit() {
			editor.commit();
		}

		public void setInterLastDispTime(long millis) {
			try {
				editor.putLong("InterLastDispTime", millis);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			editor.commit();
		}
	}
	public PrefValues values = null;
	/**
	 * Each ad-key array has one slot per sizeKeys entry and is filled in the constructor.
	 */
	public WeatherConfig.AdKeys adStirKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys adStirForegroundKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys speeadKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys speeadForegroundKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys zucksKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys zucksForegroundKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys appLovinKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys appLovinForegroundKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys nendKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys nendForegroundKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys geeneeKeys[] = new WeatherConfig.AdKeys[2];
	public WeatherConfig.AdKeys geeneeForegroundKeys[] = new WeatherConfig.AdKeys[2];

}
