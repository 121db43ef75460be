/*
 * A dialog click listener built from the camera menu activity; its click handler takes no action.
 */
package app.weather.support;

import android.content.DialogInterface;

import jp.zaldato.droidliveweather.CameraMenuActivity;

public class CameraMenuClickListener implements DialogInterface.OnClickListener{

	public CameraMenuClickListener(CameraMenuActivity act)
	{
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
