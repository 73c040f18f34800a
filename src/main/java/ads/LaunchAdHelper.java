/*
 * Keeps one interstitial in a static slot. loadAd fills the slot later, isAdReady says whether it
 * is filled, and showAd takes the ad out and shows it. Callers check isAdReady before calling
 * showAd, because showAd uses whatever the slot holds.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.belrofen.pdfexporter.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The launch interstitial: loaded once by the splash screen for non-premium users and kept across
 * activities until a screen shows it. A click is counted in "InterstitialAdPref", which
 * MainApplication reads before it shows an app-open ad.
 */
public class LaunchAdHelper {

    /**
     * The one loaded ad. It is null until a load succeeds, after a load fails, and from the moment
     * showAd takes it.
     */
    private static InterstitialAd launchAd;

    public static void loadAd(Activity activity) {
        // Loading is asynchronous: this returns at once and the slot changes later in one of the
        // two callbacks, so isAdReady can stay false for a while after this call.
        InterstitialAd.load(activity, activity.getString(R.string.app_Interstitial), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        launchAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load clears any earlier ad, so an older ad is not kept once a
                        // later load fails.
                        launchAd = null;
                    }
                });
    }

    public static boolean isAdReady(Activity activity) {
        return launchAd != null;
    }

    /** Shows the loaded ad; with finishOnClose the activity closes once the ad is dismissed. */
    public static void showAd(Activity activity, boolean finishOnClose) {
        // The slot is emptied before the ad is shown, so the same interstitial is never shown
        // twice and isAdReady turns false at once; the next show needs a new loadAd.
        InterstitialAd ad = launchAd;
        launchAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                SharedPreferences prefs = activity.getSharedPreferences("InterstitialAdPref", Context.MODE_PRIVATE);
                // The flag and a running count are written in one edit, and the count is the
                // stored value plus one, so a first click takes it from 0 to 1.
                prefs.edit().putBoolean("InterstitialAdClicked", true)
                        .putInt("InterstitialAdClickedCounter", prefs.getInt("InterstitialAdClickedCounter", 0) + 1)
                        .apply();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Without finishOnClose the activity stays open behind the dismissed ad.
                if (finishOnClose) {
                    activity.finish();
                }
            }
        });
        ad.show(activity);
    }
}
