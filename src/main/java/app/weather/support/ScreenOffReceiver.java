/*
 * A broadcast receiver that writes a ScreenOff debug log entry for each intent it receives and
 * does nothing else.
 */
package app.weather.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOffReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		// スクリーンが OFF になったとき
		DebugLog.logDebug("ScreenOff");
	}
}
