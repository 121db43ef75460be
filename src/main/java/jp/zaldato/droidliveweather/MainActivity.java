/*
 * Starts the app. It gets the location and external-storage permissions, asking for the missing
 * ones on API 23 and later. Once both are granted it loads the area tables and waits for the
 * location loader thread. It then sends NavigationHandler a start code chosen from the saved
 * configuration and finishes. If either permission is missing, startAfterPermissions just finishes
 * the activity.
 */
package jp.zaldato.droidliveweather;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;

/**
 * 起動Activity
 *
 */
public class MainActivity extends Activity {
	//位置情報確認パーミッション問い合わせ変数
	public boolean  locationGranted = false;
	public boolean  storageGranted = false;
	public Context context;
	/**
	 * Static NavigationHandler that receives the start code; it is created in onCreate before any
	 * path can call startAfterPermissions.
	 */
	public static Handler commandHandler;

	/**
	 * 2つのパーミッションが許可されていれば
	 * アプリを起動する
	 */
	public final void startAfterPermissions(){
		// Both flags must be true; they are set either from the initial check or from the
		// permission result.
		if ( locationGranted && storageGranted ){
			StorageUtil.setBasePath(context);//アプリの初期化
			WeatherLoader wl = null;
			wl = new WeatherLoader();
			//エリアテーブルの読み込み
			wl.loadAreaTables(context);
			// The loop polls every 100 ms until the loader thread has ended, so the calling thread
			// is blocked until the city tables are ready.
			Thread thStaticTableLoader = wl.startLocationLoad(null, true);
	        do {
	            try {
	                Thread.sleep(100);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }while( thStaticTableLoader.isAlive() );

	        DebugLog.logDebug(
			        ""+
					CityRegistry.cities.size() );
	        // A negative point id selects code 8, an empty camera name selects 5, and anything
	        // else selects 7.
	        if (WeatherConfig.ConfigHolder.getInstance(context)
					.values.getPointId() < 0) {
	            // システム初期起動
				MessageHelper.obtain(commandHandler,
						8);
			} else if (WeatherConfig.ConfigHolder.getInstance(context)
					.values.getCameraName().length() == 0) {
	            // 最後の地点なし
				MessageHelper.obtain(commandHandler,
						5);
			} else {
	            // 通常起動
				MessageHelper.obtain(commandHandler,
						7);
			}

			// This activity only dispatches; it finishes right after handing the start code to the
			// handler.
			finish();
		}else{
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//ウィンドウタイトル非表示
		setTitle("起動中");
		// requestFeature must come before setContentView, which is why the content is set at the
		// end of onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		context = this;
		DebugLog.initDebugFlag(MainActivity.this);
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

		commandHandler =
				new NavigationHandler(context);

		/*
		 * パーミッション確認
		 */
		//後方互換性を提供するバージョン判断
		if (Build.VERSION.SDK_INT >= 23) {
		    //パーミッションを確認
		    int permissionWES = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		    int permissionRES = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		    ArrayList<String> permissionList = new ArrayList<String>();
		    if (permissionWES == PackageManager.PERMISSION_GRANTED) {
				// パーミッションがすでにある場合は処理をしない
				locationGranted = true;
				Log.d("debug","permissionLocation:GRANTED");
			} else {
				permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		    }
		    if (permissionRES == PackageManager.PERMISSION_GRANTED) {
		    	// パーミッションがすでにある場合は処理をしない
				storageGranted = true;
				Log.d("debug","permissionReadExternalStorage:GRANTED");
		    } else {
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		    }

		    // Only the missing permissions are requested, under code 101; the result arrives in
		    // onRequestPermissionsResult.
		    if(!permissionList.isEmpty()) {
		        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 101);
		    }else {
		    	// 既にパーミッションの許可があるので
		    	startAfterPermissions();
		    }
		} else {
            StorageUtil.setBasePath(this.context);
            locationGranted = true;
            storageGranted = true;
            startAfterPermissions();
		}

		setContentView(R.layout.activity_main);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // A flag is set only when granted. A denial leaves it false, so startAfterPermissions just
        // finishes; so does an interrupted request, whose arrays are empty.
        if ( requestCode == 101 ){
            // Each of the two known permissions sets its flag when granted, and shows a toast when
            // denied.
            for( int i = 0 ; i < permissions.length ; i ++ ){
                String guide = "";
                if ( permissions[i].equals(
                		Manifest.permission.ACCESS_FINE_LOCATION) ) {
                    if( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
        		        locationGranted = true;
        		    } else {
        		        // toast
					    guide = "位置情報の許可がないので計測できません";
					    Toast.makeText(this, guide, Toast.LENGTH_SHORT).show();
				    }
                }
                if ( permissions[i].equals(
                		Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
        		    if ( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
        		        storageGranted = true;
        		    } else {
        		        // toast
					    guide = "外部書込の許可がないので書き込みできません";
					    Toast.makeText(this, guide, Toast.LENGTH_SHORT).show();
        		    }
                }
            }
            //パーミッション設定後、アプリを起動する
            startAfterPermissions();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
