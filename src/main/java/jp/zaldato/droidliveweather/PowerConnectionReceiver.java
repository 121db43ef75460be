/*
 * On each broadcast it logs, creates a Pinger with "pon", cancels the pending AlarmManager
 * broadcast to AlarmReceiver, and sets a new one shortly after the next whole second.
 */
package jp.zaldato.droidliveweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.weather.support.DebugLog;

/**
 *  充電開始処理
 *
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		DebugLog.logDebugTag("PowerConnectionReceiver", "onReceive");
		new Pinger(context, "pon");
		
		// アラームを改めて設定する
		DebugLog.initDebugFlag(context);
		DebugLog.logDebug("setAlarm");
		
		// 古いアラームをキャンセルする
		AlarmManager     alarmManager  = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        // Request code 0 with the same intent matches the alarm set below, so this cancel removes
        // the earlier one.
        PendingIntent pending       = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        alarmManager.cancel(pending);

        // アラーム開始
        long			start 	    = System.currentTimeMillis() + 1L;
        // For example, now 12,345,678 ms gives start 12,345,679, which floors to 12,345,000 and
        // becomes 12,355,000, about 9.3 s later.
        long			nowFive     = start - (start % 1000L);
        
        nowFive += 10000L;
        
        AlarmManager     alarm 	= (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        PendingIntent pendingAlarm 	= PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        
        // setExact exists only from API 19. Older releases use set with RTC, which does not wake
        // the device.
        if(Build.VERSION.SDK_INT < 19){
        	alarm.set(AlarmManager.RTC, nowFive, pendingAlarm);
        }else{
        	alarm.setExact(AlarmManager.RTC_WAKEUP, nowFive, pendingAlarm);
        }
    }
}
