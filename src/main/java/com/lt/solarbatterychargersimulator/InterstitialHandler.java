/*
 * Keeps one interstitial ad in a static field shared across the app; constructing a handler
 * replaces that ad and loads it, and requestNewInterstitial reloads whichever ad the last
 * constructor stored, so it needs a prior construction.
 */
package com.lt.solarbatterychargersimulator;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialHandler {

    public static InterstitialAd mInterstitialAd;

    public InterstitialHandler(Activity activity) {
        mInterstitialAd = new InterstitialAd(activity);
        requestNewInterstitial();
    }

    /**
     * Requests a new interstitial ad
     */
    public static void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
