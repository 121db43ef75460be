// Stand-in for the AppLovin SDK's ad sizes, for runs on this machine: plain.
package com.applovin.sdk;

public enum AppLovinAdSize {
    BANNER
}
