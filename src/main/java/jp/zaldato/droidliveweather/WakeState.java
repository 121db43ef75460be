/*
 * Static fields shared across the process; nothing shown sets them, so each starts as null, false
 * or 0.
 */
package jp.zaldato.droidliveweather;

import android.app.KeyguardManager;
import android.content.Context;

public class WakeState {
  public static boolean wakeLockHeld;
  public static long lastWakeTime;
  public static long lastUpdateTime;
  public static KeyguardManager keyguardManager;
  public static Context appContext;
}
