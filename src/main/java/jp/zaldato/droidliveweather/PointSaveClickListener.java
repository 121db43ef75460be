/*
 * Saves the chosen entry's rank as the stored point id, deletes the "point" and "city" directories
 * and asks the widget to update. It then sends message 7 to the activity's handler when a camera
 * name is saved. Otherwise it records the current time with setInterLastDispTime and sends message
 * 5 with the id to a new NavigationHandler.
 */
package jp.zaldato.droidliveweather;

import android.content.DialogInterface;

import app.weather.support.MessageHelper;

public class PointSaveClickListener implements DialogInterface.OnClickListener {
	public final LocationMenuActivity activity;
	public final CameraList.CameraEntry item;

	public PointSaveClickListener(LocationMenuActivity activity, CameraList.CameraEntry item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		float id = item.rank;
		WeatherConfig.ConfigHolder.getInstance(activity.context).values.setPointId(id);
		StorageUtil.deleteDir("point");
		StorageUtil.deleteDir("city");
		Widget00.sendUpdateBroadcast(activity.context);
		WeatherConfig.PrefValues prefs = WeatherConfig.ConfigHolder.getInstance(activity.context).values;
		String cameraName = prefs.getCameraName();
		// getCameraName returns "" when nothing is stored, so this check also covers the never-set
		// case.
		if (cameraName.length() != 0) {
			MessageHelper.obtain(activity.mainHandler, 7);
		} else {
			DateTimeHelper.DateFields nowTime = new DateTimeHelper().now();
			WeatherConfig.ConfigHolder.getInstance(activity.context).values.setInterLastDispTime(nowTime.timeMillis);
			MessageHelper.obtainWithObject(new NavigationHandler(activity.context), 5, Float.valueOf(id));
		}
	}

}
