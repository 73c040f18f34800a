/*
 * Shows a coming-soon screen with a Lottie animation that rotates through three files on each
 * visit, a button that opens an Instagram page and, for non-premium users, a native ad requested
 * 3.5 seconds after the view is built. The delayed loadAd checks that the fragment and activity
 * are still usable, then builds an AdLoader whose callback passes the ad to populateNativeAd. That
 * method fills a freshly inflated ad_unified view through bindNativeAdView and puts it in place of
 * the animation. The fragment holds at most one NativeAd at a time, destroying the old one when it
 * is replaced and the held one in onDestroy.
 */
package com.belrofen.pdfexporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import premium.PremiumChecker;

import com.google.android.gms.ads.nativead.NativeAdOptions;

public class ComingSoonFragment extends Fragment {
    /**
     * Overwritten by every newInstance call. canShowAd checks the current object, not this field.
     */
    private static ComingSoonFragment instance;
    /**
     * The ad now on screen, or null before the first ad arrives; populateNativeAd replaces it and
     * onDestroy releases it.
     */
    private NativeAd nativeAd;
    /**
     * Set in onCreateView; populateNativeAd finds the ad placeholder through it, which works
     * because the ad request is only posted from onCreateView.
     */
    private View rootView;
    private LottieAnimationView comingSoonAnimation;
    private AppCompatButton instagramButton;

    /**
     * If the activity is destroyed, finishing or being recreated, the incoming ad goes through destroy()
     * and is not shown.
     */
    private void populateNativeAd(Activity context, NativeAd nativeAd) {
        // Stays false below API 17, where Activity.isDestroyed does not exist, so older devices
        // rely on only the finishing and configuration-change checks.
        boolean isDestroyed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = context.isDestroyed();
        }

        if (isDestroyed || context.isFinishing() || context.isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }
        // Any previously held ad goes through destroy() before it is replaced, so the fragment keeps one
        // ad at a time.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        // The ad is kept even if the view part below is skipped, so onDestroy can still release
        // it.
        this.nativeAd = nativeAd;
        FrameLayout frameLayout = rootView.findViewById(R.id.fl_adplaceholder);
        // The ad arrives asynchronously, so the fragment may have been detached since loadAd ran;
        // inflating and adding views is skipped then.
        if (isAdded() && getActivity() != null) {
            try {
                LayoutInflater inflater = getLayoutInflater();
                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.ad_unified, null);
                bindNativeAdView(nativeAd, adView);
                frameLayout.removeAllViews();
                // GONE rather than INVISIBLE, so the animation gives its space to the ad
                // container.
                comingSoonAnimation.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);
                frameLayout.addView(adView);
            } catch (Exception e) {

            }
        }

    }

    private void openInstagram(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example.app")));
    }

    /**
     * Runs on the main thread 3500 ms after onCreateView, by which time the user may have left the
     * screen; hence both the fragment check and the activity check before any request.
     */
    private void loadAd() {
        if (!canShowAd()) {
            return;
        }
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing() || activity.isChangingConfigurations()) {
            return;
        }

        try {
            // The ad unit id comes from a string resource.
            AdLoader.Builder builder = new AdLoader.Builder(activity, getString(R.string.app_native_w2pdf_ad));
            // The callback keeps this activity, and populateNativeAd checks it again when the ad
            // lands.
            builder.forNativeAd(ad -> populateNativeAd(activity, ad));


            // Video ads start with sound off.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();


            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setMediaAspectRatio(1)
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);
            // A failed load does nothing, so the animation simply stays on screen.
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
        }
    }

    /**
     * Each call creates a new fragment; the same object is also stored in the static field.
     */
    public static ComingSoonFragment newInstance() {
        instance = new ComingSoonFragment();
        return instance;
    }

    /**
     * Registers each asset view with the NativeAdView, fills it from the ad, then attaches the ad.
     * The headline and media are always set. Each optional asset that is null hides its view:
     * INVISIBLE keeps its space, while the icon uses GONE to collapse. The casts require the
     * ad_unified ids to be of the matching widget types.
     */
    @SuppressLint("NewApi")
    private void bindNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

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



        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView())
                    .setImageDrawable(nativeAd.getIcon().getDrawable());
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

        // Called after every asset view is registered and filled, so the ad is attached to a
        // complete view.
        adView.setNativeAd(nativeAd);

        VideoController vc = nativeAd.getMediaContent().getVideoController();

        if (vc.hasVideoContent()) {


            // The end-of-video callback only calls super, so nothing extra happens when a video
            // finishes.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.feature_coming_soon, container, false);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.upComingFeature);
        }
        comingSoonAnimation = rootView.findViewById(R.id.feature_comingSoon_cat);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to 1 when the key is absent, and any value other than 1 or 2 picks animation_3.
        int upComingAnimation = prefs.getInt("upComingAnimation", 1);
        if (upComingAnimation == 1) {
            comingSoonAnimation.setAnimation("animation_1.json");
        } else if (upComingAnimation == 2) {
            comingSoonAnimation.setAnimation("animation_2.json");
        } else {
            comingSoonAnimation.setAnimation("animation_3.json");
        }


        // Advances the rotation: 1 to 2, 2 to 3, 3 to 1. A first visit shows animation_1 and
        // stores 2, the next shows animation_2 and stores 3, and the third shows animation_3 and
        // stores 1.
        int upComingAnimationUpdated = upComingAnimation == 3 ? 1 : (upComingAnimation + 1);
        prefs.edit().putInt("upComingAnimation", upComingAnimationUpdated).apply();

        instagramButton = rootView.findViewById(R.id.openE2PDFInstagramPage);
        instagramButton.setOnClickListener(view -> openInstagram(view));

        if (!PremiumChecker.isPremium(getActivity())) {

            // The posted task is not cancelled when the view goes away, which is why loadAd checks
            // the fragment's state first.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> loadAd(), 3500);
        }

        return rootView;
    }


    /**
     * All checks run on this fragment, which the system may have rebuilt without newInstance.
     */
    public boolean canShowAd() {
        // getView() is non-null only between onCreateView returning and onDestroyView, so ads are
        // placed only while the layout exists.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    @Override
    public void onDestroy() {
        // The held ad is released with the fragment.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }
}
