/*
 * On click, opens a single-choice dialog of typhoon names, each cut before its first 令, with the
 * current selection checked. Picking an item only records it in this listener. OK copies it to the
 * shared selectedIndex, clears the lists, reparses the forecast and posts message 12, but only
 * when the choice has changed.
 */
package app.weather.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import jp.zaldato.droidliveweather.TyphoonActivity;

public class TyphoonSelectListener implements View.OnClickListener{
	public int selectedIndex;
	public final TyphoonActivity activity;
	
	public TyphoonSelectListener(TyphoonActivity act){
		activity = act;
		this.selectedIndex = TyphoonActivity.selectedIndex;
	}
	@Override
	public void onClick(View v) {
		// ダイアログの作成
		final CharSequence[] data = new CharSequence[TyphoonActivity.typhoonNames.size()];
		AlertDialog.Builder alert = new AlertDialog.Builder(TyphoonActivity.appContext);
		int count = 0;
		for(String title : TyphoonActivity.typhoonNames){
			// Each name must contain 令; otherwise indexOf returns -1 and substring throws.
			data[count] = title.substring(0,title.indexOf("令"));
			count++;
		}
		alert.setTitle("データ選択");
		alert.setSingleChoiceItems(data,TyphoonActivity.selectedIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
			}
		});
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(TyphoonActivity.selectedIndex != selectedIndex){
					//変更があれば再読み込み
					TyphoonActivity.selectedIndex = selectedIndex;
					activity.clearLists();
					TyphoonActivity.parseForecast();
					MessageHelper.obtain(TyphoonActivity.uiHandler, 12);
				}
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}
}
