// Stand-in for the AppLovin SDK's click listener, for runs on this machine: plain.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
