/*
 * Shows the landing screen that leads either to a step-by-step guide or out to an external
 * messaging app. onClick routes taps from four views. The first tap toward the external app opens
 * a guide dialog and stores a flag, so later taps launch the app directly. For users who are not
 * premium, onCreate counts visits in shared preferences and starts a native ad load on even
 * counts. The loaded ad is shown in a container, kept in a field, and released when it is replaced
 * or when the activity is destroyed.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrofen.pdfexporter.R;

import premium.PremiumChecker;

import utils.WhatsAppLauncher;

import java.util.Objects;

public class W2PDF_landingScreen extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences prefs;
    /**
     * One editor is created in onCreate and reused. Each write through it is followed by apply(),
     * so changes are saved without blocking the UI thread.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Mirrors the saved "openedGuide" flag. onCreate reads it, and onClick sets the flag and this
     * field together.
     */
    private boolean guideOpened = false;
    /**
     * The ad currently attached to the container, or null. It is released in onDestroy or when a
     * newer ad replaces it.
     */
    private com.google.android.gms.ads.nativead.NativeAd nativeAd;

    /**
     * Requests one native ad. On success the ad view is inflated, filled by populateAdView and put
     * in the container in place of the loading view. On failure the loading view is hidden and the
     * default view comes back, so the user always sees one of the three views.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_ad_unit_id));

        builder.forNativeAd(nativeAd -> {
            // The ad can arrive after the activity has begun finishing or is being recreated. Such
            // an ad is passed to destroy() and never attached to the views.
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            // Only one ad is held at a time. Any earlier one gets destroy() before the field points at
            // the new ad.
            if (this.nativeAd != null) this.nativeAd.destroy();
            this.nativeAd = nativeAd;

            FrameLayout frameLayout = findViewById(R.id.native_ad_container);
            com.google.android.gms.ads.nativead.NativeAdView adView = (com.google.android.gms.ads.nativead.NativeAdView) getLayoutInflater()
                    .inflate(R.layout.native_ad_view, null);

            populateAdView(nativeAd, adView);

            // Clearing first means the container holds only the newest ad's view, even if an
            // earlier ad was already shown.
            frameLayout.removeAllViews();
            frameLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.ad_loading_view).setVisibility(View.INVISIBLE);
            frameLayout.addView(adView);
        });

        // Video creatives begin with the sound off.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(1).setVideoOptions(videoOptions).build());

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String error = String.format("domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                // The failure path undoes what onCreate did before loading: the loading view is
                // removed and the default view is shown again.
                findViewById(R.id.ad_loading_view).setVisibility(View.GONE);
                findViewById(R.id.default_view).setVisibility(View.VISIBLE);
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Registers every asset view with the ad view and then fills each one from the ad. The
     * headline and media are set with no null check. Each optional asset that is null is hidden
     * instead of showing empty content.
     */
    private void populateAdView(com.google.android.gms.ads.nativead.NativeAd nativeAd,
                                com.google.android.gms.ads.nativead.NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Unlike the other optional assets, a missing icon uses GONE, so it gives up its layout
        // space. The others stay INVISIBLE and keep theirs.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called only after all asset views are registered and filled, so the ad is bound to a
        // complete view.
        adView.setNativeAd(nativeAd);

        VideoController vc = nativeAd.getMediaContent().getVideoController();
        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Inflates a dialog with a Lottie animation, a title, a message and one button, then sizes the
     * dialog and shows it. Any exception is printed and no dialog appears. The activity is checked
     * both before the dialog is built and before it is shown, so a screen that closed in between
     * gets no dialog.
     */
    public void showGuideDialog(Activity activity, String heading, String message, String lottieFile) {
        try {
            if (activity.isFinishing() || activity.isDestroyed()) return;

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.dialog_guide, null);

            LottieAnimationView lottie = dialogView.findViewById(R.id.dialog_animation);
            lottie.setAnimation(lottieFile);
            lottie.playAnimation();
            // 0.5 plays the animation at half speed.
            lottie.setSpeed(0.5f);

            ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(heading);
            ((TextView) dialogView.findViewById(R.id.dialog_message)).setText(message);

            AlertDialog dialog = new MaterialAlertDialogBuilder(activity, R.style.GuideDialogTheme)
                    .setView(dialogView)
                    .create();

            Button btn = dialogView.findViewById(R.id.dialog_button);
            // The button label is a fixed literal, not a string resource. A tap closes the dialog
            // and then opens the guide screen.
            btn.setText("Show Steps");
            btn.setOnClickListener(v -> {
                dialog.dismiss();
                startActivity(new Intent(this, AppStepByStepGuide.class));
            });

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.dialog_background));

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                // The dialog is 87% of the screen width. For example, 1080 px × 0.87 = 939.6,
                // which is cut to 939 px by the int cast.
                lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.87);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive while the activity is closing are ignored.
        if (isFinishing() || isDestroyed()) return;
        if (view.getId() == R.id.guide_layout || view.getId() == R.id.guide_button) {
            startActivity(new Intent(this, AppStepByStepGuide.class));
        } else if (view.getId() == R.id.open_whatsapp_layout || view.getId() == R.id.open_whatsapp_button) {
            // The first tap shows the guide dialog, later taps open WhatsApp directly
            if (guideOpened) {
                WhatsAppLauncher.openApp("com.whatsapp", this);
                return;
            }
            if (isFinishing() || isDestroyed()) return;
            // The flag is saved before the dialog is shown. The next tap, even after a restart,
            // then takes the branch above.
            prefsEditor.putBoolean("openedGuide", true).apply();
            guideOpened = true;
            showGuideDialog(this,
                    getString(R.string.guide_dialog_title),
                    getString(R.string.guide_dialog_message),
                    "not_found.json");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w2pdf_landing_screen);

        // The four views share this activity as their listener, and onClick tells them apart by
        // id.
        findViewById(R.id.guide_layout).setOnClickListener(this);
        findViewById(R.id.guide_button).setOnClickListener(this);
        findViewById(R.id.open_whatsapp_layout).setOnClickListener(this);
        findViewById(R.id.open_whatsapp_button).setOnClickListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Defaults to false, so on a first install the first tap on the open button shows the
        // guide dialog.
        guideOpened = prefs.getBoolean("openedGuide", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Any failure while setting up the toolbar is swallowed, so the screen still opens without
        // the title or the up arrow.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_title_color));
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.landing_screen_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {

        }

        // Non-subscribers get a native ad on every second visit
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            // The stored count starts at 1 and goes up on every visit. Visit 1 reads 1 and stores
            // 2, with no ad. Visit 2 reads 2 and stores 3, and loads an ad. Visit 3 reads 3, with
            // no ad.
            int open = prefs.getInt("w2pdfLandingScreen", 1);
            prefsEditor.putInt("w2pdfLandingScreen", open + 1).apply();
            if (open % 2 == 0) {
                // The default view is swapped for the loading view before the request starts. The
                // success or failure callback later replaces the loading view.
                findViewById(R.id.default_view).setVisibility(View.GONE);
                findViewById(R.id.ad_loading_view).setVisibility(View.VISIBLE);
                // With a zero delay, the load is posted to the end of the main queue and runs
                // after onCreate returns.
                new Handler(Looper.getMainLooper()).postDelayed(this::loadNativeAd, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ad kept in the field. If a load is still pending, the success callback
        // destroys the late ad itself.
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true with no items added, so the menu holds nothing.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The result of the super call is ignored. The up arrow (android.R.id.home) closes the
        // screen, and both branches return false.
        super.onOptionsItemSelected(menuItem);
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return false;
    }
}
