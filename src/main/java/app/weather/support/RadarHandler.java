/*
 * On message 10, shows the next frame of a cycling radar image. The frame at bitmapLimit modulo
 * imageCount is read from secondaryImages when nationwideMode is set, otherwise from
 * primaryImages. The image is shown, or the view is hidden if that slot is empty, and then
 * bitmapLimit advances.
 */
package app.weather.support;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import jp.zaldato.droidliveweather.RaderActivity;

import config.AppConfig;

public class RadarHandler extends Handler{

	public final RaderActivity activity;
	
	public RadarHandler(RaderActivity act){
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		int message = msg.what;
		switch(message){
		case 10:
			// レーダー画像を更新---------------------------------------------------------------------------------------
			if(RaderActivity.imageCount > 0){
				int targetCount = (RaderActivity.bitmapLimit + 0) % RaderActivity.imageCount; 
				//画像が取得できていれば表示
				if(activity.nationwideMode == true){
					if(AppConfig.secondaryImages[targetCount] != null){
						activity.raderImage.setImageBitmap(AppConfig.secondaryImages[targetCount]);
						activity.raderImage.setVisibility(View.VISIBLE);
					}
					else{
						if(activity.raderImage != null){
							activity.raderImage.setVisibility(View.INVISIBLE);
						}
					}
				}
				else{
					if(AppConfig.primaryImages[targetCount] != null){
						activity.raderImage.setImageBitmap(AppConfig.primaryImages[targetCount]);
						activity.raderImage.setVisibility(View.VISIBLE);
					}
					else{
						if(activity.raderImage != null){
							activity.raderImage.setVisibility(View.INVISIBLE);
						}
					}
				}
				// The pre-increment is applied before %, so the counter wraps: with imageCount 4,
				// the values 0, 1, 2, 3 become 1, 2, 3, 0.
				RaderActivity.bitmapLimit  = ++RaderActivity.bitmapLimit  % RaderActivity.imageCount;
			}
			// レーダー表示---画像表示---------------------------------------------------------------------------------------
			activity.topLayout.invalidate();
			break;
		}

	}
}
