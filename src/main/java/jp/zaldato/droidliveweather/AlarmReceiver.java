/*
 * Keeps a repeating tick alive: each broadcast cancels the pending alarm for this receiver and
 * schedules the next one about ten seconds ahead, so the receiver re-arms itself on every run. It
 * also registers screen-on and screen-off receivers on the application context once, guarded by
 * WakeState.wakeLockHeld. WakeState timestamps throttle the periodic work to at most once per nine
 * seconds and start an AdResetThread at most once per fifteen minutes.
 */
package jp.zaldato.droidliveweather;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import app.weather.support.DebugLog;
import app.weather.support.ScreenOnReceiver;
import app.weather.support.ScreenOffReceiver;
import app.weather.support.AdResetThread;

import config.AppConfig;

public class AlarmReceiver extends BroadcastReceiver {

	public AlarmReceiver() {
		new Handler();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.logDebug("--------------AlarmReceiver:onReceive---------------------");

		DebugLog.initDebugFlag(context);
		
		DebugLog.logDebug("setAlarm");

		AlarmManager am_cancel = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The cancel uses the same request code 0 and target intent as the new alarm, so it
		// matches and removes any alarm already scheduled.
		PendingIntent pi_cancel = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
		am_cancel.cancel(pi_cancel);

		// アラーム設定
		AlarmManager am_cancel2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long mSysTime = System.currentTimeMillis();
		mSysTime++;
		mSysTime += 10000;
		// Rounds down to a whole second: at 1,000,500 ms the sum is 1,010,501 and the alarm fires
		// at 1,010,000.
		long mNextTime = mSysTime - mSysTime % 1000L;

		PendingIntent pi_cancel2 = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
		// Below API 19 plain set is used; from 19 on, setExact keeps the alarm from being batched
		// and delayed, and RTC_WAKEUP wakes the device.
		if(Build.VERSION.SDK_INT < 19) {
			am_cancel2.set(AlarmManager.RTC, mNextTime, pi_cancel2);
		}
		else {
			am_cancel2.setExact(AlarmManager.RTC_WAKEUP, mNextTime, pi_cancel2);
		}

		WakeState.appContext = context;

		/// 画面ON/OFFのレシーバを一度だけ登録
		if(!WakeState.wakeLockHeld) {
			try {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				context.getApplicationContext().registerReceiver(new ScreenOnReceiver(), filter);

				final IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				context.getApplicationContext().registerReceiver(new ScreenOffReceiver(), filter2);

				// The flag is set only after both registrations succeed, so an exception leaves it
				// false and the next broadcast tries again.
				WakeState.wakeLockHeld = true;
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/// 処理
		{
			/// Sub処理ルーチン
			long tiTime = new DateTimeHelper().now().timeMillis;
			// The nine-second gate drops ticks that arrive sooner than the ten-second schedule.
			if(tiTime - WakeState.lastUpdateTime >= 9000) {
				{
					WakeState.lastUpdateTime = tiTime;

					long currTime = new DateTimeHelper().now().timeMillis;
					if((currTime - WakeState.lastWakeTime) > 900000L) {
						WakeState.lastWakeTime = currTime;
						/// 15分ごとにスレッドを起動
						new AdResetThread().start();
					}

					try {
						{
							/// キーガード状態を確認 ---->
							if(WakeState.keyguardManager == null) {
								WakeState.keyguardManager = (KeyguardManager) context.getSystemService(android.content.Context.KEYGUARD_SERVICE);
							}
							boolean isLocked = WakeState.keyguardManager.inKeyguardRestrictedInputMode();
							String msg = "SubThread::";
							msg = msg + ((isLocked == false) ? "Front" : "BackGround");
							DebugLog.logDebug(msg);

							/// キーガード状態を確認 <----
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}

					AppConfig.testCounter++;
					DebugLog.logDebug("LiveWeatherSub:mTestCounter:" + AppConfig.testCounter);
				}
			}
		}
	}
}
