/*
 * Shows a precipitation radar screen in portrait. onCreate builds the view, a legend row and two
 * buttons, and each onResume runs loadRaderData, which fetches radar info and images on worker
 * threads, waits for them, stores the bitmaps in AppConfig and starts a RaderThread. That thread
 * hands refreshHandler and code 10 to MessageHelper.obtain every 480 ms until onPause, onStop or
 * onDestroy stops it through stopRaderThread. The thread, handler, area and image count are static
 * fields shared by every instance.
 */
package jp.zaldato.droidliveweather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import config.AppConfig;
import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;
import app.weather.support.RadarHandler;

/**
 *	降水レーダー予測
 */
public class RaderActivity extends Activity 
									implements OnGestureListener, OnDoubleTapListener, OnScaleGestureListener{
	// 画像枚数制限
	public static int					bitmapLimit;
	// 画像枚数
	public static int					imageCount		= 0;
	
	// 画像表示エリア
	public View  						rootView		= null;
	// レーダー待受
	public static RaderThread			raderThread		= null;
	// 表示する地域
	public static CameraList.CameraEntry areaInfo       = null;
	// レーダー表示上部
	public LinearLayout				topLayout	    = null;
	// レーダー表示
	public ImageView					raderImage 		= null;
	// 切替ボタン
	public Button						switchButton	= null;
	// グラフ表示
	public LinearLayout				graphLayout		= null;

	// ジェスチャーイベント処理
	public GestureDetector 			gestureDetector = null;
	/**
	 * Its callbacks all return false and leave scale untouched, so pinching does not zoom.
	 */
	public ScaleGestureDetector 		scaleDetector 	= null;
	/**
	 * Zoom factor applied by updateView. Only the scale button sets it, and only to 1 or maxScale.
	 */
	public float 						scale 			= 1.0f;
	public float 						maxScale 		= 3.0f;
	/**
	 * Pan offset passed to scrollTo. Zooming out resets it to 0.
	 */
	public	int							scrollX			= 0;
	public	int							scrollY			= 0;
	public Button 						scaleButton		= null;
	
	/**
	 * Decides which label switchButton shows, and toggleNationwide flips it.
	 */
	public boolean						nationwideMode = true;
	
	@Override
	@SuppressLint({"ServiceCast", "InflateParams"})
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppConfig.radarReady = false;
		
		DebugLog.initDebugFlag(this);
		StorageUtil.createDataDir();
		
		// 縦向き固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 更新
		refreshHandler = new RadarHandler(this);
		// The activity is its own listener for both detectors, which see only the events that
		// onTouchEvent forwards.
		gestureDetector = new GestureDetector(this, this);
		scaleDetector = new ScaleGestureDetector(this,  this);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.raderactivity, null);
		topLayout = (LinearLayout)rootView.findViewById(R.id.raderTop);
		raderImage = (ImageView)rootView.findViewById(R.id.raderId);
		raderImage.setVisibility(ImageView.VISIBLE);
		switchButton = (Button)rootView.findViewById(R.id.switchButton);
		graphLayout = (LinearLayout)rootView.findViewById(R.id.raderGraph);
		
		// A tap flips nationwideMode (n = 1) and then relabels the button.
		switchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNationwide(RaderActivity.this, 1);
				updateSwitchButton();
			}
		});
		updateSwitchButton();
		
		scaleButton = (Button)rootView.findViewById(R.id.scaleButton);
		scaleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooming in jumps straight to maxScale (3). Zooming out also clears the pan so
				// the image returns to its origin.
				if(scale == 1f){
					scale = maxScale;
				}else{
					scrollX = 0;
					scrollY = 0;
					scale = 1f;
				}

				updateView();
				updateScaleButton();
			}
		});
		
		updateScaleButton();
		
		setContentView(rootView);
		updateView();
		
		this.createGraphHeader();
	}

	/**
	 * グラフのヘッダ
	 */
	private void createGraphHeader(){
		// labelIds and colors pair up by index, and the loop runs over colors.length, so both
		// arrays must keep the same length of eight.
		int[] labelIds = {
			R.id.raderPower0,
			R.id.raderPower1,
			R.id.raderPower2,
			R.id.raderPower3,
			R.id.raderPower4,
			R.id.raderPower5,
			R.id.raderPower6,
			R.id.raderPower7
		};
		
		int[] colors = {
			Color.rgb(242, 242, 255),
			Color.rgb(160, 210, 255),
			Color.rgb(33, 140, 255),
			Color.rgb(0, 65, 255),
			Color.rgb(250, 245, 0),
			Color.rgb(255, 153, 0),
			Color.rgb(255, 40, 0),
			Color.rgb(180, 0, 104)
		};

		// ヘッダ行を入れる
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A single legend row is inflated, and each of its labels is tinted with its matching
		// color.
		View item = inflater.inflate(R.layout.raderitem, null);
		
		for(int i = 0; i < colors.length; i++){
			TextView label = (TextView)item.findViewById(labelIds[i]);
			label.setTextColor(colors[i]);
		}
		this.graphLayout.addView(item);
	}

	/**
	 * 全国向けかポイント指定かの切り替え
	 * @return 結果
	 */
	public static boolean toggleNationwide(RaderActivity activity, int n){
		// XOR with n: n = 1 inverts the mode and n = 0 keeps it. For example, true gives v = 1,
		// then 1 ^ 1 = 0, so the mode becomes false.
		byte v = (byte)(activity.nationwideMode ? 1 : 0);
		v = (byte)(n ^ v);
		activity.nationwideMode = (v & 1) != 0;
		return activity.nationwideMode;
	}

	/**
	 * 表示更新
	 */
	public void updateView(){
		// Does nothing until onCreate has found the image view.
		if(raderImage != null){
			raderImage.setScaleX(scale);
			raderImage.setScaleY(scale);
			// Scaling through setScaleX/Y and panning through scrollTo leave the view's layout
			// size unchanged.
			raderImage.scrollTo(scrollX, scrollY);
	        // レイアウトを更新
	        topLayout.invalidate();
		}
	}
	
	/**
	 * スケールボタンの状態を更新
	 */
	public final void updateScaleButton(){
		// The label offers the opposite action: at scale 1 it offers to zoom in, otherwise to zoom
		// out.
		this.scaleButton.setText(scale == 1f ? "拡大する" : "縮小する");
		this.scaleButton.invalidate();
	}

	/**
	 * スイッチボタンの状態を更新
	 */
	public final void updateSwitchButton(){
		// The label names the mode that a tap would switch to.
		this.switchButton.setText(nationwideMode == false ? "全国を見る" : "指定地域を見る");
		this.switchButton.invalidate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.stopRaderThread();
		DebugLog.logDebug("RaderActivity::onDestroy");
	}

	/**
	 * 更新スレッドを停止
	 */
	public final void stopRaderThread(){
		// raderThread is static, so this stops whichever thread the last loadRaderData started.
		if(raderThread != null){
			// スレッド停止指示
			DebugLog.logDebug("raderThreadKill");
			// timeout interrupts the 480 ms sleep and sets the stop flag. The loop then waits up
			// to 100 × 10 ms, about one second, for run to return.
			raderThread.timeout();
			
			// 完了待ち
			int retry = 0;
			while(raderThread.isAlive() && retry < 100){
				retry++;
				try{
					Thread.sleep(10);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			
			DebugLog.logDebug("raderThreadKill::thread end");
			
			// スレッド停止指示
			raderThread.timeout();
			raderThread = null;
		}
	}

	/**
	 * レーダー再構築
	 */
	public final void loadRaderData(){
		// レーダーデータ読み込み
		if(!Prefectures.hasCities()){
			// Area tables are loaded only while Prefectures reports no cities.
			WeatherLoader loader = new WeatherLoader();
			WeatherLoader.loadUserAgent(this);
			loader.loadAreaTables(this);
		}
		Prefectures.hasCities();
		
		// 指定地域を取得する
		areaInfo = CameraList.findById(WeatherConfig.ConfigHolder.getInstance(this).values.getPointId());

		// The region and area codes come from the category of the configured point and are passed
		// to the fetcher.
		int pref = Prefectures.getCityRegion(areaInfo.category);
		int area = Prefectures.getCityArea(areaInfo.category);
		
		WeatherLoader loader = new WeatherLoader();
		WeatherLoader.loadUserAgent(this);
		final WeatherLoader.RadarInfoFetcher thread = loader.new RadarInfoFetcher(null, pref, area);
		// The fetch runs on its own thread, but this method polls every 5 ms until it ends, so
		// radarText is read only after the fetch completes.
		thread.start();
		
		// データ待ち
		while(thread.isAlive()){
			try{
				Thread.sleep(5);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// 画像データ
		String[] fileNames = AppConfig.radarText.split(",");
		// There is one image slot per comma-separated name. For example, three names give
		// imageCount 3 and two arrays of three bitmaps.
		imageCount = fileNames.length;

		// Bitmaps from the previous load are recycled before their array is replaced, which frees
		// their pixel memory right away.
		if(AppConfig.primaryImages != null){
			for(int i = 0; i < AppConfig.primaryImages.length; i++){
				AppConfig.primaryImages[i].recycle();
				AppConfig.primaryImages[i] = null;
			}
			AppConfig.primaryImages = null;
		}
		AppConfig.primaryImages = new Bitmap[imageCount];

		// radarBaseText is split the same way and handed alongside the file names to
		// ImageArrayLoader.
		String[] fileDates = AppConfig.radarBaseText.split(",");

		if(AppConfig.secondaryImages != null){
			for(int i = 0; i < AppConfig.secondaryImages.length; i++){
				AppConfig.secondaryImages[i].recycle();
				AppConfig.secondaryImages[i] = null;
			}
			AppConfig.secondaryImages = null;
		}
		AppConfig.secondaryImages = new Bitmap[imageCount];

		WeatherLoader imageLoader = new WeatherLoader();
		WeatherLoader.loadUserAgent(this);
		final WeatherLoader.ImageArrayLoader imgThread = imageLoader.new ImageArrayLoader(null, fileNames, fileDates);
		// This thread is waited on with the same 5 ms polling as the info fetch.
		imgThread.start();
		
		// データ待ち
		while(imgThread.isAlive()){
			try{
				Thread.sleep(5);
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
		this.setTitle("降水レーダー　１時間後迄の予想");
		
		// Stopping any earlier refresh thread first keeps a single RaderThread running.
		this.stopRaderThread();
		
		// 更新スレッドの起動
		raderThread = new RaderThread();
		raderThread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.stopRaderThread();
		DebugLog.logDebug("RaderActivity::onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Data is reloaded on every resume, which pairs with the stop in onPause.
		this.loadRaderData();
		DebugLog.logDebug("RaderActivity::onResume");
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		this.stopRaderThread();
		DebugLog.logDebug("RaderActivity::onStop");
	}

	/**
	 * 降水レーダー表示
	 */
	public class RaderThread extends Thread {
		/**
		 * Read once per 480 ms cycle and set by timeout.
		 */
		public boolean  stopRequested = false;

		/**
		 * 定期更新
		 */
		public void run(){
			while(!this.stopRequested){
				try {
					// 480ms更新
					Thread.sleep(480);
					// The post comes after the sleep, so the first one arrives about 480 ms after
					// start.
					MessageHelper.obtain(refreshHandler, 10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			DebugLog.logDebug("RaderThread");
		}

		/**
		 * 停止指示
		 */
		public void timeout(){
			// Only the first call interrupts, so the two timeout calls in stopRaderThread
			// interrupt just once.
			if(!this.stopRequested)
				this.interrupt();
			
			this.stopRequested = true;
			DebugLog.logDebug("RaderThread:end");
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// 移動
		if(scale > 1f){
			// The drag distance is divided by scale, so 30 px at scale 3 adds 10, and the int
			// field keeps the truncated sum. At scale 1 nothing pans.
			scrollX += distanceX / scale;
			scrollY += distanceY / scale;
			updateView();
		}
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	
	/**
	 * 画面処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// The scale detector gets an event only when the gesture detector reports it unhandled.
		// Returning true consumes the event.
		if(this.gestureDetector.onTouchEvent(event)){
			return true;
		}
		if(this.scaleDetector.onTouchEvent(event)){
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
	
	/**
	 * Set in onCreate, before onResume starts any RaderThread, so the thread finds a handler to
	 * post to.
	 */
	public static Handler	refreshHandler = null;
}
