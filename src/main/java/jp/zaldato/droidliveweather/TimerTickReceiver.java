/*
 * Accepts a broadcast and does nothing with it, since onReceive has an empty body.
 */
package jp.zaldato.droidliveweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *  タイマー通知の受信（処理なし）
 *
 */
public class TimerTickReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
    }
}
