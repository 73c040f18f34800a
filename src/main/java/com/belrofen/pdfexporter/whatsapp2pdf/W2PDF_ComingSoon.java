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
import com.belrofen.pdfexporter.ColorRes;
import com.belrofen.pdfexporter.IdRes;
import com.belrofen.pdfexporter.LayoutRes;
import com.belrofen.pdfexporter.StringRes;

import billing.SubscriptionUtils;

import java.util.Objects;

/**
 * Placeholder screen that shows one native ad to non-subscribers and a button opening an external
 * social page.
 */
public class W2PDF_ComingSoon extends AppCompatActivity {
    private AppCompatButton instagramButton;
    /**
     * The only ad currently held; replaced whenever a new one loads.
     */
    private NativeAd nativeAd;

    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(StringRes.native_ad_unit_id));
        builder.forNativeAd(
                ad -> {
                    // An ad arriving after the activity has started going away is passed to a()
                    // and discarded rather than attached to a dead view tree.
                    if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                        ad.a();
                        return;
                    }
                    // The previous ad goes through a() before its reference is overwritten, so
                    // only one ad is held at a time.
                    if (nativeAd != null) {
                        nativeAd.a();
                    }
                    nativeAd = ad;
                    FrameLayout frameLayout =
                            findViewById(IdRes.ad_container);
                    @SuppressLint("InflateParams") NativeAdView adView =
                            (NativeAdView) getLayoutInflater().inflate(LayoutRes.native_ad_layout, null);
                    populateAdView(ad, adView);
                    // Clearing first keeps the container at a single ad view when a reload
                    // delivers again.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });
        VideoOptions adOptions = new VideoOptions.Builder()
                .b(true)
                .build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder()
                .d(1)
                .setVideoOptions(adOptions)
                .build());
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String.format(
                        "domain: %s, code: %d, message: %s",
                        loadAdError.b(), loadAdError.getCode(), loadAdError.c());
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Every asset view must be registered before setNativeAd() at the end, because the ad binds to
     * the views already set on adView. Headline and media are filled unconditionally; every other
     * asset is checked for null first.
     */
    private void populateAdView(NativeAd ad, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(IdRes.ad_media));
        adView.setHeadlineView(adView.findViewById(IdRes.ad_headline));
        adView.setBodyView(adView.findViewById(IdRes.ad_body));
        adView.setCallToActionView(adView.findViewById(IdRes.ad_call_to_action));
        adView.setIconView(adView.findViewById(IdRes.ad_app_icon));
        adView.setPriceView(adView.findViewById(IdRes.ad_price));
        adView.setStarRatingView(adView.findViewById(IdRes.ad_stars));
        adView.setStoreView(adView.findViewById(IdRes.ad_store));
        adView.setAdvertiserView(adView.findViewById(IdRes.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(ad.e());
        adView.getMediaView().setMediaContent(ad.getMediaContent());

        // Missing text assets use INVISIBLE so the layout keeps its shape; only the icon uses GONE
        // and collapses its space.
        if (ad.c() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.c());
        }
        if (ad.d() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.d());
        }
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView())
                    .setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (ad.h() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.h());
        }
        if (ad.k() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.k());
        }
        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (ad.b() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.b());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(ad);
        VideoController vc = ad.getMediaContent().getVideoController();
        // Video callbacks are attached only when vc.a() is true.
        if (vc.a()) {
            vc.setVideoLifecycleCallbacks(
                    new VideoController.VideoLifecycleCallbacks() {
                        @Override
                        public void a() {
                            super.a();
                        }
                    });
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_w2pdf_coming_soon);

        Toolbar toolbar = findViewById(IdRes.toolbar);
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), ColorRes.toolbar_title));
            setSupportActionBar(toolbar);

            // Get the support action bar
            Objects.requireNonNull(getSupportActionBar()).w(StringRes.app_name);

            getSupportActionBar().r(true);
            getSupportActionBar().s(true);
        } catch (Exception ignored) {
        }
        // Subscribers never trigger a load, so the ad container keeps its layout-defined content.
        if (!SubscriptionUtils.isSubscribed(getApplicationContext())) {
            loadNativeAd();
        }


        instagramButton = findViewById(IdRes.instagram_button);
        instagramButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example.app"));
            startActivity(intent);
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up closes the screen; every item, handled or not, reports false.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
