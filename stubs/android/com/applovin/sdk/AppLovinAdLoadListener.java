// Stand-in for the AppLovin SDK's load listener, for runs on this machine: plain.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
