/*
 * Main weather screen for the saved forecast point, with a live camera. Each resume shows a
 * loading dialog, posts message 100 to handler, and starts a thread. That thread loads the area
 * tables if needed, resolves the point's category, runs the forecast and warning fetches side by
 * side and waits for both. It then posts message 0 whether or not loading succeeded. The static
 * bind methods fill the activity's views from shared static data, and bindCamera starts either a
 * YouTube player or an image stream. Menu items and buttons mostly post numbered messages to
 * navigationHandler, and the camera is stopped on pause and on destroy.
 */
package jp.zaldato.droidliveweather;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.weather.support.BaseYouTubeActivity;
import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;
import player.YouTubePlayerControl;
import player.YouTubePlayerException;
import warning.WarningStore;

/**
 * メイン画面（マイカメラのライブ映像と予報地点の天気）
 * 画面の組み立てはLiveWeatherHandlerのメッセージ0、地点の読み直しはメッセージ100
 */
public class LiveWeatherActivity extends BaseYouTubeActivity {

	/**
	 * Static, so it refers to the most recently created instance.
	 */
	public static Context context = null;
	public static float cameraId = -1;		// 予報地点ID
	/**
	 * Written by the loading thread in onResume; it keeps its old value when the saved point id
	 * matches no camera entry.
	 */
	public static int category = 0;			// 予報地点の地域ID

	public Handler handler = null;				// LiveWeatherHandler
	public Handler navigationHandler = null;	// 画面遷移・カメラ画像用
	public View view = null;
	public boolean destroyed = false;

	public YouTubePlayer player = null;
	public YouTubePlayerView youtubeView = null;
	public CameraConnector connector = null;
	/**
	 * Set by bindCamera once a camera is requested and cleared by stopCamera; refreshViews shows
	 * the stop button only while it is true.
	 */
	public boolean playing = false;		// カメラ再生中

	public ImageView cameraImage = null;
	public TextView cameraLocText = null;
	public TextView pointLocText = null;
	public TextView warnText = null;
	public TextView alertBodyText = null;
	public Button playButton = null;
	public Button stopButton = null;
	public Button cameraButton = null;

	/**
	 * Without a city, bindCamera starts nothing and refreshViews leaves the buttons untouched.
	 */
	public CityRegistry.City currentCity = null;
	public String cityName = "";
	/**
	 * Created on every resume; showEmptyState dismisses it and clears this field.
	 */
	public ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		DebugLog.initDebugFlag(this);
		StorageUtil.setBasePath(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		handler = new LiveWeatherHandler(this);
		navigationHandler = new NavigationHandler(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so a camera saved on another screen shows up when this screen
		// returns.
		cityName = WeatherConfig.ConfigHolder.getInstance(this).values.getCameraName();

		dialog = new ProgressDialog(this);
		dialog.setMessage("読み込み中");
		dialog.show();

		// 地点IDの読み直し
		MessageHelper.obtain(handler, 100);

		// メッセージ100はこのスレッドの後でメインスレッドが処理するので、
		// 予報の地域は読み込みスレッドの中で同じ方法で求める
		new Thread() {
			@Override
			public void run() {
				// Any failure here is only printed, and message 0 is still posted below, so the
				// screen is built from whatever data exists.
				try {
					// Area tables are loaded only while Prefectures holds no cities.
					if (!Prefectures.hasCities()) {
						new WeatherLoader().loadAreaTables(LiveWeatherActivity.this);
					}
					CameraList.CameraEntry point = CameraList.findById(WeatherConfig.ConfigHolder.getInstance(LiveWeatherActivity.this).values.getPointId());
					if (point != null) {
						category = point.category;
					}
					WeatherLoader wl = new WeatherLoader();
					// Forecast and warnings download in parallel; when nothing throws, joining
					// both before message 0 means the screen is built only after both have
					// finished.
					Thread f = wl.startForecast(null, Prefectures.getCityRegion(category), Prefectures.getCityArea(category), true);
					WeatherLoader.WarningFetcher w = wl.new WarningFetcher(null, Prefectures.getCityRegion(category));
					w.start();
					f.join();
					w.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 画面の組み立て（データがなければ空の表示）
				MessageHelper.obtain(handler, 0);
			}
		}.start();
		DebugLog.logDebug("LiveWeatherActivity::onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the player and the stream whenever the screen leaves the foreground, so playing
		// is false again on return.
		stopCamera();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		stopCamera();
	}

	/**
	 * カメラ停止（接続の破棄とプレイヤーの解放）
	 */
	public final void stopCamera() {
		// Each part is released only if present and is then nulled, so a second call, as on pause
		// and then destroy, does nothing more.
		try {
			if (player != null) {
				((YouTubePlayerControl) player).release(true);
				player = null;
			}
			if (connector != null) {
				connector.destroy();
				connector = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared after the catch, so it turns false even when releasing throws.
		playing = false;
	}

	/**
	 * マイカメラの表示開始（yはYouTube、それ以外は画像ストリーム）
	 */
	public static void bindCamera(LiveWeatherActivity activity) {
		// Stops any running camera first, so at most one player or connector exists at a time.
		activity.stopCamera();
		CityRegistry.City city = activity.currentCity;
		if (city == null) {
			return;
		}
		// Code y selects YouTube: the player arrives later in onInitializationSuccess, which cues
		// currentCity.pointCode.
		if (city.code.equals("y")) {
			activity.cameraImage.setVisibility(View.GONE);
			activity.youtubeView.setVisibility(View.VISIBLE);
			activity.youtubeView.initialize("YOUR_YOUTUBE_API_KEY", activity);
		} else {
			// 画像はMessageHelper.sharedImageとNavigationHandlerのメッセージ4で表示される
			activity.youtubeView.setVisibility(View.GONE);
			activity.cameraImage.setVisibility(View.VISIBLE);
			activity.connector = new CameraConnector(city, activity.navigationHandler);
			activity.connector.connect();
		}
		// Set as soon as playback is requested, before the player or the stream has actually
		// started.
		activity.playing = true;
	}

	/**
	 * プレイヤー初期化完了：マイカメラの動画IDを設定して再生
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
		player = youTubePlayer;
		YouTubePlayerControl playerControl = (YouTubePlayerControl) youTubePlayer;
		playerControl.setShowFullscreenButton(false);
		try {
			playerControl.service.cueVideo(currentCity.pointCode, 0);	// 動画IDを設定
		} catch (RemoteException e) {
			// The remote call's checked exception is rethrown unchecked, so play is not reached.
			throw new YouTubePlayerException(e);
		}
		playerControl.play();
	}

	@Override
	public YouTubePlayer.Provider getPlayerProvider() {
		return youtubeView;
	}

	/**
	 * 再生・停止・カメラボタンの表示更新
	 */
	public void refreshViews() {
		if (currentCity == null) {
			return;
		}
		// Exactly one of play and stop is shown: play when idle, stop while playing.
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		stopButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		cameraButton.setVisibility(View.VISIBLE);

		// Listeners are set anew on each call and replace earlier ones; play and stop call
		// refreshViews again to swap the buttons.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindCamera(LiveWeatherActivity.this);
				refreshViews();
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopCamera();
				refreshViews();
			}
		});
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ライブカメラ画面を開く（カメラメニューと同じくコピーを渡す）
				CityRegistry.City c = currentCity;
				// A new City built from every field, so the camera screen gets its own object
				// rather than currentCity itself.
				CityRegistry.City location = new CityRegistry.City(c.code, c.name, c.kana, c.pointCode, c.region, c.cameraId, c.altitude, c.address, c.longitude, c.latitude, c.note);
				MessageHelper.obtainWithObject(navigationHandler, 15, location);
			}
		});
	}

	/**
	 * 予報地点のタイトル
	 */
	public static void bindLocation(LiveWeatherActivity activity) {
		// The title is the camera entry's name for the static cameraId, followed by の天気.
		TextView title = (TextView) activity.view.findViewById(R.id.weatherTitle);
		title.setText(CameraList.findById(cameraId).name + "の天気");
	}

	/**
	 * 2日分の予報・概況・警報注意報
	 */
	public static void bindWeather(LiveWeatherActivity activity) {
		// Parallel id arrays: index 0 holds the first day's views and index 1 the second's.
		int[] dates = new int[] { R.id.day1Date, R.id.day2Date };
		int[] icons = new int[] { R.id.day1Icon, R.id.day2Icon };
		int[] weathers = new int[] { R.id.day1Weather, R.id.day2Weather };
		int[] winds = new int[] { R.id.day1Wind, R.id.day2Wind };
		int[] temps = new int[] { R.id.day1Temp, R.id.day2Temp };
		int[] pops = new int[] { R.id.day1Pops, R.id.day2Pops };

		View v = activity.view;
		// Day i reads its low at 2i and its high at 2i+1; for i = 1 these are entries 2 and 3.
		ArrayList<String> tempRow = JsonUtil.WeatherData.getTempRow();		// 最低,最高,最低,最高
		// Four values per day: day i reads entries 4i to 4i+3, so the second day shows entries 4
		// to 7.
		ArrayList<String> popsRow = JsonUtil.WeatherData.getHumidityRow();	// 1日4つ
		for (int i = 0; i < 2; i++) {
			((TextView) v.findViewById(dates[i])).setText(JsonUtil.WeatherData.getWeekDate(i));
			byte[] image = JsonUtil.WeatherData.weatherImages[i];
			// Without image bytes, the icon keeps whatever it showed before.
			if (image != null) {
				((ImageView) v.findViewById(icons[i])).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
			}
			((TextView) v.findViewById(weathers[i])).setText(JsonUtil.WeatherData.weatherTexts[i]);
			((TextView) v.findViewById(winds[i])).setText(JsonUtil.WeatherData.windTexts[i]);
			((TextView) v.findViewById(temps[i])).setText("最高 " + tempRow.get(i * 2 + 1) + " / 最低 " + tempRow.get(i * 2));
			((TextView) v.findViewById(pops[i])).setText(String.format("降水確率 %s %s %s %s",
					popsRow.get(i * 4), popsRow.get(i * 4 + 1), popsRow.get(i * 4 + 2), popsRow.get(i * 4 + 3)));
		}
		((TextView) v.findViewById(R.id.overview)).setText(JsonUtil.WeatherData.text);

		// 警報・注意報（あるときだけ表示）
		JSONObject warning = WarningStore.warningJson;
		JSONArray names = JsonUtil.getArrayField(warning, "warnings");
		// With no warnings nothing is touched, so the views keep their earlier text and
		// visibility.
		if (names != null && names.length() > 0) {
			String text = "";
			for (int i = 0; i < names.length(); i++) {
				text += (i == 0 ? "" : "　") + JsonUtil.getStringAt(names, i);
			}
			activity.warnText.setText(text);
			activity.warnText.setVisibility(View.VISIBLE);
			activity.alertBodyText.setText(JsonUtil.getStringField(warning, "text"));
			activity.alertBodyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * データがないときの表示
	 */
	public void showEmptyState() {
		// Each view and the dialog is checked for null, so parts not yet created are skipped.
		if (cameraLocText != null) {
			cameraLocText.setTextColor(Color.RED);
			cameraLocText.setText(getResources().getString(R.string.downloadErrorStr));
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// 初回の組み立て途中で失敗したときも画面を出す
		if (view != null && view.getParent() == null) {
			// Only a view that is not yet attached is set, so a view already on screen is not
			// added again.
			setContentView(view);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// The sandbox item is shown only when the debug flag is on.
		menu.findItem(R.id.menuSandBox).setVisible(DebugLog.debugEnabled);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Most items only post a message number to navigationHandler; the policy screen is started
		// directly.
		int id = item.getItemId();
		if (id == R.id.menuLocation) {
			MessageHelper.obtain(navigationHandler, 1);
		} else if (id == R.id.menuCamera) {
			MessageHelper.obtain(navigationHandler, 5);
		} else if (id == R.id.menuTour) {
			// ツアー地点：全カメラをランダムな順に
			List<String> names = new ArrayList<String>();
			for (CityRegistry.City city : CityRegistry.cities) {
				names.add(city.name);
			}
			// Every camera name is put in random order, and the index is reset so the tour begins
			// at the first name of the new order.
			Collections.shuffle(names);
			LiveTourActivity.TourState.tourList = names;
			LiveTourActivity.TourState.index = 0;
			MessageHelper.obtain(navigationHandler, 13);
		} else if (id == R.id.menuRadar) {
			MessageHelper.obtain(navigationHandler, 11);
		} else if (id == R.id.menuAllJapan) {
			MessageHelper.obtain(navigationHandler, 12);
		} else if (id == R.id.menuTyphoon) {
			MessageHelper.obtain(navigationHandler, 17);
		} else if (id == R.id.menuUv) {
			MessageHelper.obtain(navigationHandler, 18);
		} else if (id == R.id.menuKafun) {
			MessageHelper.obtain(navigationHandler, 19);
		} else if (id == R.id.menuPermission) {
			MessageHelper.obtain(navigationHandler, 10);
		} else if (id == R.id.menuPolicy) {
			Intent intent = new Intent();
			intent.setClass(this, Policy.class);
			startActivity(intent);
		} else if (id == R.id.menuSandBox) {
			// Checked again, so message 999 is posted only while the debug flag is on.
			if (DebugLog.debugEnabled) {
				MessageHelper.obtain(navigationHandler, 999);
			}
		} else {
			// Unknown items go to the superclass; every handled item returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
