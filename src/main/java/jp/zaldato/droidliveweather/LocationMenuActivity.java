/*
 * Hosts the location picker. It routes user actions to LocationMenuHandler as numbered messages
 * and keeps the search inputs the handler reads: latitude and longitude, requestType and
 * searchQuery. Menu entries 100 to 103 choose the source: a GPS fix, the list, a typed town name
 * or favourites. The GPS fix is awaited on a background thread that polls a LocationFinder. The
 * back key is turned into handler messages based on mode and requestType. While no point is stored
 * in the configuration, back never leaves the screen.
 */
package jp.zaldato.droidliveweather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.weather.support.DebugLog;
import app.weather.support.LocationFinder;
import app.weather.support.MessageHelper;

/**
 * 地点選択メニューActivity
 */
public class LocationMenuActivity extends Activity {

    public Context context = null;		// Activityコンテキスト
    public Handler mainHandler = null;
    public Handler commandHandler = null;
    public LinearLayout rootLayout = null;
    public TextView statusText = null;

    // 状態変数
    public int mode = 0;
    public int previousMode = 0;
    public int lastMode = 0;
    public LocationFinder locationFinder;

    // 検索用変数
    public float latitude = 0.0f;
    public float longitude = 0.0f;
    /**
     * 0 means list, 1 a GPS position, 2 a town-name search and 3 favourites, as set by the menu
     * handlers.
     */
    public int requestType = 0;
    /**
     * Filled from the search dialog just before message 2 is sent.
     */
    public String searchQuery = "";
    public List<String> candidateNames = null;

    /* (非 Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent dispatcher){

        // A negative stored point id means no location has been chosen yet. In that state every
        // back event is consumed, so the activity cannot be left with back.
        if (   dispatcher.getKeyCode() == KeyEvent.KEYCODE_BACK
                && WeatherConfig.ConfigHolder
                .getInstance(context).values.getPointId()
                < 0 ){
            // The key-down half is swallowed and only the key-up half acts, so one press causes
            // one message.
            if ( dispatcher.getAction() != KeyEvent.ACTION_UP ){
                return true;
            }
            switch( mode ){
            case 1:
            case 3:
                requestType = 0;
                MessageHelper.obtain(
                        commandHandler,0);
                return true;
            // In mode 2 a first back press with an active search returns to message 0, and a press
            // with none sends message 1.
            case 2:
                if ( requestType != 0 ){
                    requestType = 0;
                    MessageHelper.obtain(
                            commandHandler,0);
                }else{
                    MessageHelper.obtain(
                            commandHandler,1);
                }
                return true;
            default:
                // Any other mode still consumes back, which keeps the user on this screen until a
                // point exists.
                return true;
            }
        }else if ( dispatcher.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                dispatcher.getAction() == KeyEvent.ACTION_UP ){

            // With a point stored, only modes 1 to 3 are taken over. Other modes, and every
            // key-down, fall through to the normal back handling.
            switch( mode ){
            case 1:
            case 3:
                requestType = 0;
                MessageHelper.obtain(
                        commandHandler,0);

                return true;
            case 2:
                if ( requestType != 0 ){
                    requestType = 0;
                    MessageHelper.obtain(
                            commandHandler,0);
                }else{
                    MessageHelper.obtain(
                            commandHandler,1);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(dispatcher);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // メンバフィールド初期化
        context = this;

        DebugLog.initDebugFlag(LocationMenuActivity.this);
        StorageUtil.setBasePath(context);

        mainHandler = new NavigationHandler(context);
        commandHandler = new LocationMenuHandler(this);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        // An empty layout is the initial content; the handler is expected to fill it after message
        // 0 below.
        rootLayout = new LinearLayout( this );
        setContentView( rootLayout );

        // Search state starts cleared on every creation, so an earlier search does not carry over.
        latitude = 0.0f;
        longitude = 0.0f;
        requestType = 0;
        searchQuery = "";

        MessageHelper.obtain(
                commandHandler,0);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( locationFinder != null ){
            // Stops a GPS request that may still be running so the finder does not outlive the
            // activity.
            locationFinder.stopLocating();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 101 is the list: requestType 0 and message 0, the same as backing out of a search.
        if ( item.getItemId() == 101 ){
            requestType = 0;MessageHelper.obtain(
                    commandHandler,0);
        }else if ( item.getItemId() == 100 ){
            // A new finder is made on each request; the old one is stopped first.
            if ( locationFinder != null ) locationFinder.stopLocating();
            locationFinder = new LocationFinder( context,  mainHandler );
            Thread procedureThread = new Thread( new Runnable(){
                public void run() {
                    boolean rc = false;
                    // Checks every 5 ms for at most 1000 rounds, so the wait is about five seconds
                    // or longer before giving up.
                    for( int retry = 0 ; retry < 1000 ; retry ++ ){
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if ( locationFinder.located ){
                            // Copies the fix into the fields the handler reads, then sends message
                            // 2 as a position search.
                            latitude = locationFinder.latitude;
                            longitude = locationFinder.longitude;
                            requestType = 1;
                            MessageHelper.obtain(
                                    commandHandler,2);
                            rc = true;
                            break;
                        }
                    }
                    // Without a fix the finder is stopped and the user gets message 9 with a
                    // notice.
                    if ( !rc ){
                        locationFinder.stopLocating();
                        MessageHelper.obtainWithObject( mainHandler,
                                9,
                                "取得できませんでした" );
                    }
                }
            } );
            procedureThread.start();
        }else if ( item.getItemId() == 102 ){
            LayoutInflater factory = LayoutInflater.from( LocationMenuActivity.this.context );
            View searchViewBase = factory.inflate( R.layout.inputdialog, null );
            final EditText input = (EditText)searchViewBase.findViewById( R.id.dialog_edittext );
            new AlertDialog.Builder( LocationMenuActivity.this.context )
            .setIcon( android.R.drawable.ic_dialog_alert )
            .setTitle( "検索したい市町村名を入力" )
            .setView( searchViewBase )
            .setPositiveButton( "決定",
                    new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    // Sets the type and the query before sending message 2, so the handler sees a
                    // town-name search with the entered text.
                    requestType = 2;
                    searchQuery = input.getText().toString();
                    MessageHelper.obtain(commandHandler,
                            2);
                }
            } )
            .setNegativeButton( "キャンセル",
                    new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                }
            } )
            .create().show();
        }else if ( item.getItemId() == 103 ){
            // Item 103 is favourites, sent as requestType 3 with message 3.
            requestType = 3;MessageHelper.obtain( commandHandler,3 );
        }
        // Returning false leaves the item to any further default handling.
        return false;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first rebuilds the same four items each time the menu opens; their ids match
        // the checks in onOptionsItemSelected.
        menu.clear();
        menu.add( 0, 101, 0, "リストから選択" );
        menu.add( 0, 100, 0, "現在位置から取得" );
        menu.add( 0, 102, 0, "市町村名入力" );
        menu.add( 0, 103, 0, "お気に入り" );
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Code 101 is the same request code MainActivity uses. Here denied permissions only
        // produce a toast and no state changes.
        if ( requestCode == 101 &&
                grantResults.length > 0  ){
            for( int i = 0 ; i < permissions.length ; i ++ ){
                String guide;
                if ( permissions[i].equals(
                        Manifest.permission.ACCESS_FINE_LOCATION) ) {
                    if( grantResults[i] == PackageManager.PERMISSION_GRANTED ) continue;
                    guide = "位置情報の許可がないので計測できません";
                } else {
                    // Permissions other than the two known ones, and granted ones, are skipped.
                    if ( !permissions[i].equals(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE )
                            || grantResults[i] == PackageManager.PERMISSION_GRANTED ) continue;
                    guide = "外部書込の許可がないので書き込みできません";
                }

                Toast.makeText(this, guide, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
