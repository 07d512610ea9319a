/*
 * Stand-in for the ad network SDK's com.google.android.gms.ads.InterstitialAd, which is not served
 * here. There is no network and no ad screen: loadAd reports onAdLoaded, and show() reports
 * onAdOpened and then onAdClosed. Every callback is posted to the main looper, as the SDK delivers
 * them there; onAdClosed is posted only when onAdOpened has run.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, which throws IllegalStateException when no ad unit id has been set, this
     * stub never checks adUnitId and always reports a successful load.
     */
    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; an ad shows once, and show() before loading does nothing. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
                // Closed once it has opened, as a user would dismiss it: what the app posted while
                // the ad was opening is handled before the close.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onAdClosed();
                        }
                    }
                });
            }
        });
    }
}
