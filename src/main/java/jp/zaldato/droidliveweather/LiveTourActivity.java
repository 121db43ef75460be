/*
 * Runs a timed tour of fixed cameras. Each stop is a name from TourState.tourList, which
 * CityRegistry resolves to a city shown either as a YouTube live stream (code "y") or as an image
 * fed by CameraConnector and PollingLauncher. setUpView builds the whole screen for
 * TourState.index. advanceCamera tears it down through releaseResources, moves the index on, and
 * either rebuilds the screen or finishes once tourLimit is reached. RefreshThread ticks once a
 * second and sends message 0 to commandHandler when switchInterval is reached, the same message
 * the next button sends. The handlers, the YouTube view and TourState are static, so every
 * instance shares them, and onResume rebuilds everything that onPause and onStop release.
 */
package jp.zaldato.droidliveweather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import player.PlayerStateListenerBridge;
import player.YouTubePlayerControl;
import player.YouTubePlayerException;
import app.weather.support.BaseYouTubeActivity;
import app.weather.support.DebugLog;
import app.weather.support.LiveTourHandler;
import app.weather.support.MessageHelper;

/**
 * 定点カメラライブツアーActivity
 */
@SuppressLint("NewApi")
public class LiveTourActivity extends BaseYouTubeActivity
implements Runnable {

    // グローバル変数
    public Context context = null;		// Activityコンテキスト
    /**
     * Replaced by a new NavigationHandler on every setUpView; it receives message 9 with a text,
     * such as the failure and end-of-tour notices.
     */
    public static Handler mainHandler;
    /**
     * Created once in onCreate as a LiveTourHandler. RefreshThread and all three buttons send
     * their messages here, so it must exist before setUpView wires the buttons.
     */
    public static Handler commandHandler;
    /**
     * Set only for non-YouTube cameras and only when null; releaseResources destroys it and nulls
     * it, so each rebuilt screen gets a fresh connector. run() restarts RefreshThread only while
     * this is set.
     */
    public CameraConnector cameraUpdater;
    /**
     * Set by onInitializationSuccess on a fresh initialization and released and nulled in
     * releaseResources.
     */
    public YouTubePlayer youTubePlayer = null;

    // UIパーツ
    public static YouTubePlayerView youtubeView = null;
    public TextView locationText = null;	// 地点表示テキスト
    public Button fixButton = null;		// 切替固定ボタン
    public Button prevButton = null;	// 前地点ボタン
    public Button nextButton = null;	// 次地点ボタン
    /**
     * RefreshThread reads this every second. While it is true the tick count keeps rising past the
     * interval, so the switch fires on the first tick after it becomes false again.
     */
    public boolean refreshPaused = false;		// 切替え固定
    /**
     * Null when CityRegistry finds no city for the tour name; setUpView then takes the image path
     * without a connector.
     */
    public CityRegistry.City currentCamera = null;
    public ImageView cameraImage = null;
    public PollingLauncher.PollingThread pollingTask = null;
    /**
     * A new root is inflated on each setUpView, and it is also published as
     * MessageHelper.sharedView.
     */
    public View rootView = null; 		// RootViewへの参照

    // 初期化時に指定されるパラメータ
    public static class TourState {
        /**
         * Counted in RefreshThread ticks, which are one second each, so 60 means a switch after
         * about a minute.
         */
        public static int switchInterval = 60;		// カメラリフレッシュ間隔
        public static List<String> tourList = new ArrayList<String>();	// ツアーの地点リスト
        /**
         * Zero-based. advanceCamera increments it, and setUpView falls back to entry 0 when it
         * lies outside tourList.
         */
        public static int index = 0; 		// ツアー中何個目かを示す
        /**
         * advanceCamera finishes the activity when the index reaches this value. With 20, stops 0
         * to 19 are shown and moving on from stop 19 ends the tour.
         */
        public static int tourLimit = 20; 	// 表示上限地点数
    }

    // デバッグ用
    public static int currentIndex = 0; // デバッグ時にどの地点を見ているかの記録
    public RefreshThread refreshThread = null;
    /**
     * Counts rebuilds after player errors for the current stop. advanceCamera resets it to 0.
     */
    public int retryCount = 0;	// リトライの回数

    /**
     * 一定時間ごとにカメラ切替メッセージを送るスレッド
     *
     */
    public class RefreshThread extends Thread{

        /**
         * Volatile because stopRefreshThread sets it from another thread, and the loop must see
         * the change on its next check.
         */
        public volatile boolean stopped = false;
        public int cnt = 0;

        @Override
        public void run(){
            // Each pass sleeps one second, so a stop request takes effect within a second, or at
            // once when an interrupt cuts the sleep short.
            while ( !stopped ){
                try {
                    Thread.sleep(1000);
                    cnt++;
                    // With switchInterval 60 the message goes out on the 60th tick; an interval of
                    // 0 or less fires on every tick.
                    if ( cnt >= TourState.switchInterval && !refreshPaused ){
                        // 切り替え時間が来たらカメラを切り替える
                        MessageHelper.obtain(
                                commandHandler,0);
                        // Starts the next interval from zero once a switch has been requested.
                        cnt=0;
                    }
                } catch (InterruptedException e) {
                    // The interrupt from stopRefreshThread lands here; the loop goes on and exits
                    // because stopped is already true.
                    e.printStackTrace();
                }
            }
            DebugLog.logDebug("RefreshThread");
        }
    };

    /**
     * debugモード時は地点を記録して次の地点へ進める
     *
     * @param activity 対象Activity
     * @return 次の地点へ進めた場合true
     */
    public static boolean skipCameraForDebug(LiveTourActivity activity) {
        // Outside debug mode nothing happens, and callers go on with their own handling.
        if ( !DebugLog.debugEnabled ){
            return false;
        }
        // Records the stop's name through StorageUtil before advanceCamera replaces currentCamera.
        StorageUtil.addBookEntry(activity.currentCamera.name);
        activity.advanceCamera();
        return true;
    }

    /**
     * プレイヤー初期化完了時のイベントハンドラ
     *
     * @param provider プレイヤープロバイダ
     * @param youTubePlayer プレイヤーオブジェクト
     * @param restored 復元適用フラグ
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
        // A restored initialization is left alone, so the cue, the listener and the fullscreen
        // setup happen only on a fresh one.
        if (!restored) {
            LiveTourActivity.this.youTubePlayer = youTubePlayer;
            // The cast gives access to the underlying service, which the cue and listener calls
            // below go through.
            YouTubePlayerControl playerControl = (YouTubePlayerControl) youTubePlayer;
            playerControl.setShowFullscreenButton(false);
            playerControl.setFullscreenControlFlags(3);
            playerControl.setFullscreen(true);
            try {
                // Cues the stream named by the camera's pointCode at position 0. A RemoteException
                // is rethrown unchecked as YouTubePlayerException.
                playerControl.service.cueVideo(currentCamera.pointCode, 0);	// 動画IDを設定
            } catch (RemoteException e) {
                throw new YouTubePlayerException(e);
            }

            // YouTubePlayerプレイヤーイベントハンドラ
            YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {
                }

                @Override
                public void onLoaded(String videoid) {
                    // In debug mode a stream that reports a playing time of 20 or more is logged
                    // and skipped instead of played.
                    if ( DebugLog.debugEnabled ){
                        // debugモード時は再生時間が20以上なら次の地点へ進める
                        YouTubePlayerControl isl = (YouTubePlayerControl) LiveTourActivity.this.youTubePlayer;
                        int playingTime = 0;
                        try {
                            playingTime =  isl.service.getPlayingTime();
                        } catch (RemoteException e) {
                            throw new YouTubePlayerException(e);
                        }
                        if ( playingTime >= 20 ) {
                            skipCameraForDebug(LiveTourActivity.this);
                            return;
                        }
                    }
                    // Only the first load on this screen starts playback and the switch timer;
                    // while a RefreshThread exists, later loads leave both alone.
                    if (refreshThread == null) {
                        ((YouTubePlayerControl)LiveTourActivity.this.youTubePlayer).play();	// 再生開始
                        stopRefreshThread();
                        refreshThread = new RefreshThread();
                        refreshThread.start();
                    }
                }

                @Override
                public void onVideoStarted() {}
                @Override
                public void onVideoEnded() {}
                @Override
                public void onError(YouTubePlayer.ErrorReason error) {
                    boolean rc = true;
                    // Errors on a stop are retried three times by rebuilding the screen:
                    // retryCount goes 0, 1, 2 to 3, and the fourth error gives up.
                    if ( retryCount >= 3 ) {
                        rc = false;
                    } else {
                        try {
                            if ( LiveTourActivity.this.youTubePlayer != null ){
                                ((YouTubePlayerControl)LiveTourActivity.this.youTubePlayer).pause();
                            }
                            // Releasing first lets setUpView below create a new player, connector
                            // and view for the same index.
                            releaseResources();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        setUpView();
                        retryCount++;
                        rc=true;
                    }
                    if ( !rc ) {
                        // After the retries run out the user gets message 9 with the camera name,
                        // and the tour moves on.
                        MessageHelper.obtainWithObject(mainHandler,
                                9,
                                "読み込みに失敗しました。"+currentCamera.name);
                        // In debug mode skipCameraForDebug has already advanced, so returning
                        // avoids advancing twice.
                        if ( skipCameraForDebug(LiveTourActivity.this) ) { return;}
                        LiveTourActivity.this.advanceCamera();
                    }
                }
                @Override
                public void onAdStarted() {}
            };
            try {
                // The listener reaches the service wrapped in PlayerStateListenerBridge together
                // with the control object.
                playerControl.service.setPlayerStateChangeListener(
                        new PlayerStateListenerBridge(playerControl, playerStateChangeListener));
            } catch (RemoteException e) {
                throw new YouTubePlayerException(e);
            }
        }
    }

    /**
     * リソース開放
     */
    public final void releaseResources(){

        // YouTubeViewオブジェクトクリア
        try {
            // The timer is stopped first, so no switch message is sent while the player and the
            // connector are being torn down.
            stopRefreshThread();
            try {
                // Release failures are caught on their own, so the connector and the image are
                // still cleaned up.
                if ( youTubePlayer != null ){
                    ((YouTubePlayerControl)youTubePlayer).release(true);
                    youTubePlayer = null;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // Clears the static reference so no later screen keeps the old view.
            if (youtubeView != null) {
                youtubeView = null;
            }

            if ( cameraUpdater != null ){
                // Destroying and nulling the connector makes the next setUpView create a fresh
                // one.
                cameraUpdater.destroy();
                cameraUpdater = null;
            }
            if ( pollingTask != null ){
                pollingTask = null;
            }
            if (cameraImage != null) {
                // Drops the drawable before the reference goes, so the view no longer holds the
                // last frame.
                cameraImage.setImageDrawable(null);
                cameraImage = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 次ライブカメラ地点選択
     */
    public void advanceCamera(){
        // クリーンアップ
        try {

            // Pausing before the release stops playback right away; a failure here is caught so
            // the index still advances.
            if ( youTubePlayer != null ){
                ((YouTubePlayerControl)youTubePlayer).pause();
            }
            releaseResources();
        } catch (Exception e){
            e.printStackTrace();
        }

        TourState.index++;

        if ( DebugLog.debugEnabled ){
            currentIndex = TourState.index;	// デバッグ情報更新（情報用）
            // Wraps the debug position into the list, for example index 7 with 5 entries gives 2.
            currentIndex = (currentIndex)%(TourState.tourList.size());
        }

        // The increment has already happened, so with a limit of 20 the activity finishes when
        // leaving stop 19.
        if ( TourState.index >= TourState.tourLimit ) {
            MessageHelper.obtainWithObject(mainHandler,
                    9,
                    "再生終了しました");
            LiveTourActivity.this.finish();
        }else{
            // 画面更新
            setUpView();
        }
        // Each new stop starts with a fresh retry budget for onError.
        retryCount=0;
    }

    /**
     * Stops the timer thread and waits a bounded time for it to end. Setting refreshThread to null
     * at the end is what lets onLoaded and run start a new one.
     */
    public final void stopRefreshThread(){
        if ( refreshThread != null ){
            DebugLog.logDebug("refreshThreadKill");
            if ( refreshThread.stopped == false ) {
                // stopped is set first, so the interrupt that ends the one-second sleep early
                // leaves the thread seeing stopped, not sleeping again.
                refreshThread.stopped = true;
                refreshThread.interrupt();
            }
            refreshThread.stopped = true;
            DebugLog.logDebug("RefreshThread:end");
            // Waits at most about 100 checks of 10 ms, roughly one second, then goes on even if
            // the thread is still alive.
            int i = 0;
            while ( refreshThread.isAlive() ){
                if (  i++<100  ){
                    try {
                        Thread.currentThread().sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    break;
                }
            }
            DebugLog.logDebug("refreshThreadKill::thread end");
            if ( refreshThread.stopped == false ) {
                refreshThread.interrupt();
            }
            refreshThread.stopped = true;
            DebugLog.logDebug("RefreshThread:end");
            // Drops the reference even after a timed-out wait; the old thread still exits on its
            // own because stopped is set.
            refreshThread = null;
        }
    }

    /**
     * 画面設定
     */
    public final void setUpView() {

        // 全画面表示
        context = this;
        // API 19 and later get immersive sticky fullscreen with the navigation bar hidden; older
        // versions only hide the status bar.
        int uioptions = 0;
        if (Build.VERSION.SDK_INT >= 19) {
            uioptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    |  View.SYSTEM_UI_FLAG_FULLSCREEN
                    |  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            uioptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(uioptions);
        int cityIndex;
        // An index outside the list shows entry 0. For example index 25 with 20 entries shows the
        // first stop.
        if ( TourState.index < TourState.tourList.size() &&
                TourState.index >= 0 ) {
            cityIndex = TourState.index;
        }else{
            cityIndex = 0;
        }
        // 表示位置を決定
        currentCamera = CityRegistry.findCityByName(TourState.tourList.get(cityIndex));
        // メインイベントハンドラ生成
        mainHandler = new NavigationHandler(context);

        // リソース初期化
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate( R.layout.livetour_activity, null);
        cameraImage = (ImageView)rootView.findViewById(R.id.livecameraId);
        youtubeView = (YouTubePlayerView)rootView.findViewById(R.id.youtube_view);
        locationText = (TextView)rootView.findViewById(R.id.cameraLoc);

        // 地点表示テキスト設定
        String locationname = "";
        // Shows a 1-based position, so index 0 displays as "1/20"; a camera the registry does not
        // find shows the name from the tour list.
        locationname=String.format("%d/%d %s　切替：%d秒　カメラ：ランダム",
                TourState.index+1,TourState.tourLimit,
                currentCamera != null ? currentCamera.name : TourState.tourList.get(cityIndex),
                ((int)TourState.switchInterval) );

        DebugLog.logDebug("LiveTour:"+locationname);
        locationText.setText(locationname);
        fixButton = (Button)rootView.findViewById(R.id.cameraFix);
        prevButton = (Button)rootView.findViewById(R.id.cameraPrev);
        nextButton = (Button)rootView.findViewById(R.id.cameraNext);
        // Each button is checked for null, so a layout without it still works.
        if ( fixButton != null ){
            fixButton.setEnabled(true);
            fixButton.setText("切替えを無効にする");
        }
        if ( prevButton != null ){
            // Only forward movement is offered; the previous button is disabled and removed from
            // the layout.
            prevButton.setEnabled(false);
            prevButton.setVisibility(View.GONE);
        }
        if ( nextButton != null ){
            nextButton.setEnabled(true);
        }
        // グローバルシェアリソース再登録
        MessageHelper.sharedImage = cameraImage;
        MessageHelper.sharedView = rootView;

        // Any camera whose code is not "y", or a camera that was not found, takes the image path
        // and hides the YouTube view.
        if ( currentCamera == null || ( currentCamera.code.equals("y") == false ))       {
            // YouTube Live非表示
            if ( youtubeView != null ){
                youtubeView.setVisibility(View.GONE);
            }
            if ( currentCamera != null ){
                if ( cameraUpdater == null ){
                    cameraUpdater = new CameraConnector(
                            currentCamera, mainHandler);
                    cameraUpdater.connect();
                }
            }else{
                cameraUpdater = null;
            }
            // Polling starts on the image path even when the connector is null, and it is given
            // this activity as its Runnable.
            pollingTask = PollingLauncher.start(
                    new Handler(),
                    LiveTourActivity.this,cameraUpdater);
        }else{
            if ( cameraImage != null ){
                cameraImage.setVisibility(View.GONE);
            }
            if ( youtubeView != null ){
                // YouTube Live表示
                youtubeView.setVisibility(View.VISIBLE);
                // Passing this as the listener leads to onInitializationSuccess, which cues and
                // later plays the stream.
                youtubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
            }
        }
        setContentView(rootView);

        // ボタンアクションキュー登録
        if ( fixButton != null ){
            // The fix button sends message 2, the previous button message 1 and the next button
            // message 0. Message 0 is also what RefreshThread sends when the interval runs out.
            fixButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Handler commandHandler =
                            LiveTourActivity.commandHandler;
                    Handler mainHandler =
                            LiveTourActivity.mainHandler;
                    MessageHelper.obtain(
                            commandHandler,2);
                }
            });
        }
        if ( prevButton != null ){
            prevButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Handler commandHandler =
                            LiveTourActivity.commandHandler;
                    Handler mainHandler =
                            LiveTourActivity.mainHandler;
                    MessageHelper.obtain(
                            commandHandler,1);
                }
            });
        }
        if ( nextButton != null ){
            nextButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Handler commandHandler =
                            LiveTourActivity.commandHandler;
                    Handler mainHandler =
                            LiveTourActivity.mainHandler;
                    MessageHelper.obtain(
                            commandHandler,0);
                }
            });
        }

        // Looked up after setContentView, so it is found inside the new rootView. The ad is shown
        // only when the configuration allows it.
        LinearLayout llAdsStir = (LinearLayout)findViewById( R.id.adStirView);
        if ( llAdsStir != null ){
            if ( WeatherConfig.ConfigHolder.getInstance(context).values.shouldShowAd() ){
                AdBannerHelper.showAd(context,llAdsStir);
            }
        }
        // The ad rotation counter moves on once per screen build, so every stop and every retry
        // counts.
        if ( WeatherConfig.ConfigHolder.getInstance(getApplication()) != null ){
            WeatherConfig.ConfigHolder.getInstance(getApplication())
            .values.incrementAdRotation();
        }
        rootView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.initDebugFlag(LiveTourActivity.this);
        StorageUtil.createDataDir();
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        // Clears the global playback flag in AppConfig when the tour starts.
        AppConfig.playbackActive = false;
        // Created here rather than in setUpView, so the same handler serves every stop of this
        // activity.
        commandHandler = new LiveTourHandler(this);
        youtubeView = null;

        WeatherConfig config = WeatherConfig.ConfigHolder.getInstance(context);
        WeatherConfig.PrefValues prefs = config.values;
        // Stores InterDispFlag as true and commits it at once through the editor.
        prefs.putBooleanSafe(
                "InterDispFlag", true);
        config.editor.commit();
    }

    @Override
    public void run() {
        // Restarts the switch timer only on the image path, where a connector exists; YouTube
        // stops start their timer in onLoaded instead.
        if ( cameraUpdater != null ){
            stopRefreshThread();
            refreshThread = new RefreshThread();
            refreshThread.start();
        }
        if ( cameraImage != null ){
            cameraImage.invalidate();
        }
    }

    @Override
    public YouTubePlayer.Provider getPlayerProvider(){
        // Returns whatever view currently carries the youtube_view id in the content layout.
        return (YouTubePlayerView) this.findViewById(R.id.youtube_view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing also stops the timer, so a destroyed activity leaves no thread sending switch
        // messages.
        releaseResources();		// リソース開放
        DebugLog.logDebug("LiveTourActivity:destroyed");

        stopRefreshThread();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Player, connector and timer are all let go while paused; onResume rebuilds them for the
        // same TourState.index.
        releaseResources();		// リソース開放
        DebugLog.logDebug("LiveTourActivity:destroyed");

        stopRefreshThread();
    }

    /*
     * (非 Javadoc)
     * @see support.BaseActivity#onResume()
     */
    @Override
    public void onResume( ){
        super.onResume();
        // Rebuilds the whole screen for the current stop, which includes starting a new player or
        // a new image connector.
        setUpView();
        DebugLog.logDebug("LiveTourActivity::onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same cleanup as onPause, so stopping after a pause releases nothing twice beyond null
        // checks.
        releaseResources();
        DebugLog.logDebug("LiveTourActivity:destroyed");

        stopRefreshThread();
    }
}
