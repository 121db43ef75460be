/*
 * Builds the listener, requests network location updates every 5 seconds with no minimum distance,
 * and posts a what-2 message with a status text to the given handler. The first fix stores
 * latitude and longitude as floats, sets located and calls stopLocating. stopLocating removes the
 * listener, clears the manager and posts a what-3 message. Since the manager is then null, later
 * callbacks are ignored and only one fix is kept.
 */
package app.weather.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

@SuppressWarnings("deprecation")
public class LocationFinder implements LocationListener {

	public LocationManager locationManager;
	public Handler handler;
	
	public float latitude; 
	public float longitude; 
	public boolean located;

    @SuppressLint("MissingPermission")
	public LocationFinder(Context activity, Handler hd) {
        
    	latitude = 0.0f;
    	longitude = 0.0f;
    	located = false;
        // LocationManagerの取得
        locationManager = null;
        handler = null;
        handler = hd;
        locationManager =
            (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        /*
         * LocationListenerの自分自身を登録
         */
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,5000L,0.0f,this);
        MessageHelper.obtainWithObject(handler,2,"現在位置を測定中です");
    }

    public void stopLocating(){
		DebugLog.logDebug("GPS:destroy");
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		    
		}
		// stopLocating may run more than once; each call still posts message 3 to the handler.
		locationManager = null;
		MessageHelper.obtain(handler,3);
	}

	@Override
	public void onLocationChanged(Location location) {
		// 位置情報取得に成功した時
		
		DebugLog.logDebug("GPS:onLocationChanged");
		// A null manager means locating has already stopped, so a late callback leaves the stored
		// position as it is.
		if (locationManager != null) {
            DebugLog.logDebug("GPS:Latitude:" + Double.toString(location.getLatitude()));
		            DebugLog.logDebug("GPS:longitude:" + Double.toString(location.getLongitude()));
			latitude = (float)location.getLatitude();
			longitude = (float)location.getLongitude();
			located = true;
		    stopLocating();
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
	    //　GPSの機能がOFFの時
		DebugLog.logDebug("GPS:onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		DebugLog.logDebug("GPS:onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		DebugLog.logDebug("GPS:onStatusChanged");
	}

}
