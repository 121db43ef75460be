/*
 * A click listener tied to a sandbox screen; on each click it looks up the view with id adStirView
 * and does nothing more.
 */
package app.weather.support;

import android.view.View;
import android.widget.LinearLayout;

import jp.zaldato.droidliveweather.R;
import jp.zaldato.droidliveweather.SandBox;

public class SandBoxClickListener implements View.OnClickListener{
	
	public final SandBox sandBox;
	
	public SandBoxClickListener(SandBox sBox){
		sandBox = sBox;
	}
	
	@Override
	public void onClick(View v) {
		LinearLayout ad = (LinearLayout)sandBox.findViewById(R.id.adStirView);
	}
}
