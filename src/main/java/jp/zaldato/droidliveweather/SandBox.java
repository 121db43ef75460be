/*
 * Debug test screen: sets the debug flag, lays out the sandbox view, gives its button a
 * SandBoxClickListener for this activity and shows an ad banner in the ad layout.
 */
package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import app.weather.support.DebugLog;
import app.weather.support.SandBoxClickListener;

/**
 * 試験用画面（デバッグ時のみメニューから開く）
 */
public class SandBox extends Activity {

	public LinearLayout adStirView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.initDebugFlag(this);
		setContentView(R.layout.sandbox);

		Button button = (Button) findViewById(R.id.sandBoxButton);
		button.setOnClickListener(new SandBoxClickListener(this));

		// 広告バナー
		adStirView = (LinearLayout) findViewById(R.id.adStirView);
		AdBannerHelper.showAd(this, adStirView);
	}
}
