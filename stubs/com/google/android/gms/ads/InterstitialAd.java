// Stand-in for the old (before SDK 20) Google Mobile Ads InterstitialAd (not served here): loads end in "no fill", so it never shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The answer reaches the listener set when it arrives (posted on the main looper). */
    public void loadAd(AdRequest adRequest) {
        // Unlike the real class, which throws when no ad unit id was set, this stub ignores both
        // the id and the request.
        LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    /** No request is ever filled here. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; as none is ever loaded, there is nothing to show. */
    public void show() {
    }
}
