/*
 * Handles tour screen messages by their what value. 0 moves on to the next camera. 1 releases the
 * player and resources, then reloads the previous camera and resets the retry count. 2 toggles
 * whether automatic switching is paused and relabels the button to match.
 */
package app.weather.support;

import android.os.Handler;
import android.os.Message;

import jp.zaldato.droidliveweather.LiveTourActivity;

import player.YouTubePlayerControl;

public class LiveTourHandler extends Handler{

	public final LiveTourActivity activity;
	
	public LiveTourHandler(LiveTourActivity act){
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 0:
			activity.advanceCamera();
			break;
		case 1:
			try{
				if(activity.youTubePlayer != null){
					((YouTubePlayerControl) activity.youTubePlayer).release();
				}
				activity.releaseResources();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// 一つ前のカメラへ戻す（先頭なら末尾へ）
			int index = LiveTourActivity.TourState.index;
			// Stepping back wraps around: index 0 becomes tourLimit - 1, so with tourLimit 5 it
			// goes to 4; any other index drops by one.
			if(index == 0){
				index = LiveTourActivity.TourState.tourLimit;
			}
			index--;
			LiveTourActivity.TourState.index = index;
			activity.setUpView();
			activity.retryCount = 0;
			break;
		//切り替え有効ボタン処理
		case 2:
			if(activity.refreshPaused == false){
				activity.fixButton.setText("切替えを有効にする\ufe0e");
				activity.refreshPaused = true;
			}
			else{
				activity.fixButton.setText("切替えを無効にする");
				activity.refreshPaused = false;
			}
			activity.rootView.invalidate();
			break;
		default:
			break;
		}

	}
}
