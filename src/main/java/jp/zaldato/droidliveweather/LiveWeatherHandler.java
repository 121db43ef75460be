/*
 * Builds and refreshes the live-weather screen from messages posted to it. Message 0 inflates the
 * layout only when the activity has no view yet, releases any player and hides the camera, video,
 * button and warning views. It then fills them from the city registry and loaded weather, or shows
 * an empty state. Message 100 re-reads the configured point id and derives its category; 200 does
 * nothing. Any exception while handling falls back to the empty state.
 */
package jp.zaldato.droidliveweather;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.weather.support.MessageHelper;
import player.YouTubePlayerControl;

public class LiveWeatherHandler extends Handler {
  /**
   * Activity whose fields this handler reads and writes; it is held for the handler's lifetime.
   */
  public final LiveWeatherActivity activity;

  public LiveWeatherHandler(final LiveWeatherActivity activity) {
    this.activity = activity;
  }

  @SuppressLint("NewApi")
  @Override
  public void handleMessage(final Message msg) {
    try {
      if (msg.what == 0) {
        // No views are touched once the activity is flagged destroyed.
        if (activity.destroyed) { return; }
        // A missing view means a first build: the layout is inflated here and installed with
        // setContentView at the end. Otherwise the existing view is reused and only invalidated.
        boolean topLevelView = activity.view == null;
        if (topLevelView) {
          activity.view = null;
          // If inflation fails, the exception is only printed and view stays null, so the
          // findViewById calls below throw and the outer catch shows the empty state.
          try {
            LayoutInflater inflater = (LayoutInflater) LiveWeatherActivity.context.getSystemService(LiveWeatherActivity.context.LAYOUT_INFLATER_SERVICE);
            activity.view = inflater.inflate(R.layout.liveweather_activity, null);
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
        // Any previous player is released and cleared before the views are looked up again.
        if (activity.player != null) { ((YouTubePlayerControl) activity.player).release(true); activity.player = null; }
        // Each of these views is hidden again on every rebuild, whatever it showed before.
        activity.cameraImage = (ImageView) activity.view.findViewById(R.id.livecameraId);
        activity.cameraImage.setVisibility(View.GONE);

        activity.youtubeView = (com.google.android.youtube.player.YouTubePlayerView) activity.view.findViewById(R.id.youtube_view);
        activity.youtubeView.setVisibility(View.GONE);
        activity.cameraLocText = (TextView) activity.view.findViewById(R.id.cameraLoc);
        activity.pointLocText = (TextView) activity.view.findViewById(R.id.pointLoc);
        
        activity.playButton = (Button) activity.view.findViewById(R.id.playButton);
        activity.playButton.setVisibility(View.GONE);
        activity.stopButton = (Button) activity.view.findViewById(R.id.stopButton);
        activity.stopButton.setVisibility(View.GONE);
        activity.cameraButton = (Button) activity.view.findViewById(R.id.cameraButton);
        activity.cameraButton.setVisibility(View.GONE);

        activity.warnText = (TextView) activity.view.findViewById(R.id.warn);
        activity.alertBodyText = (TextView) activity.view.findViewById(R.id.alertBody);
        activity.warnText.setVisibility(View.GONE);
        activity.alertBodyText.setVisibility(View.GONE);
        // Weather is checked only when the registry has at least one city; both must hold to fill
        // the screen.
        boolean citiesListed = CityRegistry.cities.size() > 0;
        boolean weatherLoaded = citiesListed && JsonUtil.isWeatherLoaded();
        if (citiesListed && weatherLoaded) {
          // The stored city name may carry a "[...]" suffix, which findCityByName strips. A null
          // result shows the missing-camera text in red instead of a name.
          activity.currentCity = CityRegistry.findCityByName(activity.cityName);
          CameraList.CameraEntry currentCamera = CameraList.findById(LiveWeatherActivity.cameraId);
          if (activity.currentCity != null) {
            activity.cameraLocText.setTextColor(Color.BLACK);
            activity.cameraLocText.setText(activity.currentCity.name);
          } else {
            activity.cameraLocText.setTextColor(Color.RED);
            activity.cameraLocText.setText(activity.getResources().getString(R.string.missingCameraStr));
          }
          // The point label is the category's city name followed by the camera name.
          activity.pointLocText.setText(Prefectures.getCityName(LiveWeatherActivity.category) + currentCamera.name);
          LiveWeatherActivity.bindCamera(activity);
          activity.refreshViews();
          LiveWeatherActivity.bindLocation(activity);
          // MessageHelper's shared image and view are set before bindWeather runs. The loading
          // dialog is dismissed only after every bind step has returned.
          MessageHelper.sharedImage = activity.cameraImage;
          MessageHelper.sharedView = activity.view;
          LiveWeatherActivity.bindWeather(activity);
          if (activity.dialog != null) { activity.dialog.dismiss(); activity.dialog = null; }
        } else {
          activity.showEmptyState();
        }
        // The view is installed only when it was inflated in this pass; a reused view is already
        // on screen and is just redrawn.
        if (topLevelView) {
          activity.setContentView(activity.view);
        } else {
          activity.view.invalidate();
        }
      }
      
      if (msg.what == 100) {
        // update values
        LiveWeatherActivity.cameraId = WeatherConfig.ConfigHolder.getInstance(LiveWeatherActivity.context).values.getPointId();
        CameraList.CameraEntry currentCamera = CameraList.findById(LiveWeatherActivity.cameraId);
        if (currentCamera != null) {
          LiveWeatherActivity.category = currentCamera.category;
        }
        if (activity.view != null) {
          activity.view.invalidate();
        }
      }
      
      if (msg.what == 200) {
        // no action for this message
      }
    } catch(Exception e) {
      e.printStackTrace();
      activity.showEmptyState();
    }
  }
}
