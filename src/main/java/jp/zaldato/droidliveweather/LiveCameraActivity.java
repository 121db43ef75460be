/*
 * Shows one live camera for a City taken from the launching intent, in one of two modes picked in
 * setupViews. If the city's code is "y", a YouTube player cues the city's pointCode and a
 * thumbnail view loads it. Otherwise a CameraConnector is connected and a poller is started with
 * this activity's run() as its task. run() updates the buttons from the connector's state and
 * starts a ThumbnailCaptureThread, which saves a tenth-size PNG of the camera image under the data
 * directory's thumbnail folder. onCreate picks the layout and orientation and creates
 * thumbnailHandler. Each onResume rebuilds every view through setupViews, and onPause, onStop and
 * onDestroy all call releaseResources, so views, player and connector only live between a resume
 * and the next pause.
 */
package jp.zaldato.droidliveweather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeThumbnailView;

import app.weather.support.BaseYouTubeActivity;
import app.weather.support.DebugLog;
import app.weather.support.LiveCameraHandler;
import app.weather.support.MessageHelper;
import config.AppConfig;
import jp.zaldato.droidliveweather.CityRegistry.City;
import jp.zaldato.droidliveweather.PollingLauncher.PollingThread;
import jp.zaldato.droidliveweather.WeatherConfig.PrefValues;
import player.PlayerErrorReason;
import player.PlayerStateListenerBridge;
import player.YouTubePlayerControl;
import player.YouTubePlayerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Implements Runnable so that the activity itself can be handed to PollingLauncher as the polled
 * task.
 */
@SuppressLint("NewApi")
public class LiveCameraActivity extends BaseYouTubeActivity implements Runnable{
    
    /**
     * Replaced with a new NavigationHandler on every setupViews call; the buttons post codes 7, 9
     * and 14 to it.
     */
    public static Handler activityHandler = null;
    /**
     * Created once per onCreate, which comes before the onResume that calls setupViews. It
     * receives arg1 1 from ThumbnailListener.onThumbnailLoaded and arg1 2 from a landscape capture
     * thread.
     */
    public static Handler thumbnailHandler = null;
    
    public City location = null;
    public CameraConnector liveStatusChecker = null;					//	ライブカメラ状態チェック用
    public PollingThread liveStatusPoller = null;						//	ステータスポーリング用
    public YouTubePlayer youTubePlayer = null;
    /**
     * Static, so it is shared across instances; onCreate and releaseResources set it to null and
     * setupViews looks it up again from the new layout.
     */
    public static YouTubePlayerView youTubePlayerView = null;
    public ImageView cameraImage = null;
    public TextView cautionText = null;
    public TextView locationText;
    public Context context = null;
    public View rootView = null;
    public Button yesButton;
    public Button bookmarkButton;
    public Button screenChangeButton;
    public Button tweetButton = null;
    public View buttonsLayout;
    /**
     * Set in onCreate from the orientation preference and read only by setupViews, so a later
     * change of that preference takes effect only when onCreate runs again.
     */
    public int layoutResId;
    
    public YouTubeThumbnailView thumbnailView = null;
    /**
     * Read by run() on the polling side and written by ThumbnailCaptureThread; while it is true no
     * new capture thread is started.
     */
    public boolean capturing = false;
    /**
     * Fixed in onCreate, unlike the landscape value that setupViews reads again from preferences;
     * it decides whether the thumbnail view is hidden and whether a capture thread posts its arg1
     * 2 message.
     */
    public boolean isPortrait;
    
    /**
     * Runs one capture off the UI thread: it waits, hands the drawing to the UI thread and blocks
     * until the save result comes back.
     */
    public class ThumbnailCaptureThread extends Thread {
        
        public View view;
        
        public ThumbnailCaptureThread(View view) {
            this.view = view;
        }
        @Override
        public void run() {
            try {
                capturing = true;
                Thread.sleep(1000);
                // The flag is set before the one second wait so that run() does not start a second
                // capture meanwhile; afterwards it holds the save result, so only a failed save
                // lets the next poll try again. The view is drawn on the UI thread, which also
                // draws and changes it, while this thread waits for the result.
                FutureTask<Boolean> capture = new FutureTask<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return captureThumbnail(LiveCameraActivity.this, view);
                    }
                });
                // The FutureTask runs on the UI thread, and get() below blocks this background
                // thread until it has finished.
                runOnUiThread(capture);
                // get() throws if this thread is interrupted; that exception, like an interrupted
                // sleep, goes to the catch below and leaves capturing true.
                capturing = capture.get();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // This step sits outside the try, so in landscape the message is sent even when the
            // capture failed or was interrupted.
            if (isPortrait == false) {
                Message msgx = new Message();
                msgx.arg1 = 2;
                thumbnailHandler.sendMessage(msgx);
            }
        }
    }

    /**
     * Draws the view into a bitmap one tenth of its size and writes it as PNG, returning true only
     * when the write finished. For example, a 1080x1920 view gives a 108x192 RGB_565 bitmap, and
     * the canvas is scaled by 0.1 so the whole view fits into it.
     */
    public static boolean captureThumbnail(LiveCameraActivity parent, View view) {

        boolean result = false;
        try {
            int width = view.getWidth();
            int height = view.getHeight();
            // Integer division: a view less than 10 pixels wide or high gives a zero dimension,
            // createBitmap throws IllegalArgumentException, and the general catch returns false.
            Bitmap bm = Bitmap.createBitmap(width / 10, height / 10, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.scale(0.1f, 0.1f);
            view.draw(canvas);
            StorageUtil.createDir("thumbnail");
            StorageUtil.createNoMediaDir("thumbnail");
            // A null sanitized name skips the write entirely and leaves the result false.
            String fileName = StringUtil.sanitizeFileName(parent.location.name);
            if (fileName != null) {
                // The name gets no extension, and FileOutputStream truncates any earlier file, so
                // each city keeps a single thumbnail that every new capture overwrites.
                String filePath = StorageUtil.getDataDir() + "/" + "thumbnail" + "/" + fileName;
                File file = new File(filePath);
                // The stream is closed on every path; if compress or close throws, the catch
                // below logs it.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                result = true;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    
    public LiveCameraActivity() {
    }
    
    /**
     * Receives the thumbnail view's initialization and load callbacks for YouTube mode.
     */
    public final class ThumbnailListener implements YouTubeThumbnailView.OnInitializedListener, v2.c.a_2 {
        public ThumbnailListener() {}

        @Override
        public void onInitializationSuccess(YouTubeThumbnailView thumbnailView, v2.c thumbnailLoader) {
            w2.a_2 loader = (w2.a_2) thumbnailLoader;
            if (loader.a()) {
                loader.b = this;
                // The tag holds the location's pointCode, stored by setupViews before the
                // thumbnail view is initialized.
                final String s = (String)thumbnailView.getTag();
                if (!loader.a())
                    throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
                else {
                    w2.p_2 loaderImpl = (w2.p_2) (loader);
                    try {
                        loaderImpl.f.a(s);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            } else {
                throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
            }
        }

        /**
         * Nothing is done on failure, so the thumbnail stays empty and no message reaches
         * thumbnailHandler.
         */
        @Override
        public void onInitializationFailure(YouTubeThumbnailView thumbnailView, PlayerErrorReason result) {
        }

        /**
         * The thumbnail is shown, so the capture thread is started through thumbnailHandler.
         */
        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView thumbnailView, String videoId) {
            Message msg = new Message();
            msg.arg1 = 1;
            thumbnailHandler.sendMessage(msg);
        }
    }

    /**
     * Only the first player is kept: while youTubePlayer is non-null, later calls return at once.
     * releaseResources sets it to null, so the initialize call made by the next setupViews can
     * install a fresh player.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (youTubePlayer != null) {
            return;
        } else {
            youTubePlayer = player;
        }
        YouTubePlayerControl youtubePlayerControl = (YouTubePlayerControl)youTubePlayer;
        youtubePlayerControl.setShowFullscreenButton(false);
        // The flags value 3 is passed to the player as it stands.
        youtubePlayerControl.setFullscreenControlFlags(3);
        youtubePlayerControl.setFullscreen(true);
        String code = location.pointCode;
        try {
            // The video is cued at position 0 rather than started; play() is called later from the
            // state listener.
            youtubePlayerControl.service.cueVideo(code, 0);
        } catch (RemoteException e) {
            throw new YouTubePlayerException(e);
        }
        YouTubePlayer.PlayerStateChangeListener listener = new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
            }

            @Override
            public void onLoading() {
            }

            // Any error reason leads straight to play(); nothing here limits how often that
            // happens.
            @Override
            public void onError(YouTubePlayer.ErrorReason reason) {
                ((YouTubePlayerControl)youTubePlayer).play();
            }

            // A nonzero duration tints the location text light red; the player is then handled
            // through play() whether or not the duration was zero.
            @Override
            public void onLoaded(String videoId) {
                YouTubePlayerControl control = (YouTubePlayerControl)youTubePlayer;
                int dm;
                try {
                    // The value comes from getPlayingTime, is logged under the label "Duration",
                    // and is then tested against zero.
                    dm = control.service.getPlayingTime();
                } catch (RemoteException e) {
                    throw new YouTubePlayerException(e);
                }
                DebugLog.logDebug("Duration:"+String.valueOf(dm));
                if (dm != 0) {
                    locationText.setTextColor(0xffffc0c0); 
                    // The root view is invalidated so the colour change on locationText is
                    // redrawn.
                    rootView.invalidate();
                }
                ((YouTubePlayerControl)youTubePlayer).play();
            }

            @Override
            public void onAdStarted() {
            }}
        ;
        try {
            // The anonymous listener is wrapped in PlayerStateListenerBridge before it is
            // registered with the player's service; a RemoteException becomes
            // YouTubePlayerException.
            youtubePlayerControl.service.setPlayerStateChangeListener(new PlayerStateListenerBridge(youtubePlayerControl, listener));
        } catch (RemoteException e) {
            throw new YouTubePlayerException(e);
        }
    }

    /**
     * Called from onPause, onStop and onDestroy, so it usually runs more than once per pause. Each
     * step checks its field for null and then clears it, so a repeated call skips the parts
     * already released. destroyAd has no such check and is called on every call. An exception
     * stops the remaining steps and is only logged.
     */
    public final void releaseResources() {
        try {
            if (youTubePlayer != null) {
                YouTubePlayerControl youtubePlayerControl = (YouTubePlayerControl)youTubePlayer;
                youtubePlayerControl.release(true);
                youTubePlayer = null;
            }
            if (liveStatusChecker != null) {
                // Clearing the connector matters: setupViews creates and connects a new one only
                // when this field is null.
                liveStatusChecker.destroy();
                liveStatusChecker = null;
            }
            if (liveStatusPoller != null) {
                // Only the reference is dropped; no method is called on the poller here.
                liveStatusPoller = null;
            }
            if (cameraImage != null) {
                // The drawable is detached before the field is cleared, so the view no longer
                // references the bitmap.
                cameraImage.setImageDrawable(null);
                cameraImage = null;
            }
            // ビューのみリリース
            if (youTubePlayerView != null) {
                youTubePlayerView = null;
            }
            AdBannerHelper.destroyAd();			//	廣告の解放
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Activity results are received and ignored.
     */
    @Override
    @SuppressLint("WrongConstant") 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        DebugLog.initDebugFlag(LiveCameraActivity.this);
        StorageUtil.createDataDir();
        // This flag is true between onCreate or onResume and the next onPause, onStop or
        // onDestroy.
        AppConfig.liveCameraShown = true;
        PrefValues pv = WeatherConfig.ConfigHolder.getInstance(this).values;
        
        // The landscape preference picks both the layout and the locked orientation. For example,
        // false gives R.layout.livecamera_activity, portrait orientation and isPortrait true.
        if (pv.isCameraLandscape() == false) {
            layoutResId = R.layout.livecamera_activity;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPortrait = true;
        } else {
            layoutResId = R.layout.livecamera_landscape_activity;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isPortrait = false;
        }
        
        // Created before setupViews runs, so the ThumbnailListener and capture thread messages
        // always find a handler once views exist.
        thumbnailHandler = new LiveCameraHandler(this);
        
        youTubePlayerView = null;
        
        pv = WeatherConfig.ConfigHolder.getInstance(context).values;
        pv.putBooleanSafe("InterDispFlag", true);	//	廣告への切り替えフラグをセット
        pv.commit();
    }
    
    @Override
    public void onDestroy() {
        
        super.onDestroy();
        
        releaseResources();
        AppConfig.liveCameraShown = false;
        DebugLog.logDebug("LiveCameraActivity:" + "destroyed");
    }

    @Override
    public void onPause() {
        
        super.onPause();
        releaseResources();
        AppConfig.liveCameraShown = false;
        DebugLog.logDebug("LiveCameraActivity:" + "onPause");
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
        AppConfig.liveCameraShown = true;
        // The views were released in onPause, so each resume inflates and wires the whole layout
        // again.
        setupViews();
        DebugLog.logDebug("LiveCameraActivity::" + "onResume");
    }
    
    @Override
    public void onStart() {
        
        super.onStart();
    }
    
    @Override
    public void onStop() {
        
        super.onStop();
        releaseResources();
        AppConfig.liveCameraShown = false;
        DebugLog.logDebug("LiveCameraActivity:" + "onStop");
    }

    /**
     * Builds the whole screen: it reads the location from the intent, inflates the layout, chooses
     * camera or YouTube mode, wires the buttons, shows it and sets up the ad strip.
     */
    public final void setupViews() {
        // 初期処理
        boolean landscape = false;
        landscape = (WeatherConfig.ConfigHolder.getInstance(context).values).isCameraLandscape();
        Bundle extras = getIntent().getExtras();    
        if (extras != null) {    
            // The location arrives as the Serializable extra "Location"; when there are no extras,
            // the field keeps its earlier value.
            location = (City)extras.getSerializable("Location");
        } else {
            DebugLog.logDebug("LiveCameraActivity:Location error");
        }
        
        if (landscape == false) {
            setTitle(location.name);		//	タイトル表示
        } else {
            View decor = getWindow().getDecorView();
            int uiOptions;
            // From API 19, the status bar and navigation bar are both hidden with sticky immersive
            // mode; older versions hide only the status bar.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN; 
            }
            decor.setSystemUiVisibility(uiOptions);
        }
        // コンテキストの保存
        context = this;
        
        ImageView sharedImage = MessageHelper.sharedImage;
        
        activityHandler = new NavigationHandler(this);

        // レイアウトの呼び出し
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it becomes the content view only after all child views are
        // configured.
        rootView = inflater.inflate(layoutResId, null);
        rootView.setBackgroundColor(Color.BLACK);
        // アイテム群の取得
        cameraImage = rootView.findViewById(R.id.livecameraId);
        cautionText = rootView.findViewById(R.id.cautionId);
        youTubePlayerView = (YouTubePlayerView)rootView.findViewById(R.id.youtube_view); 

        // 場所
        locationText = rootView.findViewById(R.id.cameraLoc);
        locationText.setText(location.name);
        // はいボタン
        yesButton = rootView.findViewById(R.id.cameraYes);
        yesButton.setEnabled(false);
        // ブックマークボタン
        bookmarkButton = rootView.findViewById(R.id.cameraBookMark);
        bookmarkButton.setEnabled(false);
        // 横画面表示

        screenChangeButton = rootView.findViewById(R.id.screenChange);
        screenChangeButton.setEnabled(false);
        // tweet画面へのリンク
        tweetButton = rootView.findViewById(R.id.tweet);
        // The tweet button is disabled and hidden, then the field is set to null, so the later
        // null checks skip its listener and its enabling.
        tweetButton.setEnabled(false);
        tweetButton.setVisibility(View.GONE);
        tweetButton = null;
        buttonsLayout = rootView.findViewById(R.id.buttons);
        buttonsLayout.setBackgroundColor(Color.BLACK);
        // メッセージヘルパの処理
        MessageHelper.sharedImage = cameraImage;
        MessageHelper.sharedView = rootView;
        
        // YouTube mode is chosen only when the city code equals "y"; a null location always means
        // camera mode.
        boolean youTubeLive = false;
        if (location != null) {
            if (location.code.equals("y")) { youTubeLive = true; }
        }
        if (youTubeLive == false) {
            if (youTubePlayerView != null) {
                youTubePlayerView.setVisibility(View.GONE);
            }
            if (location != null) {
                if (liveStatusChecker == null) {
                    // The connector posts to activityHandler and is created only if none survives;
                    // releaseResources clears it, so every resume after a pause connects again.
                    liveStatusChecker = new CameraConnector(location, activityHandler);
                    liveStatusChecker.connect();
                }
            } else {
                liveStatusChecker = null;
            }
            // The poller gets a Handler created on the calling thread, this activity as its task
            // and the current connector, which is null when location is null.
            liveStatusPoller = PollingLauncher.start(new Handler(), this, liveStatusChecker);
            if (cautionText != null) {
                cautionText.setText("");
                cautionText.setTextSize(14);
            }
        } else {
            String code = location.pointCode;
            thumbnailView = (YouTubeThumbnailView) rootView.findViewById(R.id.thumbnail);
            if (isPortrait == false) {
                // INVISIBLE, unlike GONE, keeps the thumbnail's layout space in landscape while
                // hiding it.
                thumbnailView.setVisibility(View.INVISIBLE);
            }
            thumbnailView.setTag(code);
            YouTubeThumbnailView tv = thumbnailView;
            ThumbnailListener listener = new ThumbnailListener();
            YouTubeThumbnailView.b_2 connectionCallbacks = new YouTubeThumbnailView.b_2(tv, listener);
            tv.a = w2.b_2.a.b(tv.getContext(), "YOUR_YOUTUBE_API_KEY", connectionCallbacks, connectionCallbacks);
            tv.a.e();
            if (cautionText != null) {
                cautionText.setVisibility(View.VISIBLE);
                // A fixed caution message is shown only in YouTube mode; camera mode clears the
                // text instead.
                cautionText.setText("\u6df7\u96d1\u72b6\u6cc1\u306b\u3088\u308a\u3054\u89a7\u3044\u305f\u3060\u3051\u306a\u3044\u5834\u5408\u304c\u3042\u308a\u307e\u3059\u3002\n\u97f3\u58f0\u304c\u51fa\u308b\u5834\u5408\u304c\u3042\u308a\u307e\u3059\u306e\u3067\u3054\u6ce8\u610f\u304f\u3060\u3055\u3044\u3002");
                cautionText.setTextSize(14);
            }
            if (cameraImage != null) {
                cameraImage.setVisibility(View.GONE);
            }
            
            if (youTubePlayerView != null) {
                youTubePlayerView.setVisibility(View.VISIBLE);
                // Passing this makes the player call onInitializationSuccess on this activity once
                // it is ready.
                youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
            }
            yesButton.setEnabled(true);
            buttonsLayout.setBackgroundColor(Color.WHITE);
            bookmarkButton.setEnabled(true);
        }
        
        setContentView(rootView);
        
        // Saves the location name as the chosen camera preference, commits it, then posts code 7
        // to activityHandler.
        yesButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    PrefValues pv = WeatherConfig.ConfigHolder.getInstance(context).values;
                    
                    String name = location.name;
                    pv.setMyCam(name);
                    pv.commit();

                    MessageHelper.obtain(activityHandler, 7);
                }
            });
        
        // Posts code 9 with a fixed message before the bookmark entry is written.
        bookmarkButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    MessageHelper.obtainWithObject(activityHandler, 9, "\u304a\u6c17\u306b\u5165\u308a\u306b\u767b\u9332\u3057\u307e\u3057\u305f");
                    StorageUtil.addBookEntry(location.name);
                }
            });
        
        // Flips the stored landscape preference; for example, false becomes true. It then posts
        // code 14 with a new City whose fields are copied one by one from the current location.
        // Nothing is posted when location is null.
        screenChangeButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    PrefValues pv;
                    boolean landscape = false;
                    pv = WeatherConfig.ConfigHolder.getInstance(context).values;
                    landscape = (pv.isCameraLandscape() == false);
                    pv = WeatherConfig.ConfigHolder.getInstance(context).values;
                    pv.setCameraLandscape(landscape);
                    
                    City loc = location;
                    if (loc != null) {
                        City newLoc = new City(
                            loc.code,
                            loc.name,
                            loc.kana,
                            loc.pointCode,
                            loc.region,
                            loc.cameraId,
                            loc.altitude,
                            loc.address,
                            loc.longitude,
                            loc.latitude,
                            loc.note);
                        MessageHelper.obtainWithObject(activityHandler, 14, newLoc);
                    }
                }
            });
        
        if (tweetButton != null) {
            tweetButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                    }
                });
        }
        // In both modes every remaining button is enabled and the bar turned white after wiring;
        // in camera mode run() may later override this.
        if (yesButton != null) {
            yesButton.setEnabled(true);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setBackgroundColor(Color.WHITE);
        }
        if (bookmarkButton != null) {
            bookmarkButton.setEnabled(true);
        }
        if (screenChangeButton != null) {
            screenChangeButton.setEnabled(true);
        }
        if (tweetButton != null) {
            tweetButton.setEnabled(true);
        }
        
        // Looked up through the activity after setContentView, so it is found in the newly
        // inflated layout.
        LinearLayout adStrip = (LinearLayout)findViewById(R.id.adStirView);
        boolean showAd = WeatherConfig.ConfigHolder.getInstance(context).values.shouldShowAd();
        if (showAd) {
            AdBannerHelper.showAd(context, adStrip);
        }
        // The ad rotation value is incremented on every setupViews call, and so on every resume.
        WeatherConfig wc = WeatherConfig.ConfigHolder.getInstance(getApplication());
        if (wc != null) {
            WeatherConfig.ConfigHolder.getInstance(getApplication()).values.incrementAdRotation();
        }
        // ビュー再描画
        rootView.invalidate();
    }

    /**
     * Called by the poller. A connector that has not given up leaves the buttons enabled; one
     * that has given up switches the screen to the out of service message with a red bar.
     */
    @Override
    public void run() {
        // When there is no connector, the buttons keep the state that setupViews gave them.
        CameraConnector connector = liveStatusChecker;
        if (connector != null) {
            if (connector.hasGivenUp() == false) {
                yesButton.setEnabled(true);
                buttonsLayout.setBackgroundColor(Color.WHITE);
                bookmarkButton.setEnabled(true);
            } else {
                // A fixed out-of-service message replaces the yes button's label; that button
                // stays enabled, while the bookmark button is disabled and its label cleared.
                yesButton.setText("\u3053\u306e\u30e9\u30a4\u30d6\u30ab\u30e1\u30e9\u306f\u73fe\u5728\u52d5\u4f5c\u3057\u3066\u3044\u307e\u305b\u3093");
                bookmarkButton.setEnabled(false);
                bookmarkButton.setText("");
                buttonsLayout.setBackgroundColor(Color.RED);
            }
        }
        ImageView iv = cameraImage;
        if (iv != null) {
            iv.invalidate();
            ImageView ivc = cameraImage;
            // At most one capture thread runs at a time, because the flag is only read here and
            // the thread sets it when it starts.
            if (capturing == false) {
                ThumbnailCaptureThread captureThread = new ThumbnailCaptureThread(ivc);
                captureThread.start();
            }
        }
    }

    @Override
    public YouTubePlayer.Provider getPlayerProvider() {
        // The player view is looked up from the current content view on each call, not taken from
        // the static field, which may already be null.
        return (YouTubePlayerView)findViewById(R.id.youtube_view);
    }

}
