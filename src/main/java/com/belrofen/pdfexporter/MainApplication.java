/*
 * Starts the Sugar ORM and Mobile Ads when the process starts, and shows an app-open ad when the
 * app returns to the foreground. As activity lifecycle callbacks it tracks the started activity
 * and opens the "InterstitialAdPref" preferences. As a process lifecycle observer, its ON_START
 * handler uses those preferences to decide whether to show an ad. AppOpenAdManager keeps at most
 * one loaded ad: asking to show without one starts a load for next time, and each dismissal or
 * show failure loads a replacement. Premium users never load ads.
 */
package com.belrofen.pdfexporter;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.appopen.AppOpenAd;

import com.google.android.gms.ads.initialization.InitializationStatus;

import premium.PremiumChecker;

import com.orm.SugarContext;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private AppOpenAdManager adManager;
    /**
     * The activity used to show the ad and to read the ad unit id; it is not replaced while an ad
     * is showing.
     */
    private Activity currentActivity;
    /**
     * Read from resources each time a load starts.
     */
    private String appOpenAdUnitId = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        SugarContext.init(this);
        MobileAds.initialize(this, MainApplication::onAdsInitialized);
        // The process-wide ON_START reaches onMoveToForeground each time the app comes to the
        // foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Must exist before the first activity starts, since onActivityStarted reads its
        // isShowingAd.
        adManager = new AppOpenAdManager();

    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // While an ad is up, a newly started activity does not replace currentActivity.
        if (!adManager.isShowingAd) {
            currentActivity = activity;
        }
        // Opened once, from the first started activity.
        if (prefs == null || prefsEditor == null) {
            prefs = activity.getSharedPreferences("InterstitialAdPref", MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Returns until an activity start has opened the preferences.
        if (prefs == null || prefsEditor == null) return;
        boolean interstitialClicked = prefs.getBoolean("InterstitialAdClicked", false);
        int interstitialClickCount = prefs.getInt("InterstitialAdClickedCounter", 0);
        // The flag is cleared before the decision, so one marked click affects only one return to
        // the foreground.
        prefsEditor.putBoolean("InterstitialAdClicked", false).apply();
        // Shows the ad unless the flag was set and the counter is not a multiple of 4. Example:
        // flag set with count 8 shows, and count 5 skips; with the flag clear the ad shows
        // whatever the count.
        if ((interstitialClicked && interstitialClickCount % 4 == 0) || !interstitialClicked) {
            adManager.showAdIfAvailable(currentActivity);
        }
    }

    public interface OnAdFinishedListener {
        void onAdFinished();
    }

    class AppOpenAdManager {
        private AppOpenAd loadedAd = null;
        private boolean isLoading = false;
        private boolean isShowingAd = false;
        public AppOpenAdManager() {
        }

        private boolean isAdAvailable() {
            return loadedAd != null;
        }

        private void showAdIfAvailable(Activity activity) {
            // Empty listener: nothing here waits for the ad to finish.
            showAd(activity, new OnAdFinishedListener() {
                @Override
                public void onAdFinished() {
                }
            });
        }

        private void showAd(Activity activity, OnAdFinishedListener listener) {
            // A second request during a show is ignored.
            if (isShowingAd) {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                return;
            }

            // With no ad ready nothing shows now; a load starts so a later return to the
            // foreground can show one.
            if (!isAdAvailable()) {
                listener.onAdFinished();
                loadAd(activity);
                return;
            }

            // Dismissal and show failure both clear the ad and the showing flag and load a
            // replacement, so the next return to the foreground can show again.
            loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("AppOpenAdManager", "Ad dismissed fullscreen content.");
                    loadedAd = null;
                    isShowingAd = false;
                    listener.onAdFinished();
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("AppOpenAdManager", adError.getMessage());
                    loadedAd = null;
                    isShowingAd = false;
                    listener.onAdFinished();
                    loadAd(activity);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("AppOpenAdManager", "Ad showed fullscreen content.");
                }


            });
            // Set before show, so from this point onActivityStarted leaves currentActivity alone.
            isShowingAd = true;
            loadedAd.show(activity);
        }

        public void loadAd(Context context) {
            // Premium users never request ads, so isAdAvailable stays false and showAd shows
            // nothing.
            if (PremiumChecker.isPremium(context)) return;
            // Skips when a request is in flight or an ad is cached, so at most one of each exists.
            if (isLoading || isAdAvailable()) {
                return;
            }
            isLoading = true;
            // The id is read through currentActivity, so that field must be set whenever a load
            // starts.
            appOpenAdUnitId = currentActivity.getString(R.string.app_open);

            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, appOpenAdUnitId, request, 1,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d("AppOpenAdManager", loadAdError.getMessage());
                            // Only the loading flag is cleared on failure; the next showAd call
                            // tries loading again.
                            isLoading = false;
                        }

                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            Log.d("AppOpenAdManager", "Ad was loaded.");
                            // The ad stays cached until a showAd call uses it.
                            loadedAd = ad;
                            isLoading = false;
                        }
                    });
        }
    }
}
