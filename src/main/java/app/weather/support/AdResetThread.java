/*
 * Runs on a background thread and, if the live camera screen is flagged as shown, sends the live
 * camera thumbnail handler a message with arg1 0; it logs before and after.
 */
package app.weather.support;

import android.os.Handler;
import android.os.Message;

import jp.zaldato.droidliveweather.LiveCameraActivity;

import config.AppConfig;

public class AdResetThread extends Thread{
	@Override
	public void run(){
		Handler actHandler = LiveCameraActivity.activityHandler;
		DebugLog.logDebug("LiveCameraActivity:"+AppConfig.liveCameraShown);
		if(AppConfig.liveCameraShown == true){
			Message msg = new Message();
			msg.arg1 = 0;
			LiveCameraActivity.thumbnailHandler.sendMessage(msg);
		}
		DebugLog.logDebug("adReset()");
	}
}
