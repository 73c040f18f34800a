// Stand-in for Google Mobile Ads' AdListener (not served here): the events of a loading ad; the app overrides those it needs.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }
}
