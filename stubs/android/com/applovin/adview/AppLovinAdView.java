// Stand-in for the AppLovin SDK's banner view, for runs on this machine: plain, an empty view that never has an ad.
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends View {
    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
    }

    /** No ad is ever shown, so nothing is clicked. */
    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    /** No ad is ever loaded, so nothing is reported. */
    public void setAdLoadListener(AppLovinAdLoadListener listener) {
    }

    public void loadNextAd() {
    }

    public void destroy() {
    }
}
