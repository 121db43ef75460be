/*
 * Shows one AppLovin banner at a time in a layout the caller supplies, keeping the view and its
 * container in static fields so the next showAd or destroyAd can tear it down. showAd always
 * starts with destroyAd, sizes the banner to 90 dp on tablets or 50 dp elsewhere, requests an ad
 * and attaches listeners that only write debug logs.
 */
package jp.zaldato.droidliveweather;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;

import app.weather.support.DebugLog;

public class AdBannerHelper {
    public static AppLovinAdView adView = null;
    public static ViewGroup adContainer = null;

    public static void destroyAd(){
        if(adView != null) adView.destroy();
        // The destroyed banner leaves its container, so repeated shows leave no empty slots.
        if(adContainer != null) adContainer.removeView(adView);
        adContainer = null;
        adView = null;
    }

    public static void showAd(Context context, LinearLayout container){
        // destroyAd has just cleared adContainer, so the check below takes the new container
        // whenever one is passed.
        destroyAd();
        if(adContainer == null && container != null) {
            adContainer = container;
        }


        adView = new AppLovinAdView(AppLovinAdSize.BANNER, context);
        adContainer.addView(adView);
        // For example, a phone at density 2 gets a banner 100 px tall, and the width always fills
        // the parent.
        int pxHeight = AppLovinSdkUtils.dpToPx(context,  AppLovinSdkUtils.isTablet(context) ? 90 : 50);
        adView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,  pxHeight));

        adView.loadNextAd();

        // Taps on the surrounding layout are only logged here; taps on the ad itself arrive
        // through the click listener below.
        adContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logDebug("Apl:Click") ;
            }
        });


        adView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                DebugLog.logDebug("Apl:AdClick");
            }
        });

        adView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                DebugLog.logDebug("AdLoaded");


            }

            @Override
            public void failedToReceiveAd(int i) {

            }
        });

    }

}
