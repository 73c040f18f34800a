/*
 * Shows a placeholder screen with a toolbar whose up arrow closes it, a button that opens a social
 * profile URL, and, for non-premium users only, one native ad. onCreate sets up the toolbar, then
 * starts loadNativeAd, which fetches an ad asynchronously. When an ad arrives, populateAdView
 * fills the ad layout and places it in the ad container. The field nativeAd holds the ad on
 * screen, so it can be destroyed when a newer ad replaces it or when the activity is destroyed.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.belrofen.pdfexporter.R;

import premium.PremiumChecker;

import java.util.Objects;

public class W2PDF_ComingSoon extends AppCompatActivity {
    private AppCompatButton instagramButton;
    /**
     * Null until an ad has loaded, and stays null for premium users; it is released both in the
     * load callback and in onDestroy.
     */
    private NativeAd nativeAd;

    private void loadNativeAd() {
        // The ad unit id comes from a string resource; the lambda below runs once for each ad the
        // loader delivers.
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_ad_unit_id));
        builder.forNativeAd(
                ad -> {
                    // An ad arriving after the activity has started going away is passed to destroy()
                    // and discarded rather than attached to a dead view tree.
                    if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                        ad.destroy();
                        return;
                    }
                    // The previous ad goes through destroy() before its reference is overwritten, so
                    // only one ad is held at a time.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    nativeAd = ad;
                    FrameLayout frameLayout =
                            findViewById(R.id.ad_container);
                    // The layout is inflated with no parent because it is added to the container
                    // by hand once its fields are filled in.
                    @SuppressLint("InflateParams") NativeAdView adView =
                            (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad_layout, null);
                    populateAdView(ad, adView);
                    // Clearing the container first means it holds only the newest ad view,
                    // matching the single ad kept in nativeAd.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });
        VideoOptions adOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder()
                .setMediaAspectRatio(1)
                .setVideoOptions(adOptions)
                .build());
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String.format(
                        "domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
            }
        }).build();
        // loadAd returns at once; the result arrives later through the forNativeAd callback or the
        // listener above.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void populateAdView(NativeAd ad, NativeAdView adView) {
        // Each child view is registered under its asset role before setNativeAd is called at the
        // end, so every view is bound when the ad is attached.
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        adView.getMediaView().setMediaContent(ad.getMediaContent());

        // Optional assets follow one pattern: a null value hides the view, and a present value
        // fills it and shows it. INVISIBLE keeps the view's space in the layout, so the layout
        // does not shift.
        if (ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }
        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }
        // The icon alone uses GONE, so a missing icon gives up its space instead of leaving a
        // blank slot.
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView())
                    .setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }
        if (ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.getStore());
        }
        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // Called after every asset view has been filled, so the ad is attached to a complete view.
        adView.setNativeAd(ad);
        VideoController vc = ad.getMediaContent().getVideoController();
        // Video callbacks are attached only when vc.hasVideoContent() is true.
        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(
                    new VideoController.VideoLifecycleCallbacks() {
                        @Override
                        public void onVideoEnd() {
                            super.onVideoEnd();
                        }
                    });
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w2pdf_coming_soon);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Any exception while styling the toolbar or setting up the action bar is swallowed, so ad
        // loading and the button setup below still run.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_title));
            setSupportActionBar(toolbar);

            // Get the support action bar
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name);

            // This shows the up arrow, and a tap on it reaches onOptionsItemSelected as
            // android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ignored) {
        }
        // Premium users never trigger a request, so ad_container stays empty and nativeAd stays
        // null.
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            loadNativeAd();
        }


        instagramButton = findViewById(R.id.instagram_button);
        // ACTION_VIEW with an https URI lets whatever app or browser handles the link open it.
        instagramButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example.app"));
            startActivity(intent);
        });

    }
    @Override
    protected void onDestroy() {
        // Releases the ad still on screen; an ad that arrives after this point is handled by the
        // destroyed or finishing check in the load callback.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu, so the toolbar's
        // up arrow is the only item that reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity and returns to the previous screen; the method
        // returns false for this and every other item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
