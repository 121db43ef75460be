/*
 * Updates the typhoon screen by message what. 10 shows the selected image while the image view is
 * hidden, and 11 refreshes the title and the table columns. 12 does both after a new selection.
 * Every handled code then hides the buttons for empty data and redraws, while unknown codes return
 * before those steps.
 */
package app.weather.support;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import jp.zaldato.droidliveweather.TyphoonActivity;

public class TyphoonHandler extends Handler{
	
	public final TyphoonActivity activity;
	
	public TyphoonHandler(TyphoonActivity act){
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		//画像のみ更新
		case 10:
			if(activity.typhoonImage.getVisibility() == View.GONE){
				// The image is shown only when the picture list is at least as long as the name
				// list, so a partly loaded list leaves it hidden.
				if(TyphoonActivity.typhoonPictures != null && 
				   TyphoonActivity.typhoonPictures.size() >= TyphoonActivity.typhoonNames.size()
				   && TyphoonActivity.typhoonPictures.get(TyphoonActivity.selectedIndex) != null){
					activity.typhoonImage.setVisibility(View.VISIBLE);
					activity.typhoonImage.setImageBitmap(TyphoonActivity.typhoonPictures.get(TyphoonActivity.selectedIndex));
				}
			}
			break;
			
		//テーブル再表示
		case 11:
			TyphoonActivity.titleButton.setText(TyphoonActivity.currentTitle);
			TyphoonActivity.refreshColumns(TyphoonActivity.appContext);
			break;

		//選択データの更新
		case 12:
			// Unlike message 10, this shows the image whatever the view's visibility, so a new
			// selection replaces the picture already on screen.
			if(TyphoonActivity.typhoonPictures.size() >= TyphoonActivity.typhoonNames.size()
					&& TyphoonActivity.typhoonPictures.get(TyphoonActivity.selectedIndex) != null){
				activity.typhoonImage.setVisibility(View.VISIBLE);
				activity.typhoonImage.setImageBitmap(TyphoonActivity.typhoonPictures.get(TyphoonActivity.selectedIndex));
			}
			TyphoonActivity.titleButton.setText(TyphoonActivity.currentTitle);
			TyphoonActivity.refreshColumns(TyphoonActivity.appContext);
			break;

		default:
			return;
		}
		//データが取得できなければボタンを非表示にする
		TyphoonActivity.hideButtonsIfEmpty(activity);
		activity.topLayout.invalidate();

	}
}
