/*
 * Dialog listener that saves the chosen camera's rank as the configured point id, deletes the
 * "point" and "city" storage directories and broadcasts a widget update. When the stored first-run
 * time is empty, it records the current time and posts 5 with the rank to a new NavigationHandler;
 * otherwise it posts 7 to the activity's mainHandler.
 */
package jp.zaldato.droidliveweather;

import android.content.DialogInterface;

import app.weather.support.MessageHelper;

public class SetCurrentCityListener implements DialogInterface.OnClickListener {
  public final LocationMenuActivity activity;
  public final CameraList.CameraEntry city;
  public SetCurrentCityListener(LocationMenuActivity _activity, CameraList.CameraEntry _city) { 
    this.activity = _activity; this.city = _city;
  }
  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    WeatherConfig.ConfigHolder.getInstance(activity.context).values.setPointId(city.rank);
    StorageUtil.deleteDir("point");
    StorageUtil.deleteDir("city");
    Widget00.sendUpdateBroadcast(activity.context);
    if (WeatherConfig.ConfigHolder.getInstance(activity.context).values.getFirstRunTime().length() == 0) {
      DateTimeHelper calendar =new DateTimeHelper();
      long now = calendar.now().timeMillis;
      WeatherConfig.ConfigHolder.getInstance(activity.context).values.setFirstRunTime(now);
      MessageHelper.obtainWithObject(new NavigationHandler(activity.context), 5, city.rank);
    } else {
      MessageHelper.obtain(activity.mainHandler, 7);
    }
  }
}
