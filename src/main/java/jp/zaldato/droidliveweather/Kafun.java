/*
 * Shows an hourly pollen and wind map for the region that holds the user's configured point.
 * onCreate inflates the layout, caches the views and records the screen size, which onResume later
 * needs. Each onResume maps the configured point to a prefecture name, looks up its region number
 * in the prefectures table, downloads the map image for an hour that is already published, and
 * scales it and two bundled legend images to the screen width. If no image arrives, a warning
 * replaces the info text, and the title names the region in either case.
 */
package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.weather.support.DebugLog;
import config.AppConfig;

public class Kafun extends Activity {
	public Context context;
	public View rootView;
	public Point screenSize;
	public TextView warnText;
	public TextView infoText;
	
	public ImageView kafunImage;
	public ImageView pollenImage;
	public ImageView windImage;
	
	/**
	 * One factor, worked out in onResume, applied to the map and both legend images so they stay
	 * in proportion.
	 */
	public float scale = 0f;
	
	public Bitmap mapBitmap;
	
	/**
	 * One table row: the prefecture name as Prefectures.prefectureNames gives it, the region
	 * number that goes into the map URL, and the area name shown in the title.
	 */
	public class Prefecture {
		public int regionId;
		public String prefectureName;
		public String areaName;
		
		public Prefecture(int regId, String pref, String name) { regionId = regId; prefectureName = pref; areaName = name; }
	}
	
	/**
	 * Rows are searched in order and the first name match wins; the last row is the fallback when
	 * nothing matches, so it must stay last. Region numbers go 1, 2, 3, 5, 6, 7, 8, 9, with no 4.
	 */
	public Prefecture[] prefectures = {
			new Prefecture(1, "北海道(道北)", "北海道地域"),
			new Prefecture(1, "北海道(道央)", "北海道地域"),
			new Prefecture(1, "北海道(道東)", "北海道地域"),
			new Prefecture(1, "北海道(道南)", "北海道地域"),
			new Prefecture(1, "北海道", "北海道地域"),
			
			new Prefecture(2, "青森", "東北地域"),
			new Prefecture(2, "岩手", "東北地域"),
			new Prefecture(2, "宮城", "東北地域"),
			new Prefecture(2, "秋田", "東北地域"),
			new Prefecture(2, "山形", "東北地域"),
			new Prefecture(2, "福島", "東北地域"),
			
			new Prefecture(3, "茨城", "関東地域"),
			new Prefecture(3, "栃木", "関東地域"),
			new Prefecture(3, "群馬", "関東地域"),
			new Prefecture(3, "埼玉", "関東地域"),
			new Prefecture(3, "千葉", "関東地域"),
			new Prefecture(3, "東京", "関東地域"),
			new Prefecture(3, "神奈川", "関東地域"),
			
			new Prefecture(5, "新潟", "中部地域"),
			new Prefecture(5, "富山", "中部地域"),
			new Prefecture(5, "石川", "中部地域"),
			new Prefecture(5, "福井", "中部地域"),
			new Prefecture(5, "山梨", "中部地域"),
			new Prefecture(5, "長野", "中部地域"),
			new Prefecture(5, "岐阜", "中部地域"),
			new Prefecture(5, "静岡", "中部地域"),
			new Prefecture(5, "愛知", "中部地域"),
			new Prefecture(5, "三重", "中部地域"),
			
			new Prefecture(6, "滋賀", "関西地域"),
			new Prefecture(6, "京都", "関西地域"),
			new Prefecture(6, "大阪", "関西地域"),
			new Prefecture(6, "兵庫", "関西地域"),
			new Prefecture(6, "奈良", "関西地域"),
			new Prefecture(6, "和歌山", "関西地域"),
			
			new Prefecture(7, "鳥取", "中国・四国地域"),
			new Prefecture(7, "島根", "中国・四国地域"),
			new Prefecture(7, "岡山", "中国・四国地域"),
			new Prefecture(7, "広島", "中国・四国地域"),
			new Prefecture(7, "山口", "中国・四国地域"),
			new Prefecture(7, "徳島", "中国・四国地域"),
			new Prefecture(7, "香川", "中国・四国地域"),
			new Prefecture(7, "愛媛", "中国・四国地域"),
			new Prefecture(7, "高知", "中国・四国地域"),
			
			new Prefecture(8, "福岡", "九州地域"),
			new Prefecture(8, "佐賀", "九州地域"),
			new Prefecture(8, "長崎", "九州地域"),
			new Prefecture(8, "熊本", "九州地域"),
			new Prefecture(8, "大分", "九州地域"),
			new Prefecture(8, "宮崎", "九州地域"),
			new Prefecture(8, "鹿児島", "九州地域"),
			
			new Prefecture(9, "沖縄", "沖縄地域")
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.context = this;
		
		AppConfig.mainActive = false;
		DebugLog.initDebugFlag(this);
		StorageUtil.createDataDir();
		
		// Fixing portrait before measuring keeps screenSize.x the portrait width that the scale in
		// onResume is based on.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		LayoutInflater myInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		this.rootView = myInflater.inflate(R.layout.kafun_activity, null);
		
		LinearLayout linear = (LinearLayout)rootView.findViewById(R.id.kafunTop);
		this.kafunImage = (ImageView)this.rootView.findViewById(R.id.kafunId);
		this.kafunImage.setVisibility(View.VISIBLE);
		this.pollenImage = (ImageView)this.rootView.findViewById(R.id.kafunKafunId);
		this.pollenImage.setVisibility(View.VISIBLE);
		this.windImage = (ImageView)this.rootView.findViewById(R.id.kafunWindId);
		this.windImage.setVisibility(View.VISIBLE);
		
		this.warnText = (TextView)this.rootView.findViewById(R.id.kafunwarn);
		this.warnText.setVisibility(View.GONE);
		this.infoText = (TextView)this.rootView.findViewById(R.id.kafuninfo);
		this.infoText.setVisibility(View.VISIBLE);
		this.infoText.setText("花粉飛散データは、毎時３５分頃に更新しています。花粉飛散状況は、花粉自動測定器により計測された、１時間平均の花粉数（個／m3）で表示しています。");
		
		setContentView(this.rootView);
		
		Display display = getWindowManager().getDefaultDisplay();
		this.screenSize = new Point();
		// Only the width is used, as the basis for scale in onResume.
		display.getSize(this.screenSize);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.logDebug("Kafun::onDestroy");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		DebugLog.logDebug("Kafun::onPause");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		DebugLog.logDebug("Kafun::onResume");
		
		// Area tables are loaded on demand, since the prefecture lookup below reads
		// Prefectures.prefectureNames; the user agent is loaded first.
		if (Prefectures.hasCities() == false) {
			WeatherLoader wsl = new WeatherLoader();
			WeatherLoader.loadUserAgent(this);
			wsl.loadAreaTables(this);
		}

		Prefectures.hasCities();
		
		float currLoc = WeatherConfig.ConfigHolder.getInstance(this).values.getPointId();
		// The configured point id goes through CameraList to a prefecture code, which indexes the
		// name list.
		int prefIndex = CameraList.findById(currLoc).prefectureCode;
		String pref = Prefectures.prefectureNames.get(prefIndex);
		
		Prefecture cityPref = null;
		
		for (int i = 0; i < this.prefectures.length; i++) {
			if (pref.equals(this.prefectures[i].prefectureName)) {
				cityPref = this.prefectures[i];
				break;
			}
		}
		// An unmatched name falls back to the last row, region 9.
		if (cityPref == null) {
			cityPref = this.prefectures[this.prefectures.length - 1];
		}
		int regionId = cityPref.regionId;
		
		WeatherLoader wsl = new WeatherLoader();
		WeatherLoader.loadUserAgent(this);
		
		// 36 minutes back, so the hourly map is already published
		DateTimeHelper dth = new DateTimeHelper();
		// The subtraction goes through the timeMillis field of the object that now() returns. At
		// 00:50 the result is 00:14, so hours is 0 and the branch below steps back a day and calls
		// it hour 24; at 00:20 the result is 23:44 the day before, which has hours 23 and passes
		// unchanged.
		DateTimeHelper.DateFields dtf = dth.fromMillis(dth.now().timeMillis -= 2160000L);
		if (dtf.hours == 0) {
			dtf = dth.fromMillis(dtf.timeMillis -= 86400000L);
			dtf.hours = 24;
		}
		// year + 1900 and month + 1 turn the fields into a four-digit year and a month from 1 to
		// 12; the last two digits are the region number.
		String bgurl = String.format("http://kafun.taiki.go.jp/Gazou/Map/Wind/mw%04d%02d%02d%02d%02d.png", 
				dtf.year + 1900, dtf.month + 1, dtf.dayOfMonth, dtf.hours, regionId);
		
		byte[] data = null;
		WeatherLoader.ByteDownloadThread bgth = wsl.new ByteDownloadThread(bgurl);
		bgth.start();
		// The UI thread polls every 5 ms until the download thread reports finished, so onResume
		// does not return until the download ends.
		while (bgth.finished == false) {
			try {
				Thread.sleep(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		data = bgth.data;
		// Set only after data has been read, once the thread has reported finished.
		bgth.stopRequested = true;
		if (data == null) {
			this.mapBitmap = null;
		} else {
			this.mapBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
		if (this.mapBitmap != null) {
			float wf = (float) this.mapBitmap.getWidth();
			float hf = (float) this.mapBitmap.getHeight();
			
			// Example: a 600-pixel-wide map on a 1080-pixel screen gives 1.8, and the line below
			// makes it 1.71.
			scale = (float)this.screenSize.x / wf;
			scale *= 0.95f;
			
			this.kafunImage.setImageBitmap(this.mapBitmap);
			// A warning left by an earlier failed resume gives way to the info text again.
			this.warnText.setVisibility(View.GONE);
			this.infoText.setVisibility(View.VISIBLE);
			this.kafunImage.setScaleX(scale);
			this.kafunImage.setScaleY(scale);
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.kafunImage.getLayoutParams();
			// setScaleX and setScaleY scale about the view centre by default, so the image grows
			// equally above and below; the margin moves it down by half the growth so its top is
			// not cut off. A 500-pixel-high map at 1.71 gives (855 - 500) / 2 = 177.
			lp.topMargin = (int) (((hf * scale) - hf) / 2);
			this.kafunImage.setLayoutParams(lp);
			
			// The legend images are read from assets and take the same scale; a decode that
			// returns null leaves that view as it was.
			byte[] sm = StorageUtil.readAsset("kafunkahun.gif", this.context);
			Bitmap bm = BitmapFactory.decodeByteArray(sm, 0, sm.length);
			if (bm != null) {
				this.pollenImage.setImageBitmap(bm);
				this.pollenImage.setEnabled(false);
				this.pollenImage.setScaleX(scale);
				this.pollenImage.setScaleY(scale);
			}
			
			sm = StorageUtil.readAsset("kafunwind.gif", this.context);
			bm = BitmapFactory.decodeByteArray(sm, 0, sm.length);
			if (bm != null) {
				this.windImage.setImageBitmap(bm);
				this.windImage.setEnabled(false);
				this.windImage.setScaleX(scale);
				this.windImage.setScaleY(scale);
			}
			
		} else {
			// The warning takes the info text's place; the title is still set below from the
			// region found above.
			this.warnText.setText("現在このデータはありません\n北海道地域は３月中旬から、今シーズンの花粉飛散状況のリアルタイム情報提供を開始します。尚、沖縄のデータはありません");
			this.warnText.setVisibility(View.VISIBLE);
			this.infoText.setVisibility(View.GONE);
		}
		
		setTitle("花粉情報：" + cityPref.areaName);
		this.kafunImage.invalidate();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		DebugLog.logDebug("Kafun::onStop");
	}
}
