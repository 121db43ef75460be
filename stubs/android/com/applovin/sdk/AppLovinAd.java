// Stand-in for the AppLovin SDK's ad type, for runs on this machine: plain.
package com.applovin.sdk;

public interface AppLovinAd {
}
