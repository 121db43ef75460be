/*
 * Dispatches live camera UI work by the message's arg1 value. 0 rebuilds the views, and 1 starts a
 * thumbnail capture thread unless a capture is already running. 2 hides the thumbnail view, and 20
 * or 21 hides or shows the location label.
 */
package app.weather.support;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.youtube.player.YouTubeThumbnailView;

import jp.zaldato.droidliveweather.LiveCameraActivity;

public class LiveCameraHandler extends Handler{

	public final LiveCameraActivity activity;
	
	public LiveCameraHandler(LiveCameraActivity act){
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.arg1){
		//画面の再構築
		case 0:
			activity.releaseResources();
			activity.setupViews();
			break;
		//サムネイル読み込み
		case 1:
			YouTubeThumbnailView view =  activity.thumbnailView;
			if(view != null && activity.capturing == false){
				activity.new ThumbnailCaptureThread(view).start();
			}
			break;
		case 2:
			//サムネイルが読み込めなければ非表示にする
			if(activity.thumbnailView != null){
				// The thumbnail stays visible only in a debug build shown in portrait; in every
				// other combination it is hidden.
				if(DebugLog.debugEnabled !=  true || activity.isPortrait != true){
					activity.thumbnailView.setVisibility(View.GONE);
				}
			}
			break;
		//都道府県表示ONOFF
		case 20:
		case 21:
			if(activity.locationText != null){
				int mode = msg.arg1 == 21 ? View.VISIBLE : View.INVISIBLE;
				activity.locationText.setVisibility(mode);
				activity.locationText.invalidate();
			}
			break;
		default:
			break;}
	}
}
