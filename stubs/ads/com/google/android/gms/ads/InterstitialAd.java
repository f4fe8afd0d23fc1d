// Stand-in for the Google Mobile Ads SDK, which no registry here serves: loading makes the ad
// ready at once, and showing it displays nothing and uses it up until the next load.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded = false;

    /**
     * The context is dropped here; the real ad uses it to load and show.
     */
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
