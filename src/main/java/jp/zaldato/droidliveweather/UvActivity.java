/*
 * UV screen for the saved forecast point. Each resume resolves the point, loading the area tables
 * first if none are loaded, then titles the screen and shows a loading text. A thread then runs
 * UvAreaFetcher for the point's region and area, waits for it and posts message 10 to UvHandler.
 * updateViews shows AppConfig.uvAreaText, or a notice when that text is missing.
 */
package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;
import app.weather.support.UvHandler;
import config.AppConfig;

/**
 * 紫外線情報（予報地点の地域）
 */
public class UvActivity extends Activity {

	public Handler handler;
	public LinearLayout topLayout;
	public TextView titleText;
	public TextView uvText;
	public CameraList.CameraEntry point;
	public int category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.initDebugFlag(this);
		StorageUtil.createDataDir();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle("紫外線情報");

		handler = new UvHandler(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.uv_activity, null);
		topLayout = (LinearLayout) rootView.findViewById(R.id.uvTop);
		titleText = (TextView) rootView.findViewById(R.id.uvTitle);
		uvText = (TextView) rootView.findViewById(R.id.uvText);
		setContentView(rootView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loaded on the calling thread, and only when Prefectures has no cities yet.
		if (!Prefectures.hasCities()) {
			new WeatherLoader().loadAreaTables(this);
		}
		// 予報地点の地域
		point = CameraList.findById(WeatherConfig.ConfigHolder.getInstance(this).values.getPointId());
		category = point.category;
		titleText.setText(point.name + "の紫外線情報");
		uvText.setText("読み込み中");

		new Thread() {
			@Override
			public void run() {
				try {
					WeatherLoader.UvAreaFetcher fetcher = new WeatherLoader().new UvAreaFetcher(handler, Prefectures.getCityRegion(category), Prefectures.getCityArea(category));
					fetcher.start();
					// Waiting here makes message 10 come after the fetch has ended, even when the
					// fetch failed.
					fetcher.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
				MessageHelper.obtain(handler, 10);
			}
		}.start();
	}

	/**
	 * 紫外線情報の表示（なければその旨）
	 */
	public void updateViews() {
		String text = AppConfig.uvAreaText;
		// A null text and an empty text both give the notice.
		if (text == null || text.length() == 0) {
			text = "紫外線情報はありません";
		}
		uvText.setText(text);
	}
}
