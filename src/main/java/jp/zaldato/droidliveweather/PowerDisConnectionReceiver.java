/*
 * On each broadcast it logs, creates a Pinger with "pof", cancels the pending AlarmManager
 * broadcast to AlarmReceiver, and schedules a replacement at a whole second roughly ten seconds
 * ahead.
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
 *  充電終了処理
 *
 */
public class PowerDisConnectionReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {        
        DebugLog.logDebugTag("PowerDisConnectionReceiver", "onReceive");
        new Pinger(context, "pof");

        // アラームを改めて設定する
        DebugLog.initDebugFlag(context);
        DebugLog.logDebug("setAlarm");
        
        // 古いアラームをキャンセルする
    	AlarmManager     alarmManager  = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        // The same request code 0 and intent as the alarm set below, so cancel clears any earlier
        // copy before the new one is set.
        PendingIntent pending       = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        alarmManager.cancel(pending);

        // アラーム開始
        AlarmManager     alarm 	= (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        long		 now 	 	= System.currentTimeMillis() + 1L;
        // Adding 1 ms and flooring to the second, then adding 10000, puts the alarm between 9 and
        // 10 s ahead. For example, 5,500 becomes 15,000.
        long		 nowFive 	= now - (now % 1000L);
        
        nowFive += 10000L;
        
        PendingIntent 	pendingAlarm 	= PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

        // Before API 19 there is no setExact, so plain set with the non-waking RTC clock is used
        // there.
        if(Build.VERSION.SDK_INT < 19){
        	alarm.set(AlarmManager.RTC, nowFive, pendingAlarm);
        }else{
        	alarm.setExact(AlarmManager.RTC_WAKEUP, nowFive, pendingAlarm);
        }
    }
}
