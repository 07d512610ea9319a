/*
 * Stand-in for the ad network SDK's com.google.android.gms.ads.AdListener, which is not served here.
 * It holds only the callbacks AdMobInterstitial overrides; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
