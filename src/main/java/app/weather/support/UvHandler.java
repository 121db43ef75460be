/*
 * Handles message 10 by having the UV activity refresh its views, then invalidating the top layout
 * so it redraws; other codes are ignored.
 */
package app.weather.support;

import android.os.Handler;
import android.os.Message;

import jp.zaldato.droidliveweather.UvActivity;

/**
 * 紫外線情報を表示するハンドラ
 **/
public class UvHandler extends Handler{
	
	public final UvActivity activity;
	
	public UvHandler(UvActivity act){
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		int message = msg.what;
		switch(message){
		//紫外線情報の表示更新
		case 10:
			activity.updateViews();
			activity.topLayout.invalidate();
			break;
		}
	}
}
