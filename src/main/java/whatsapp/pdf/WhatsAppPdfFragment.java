package whatsapp.pdf;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.belrofen.pdfexporter.R;
import com.belrofen.pdfexporter.whatsapp2pdf.AppStepByStepGuide;

import premium.PremiumChecker;
import utils.WhatsAppLauncher;

/**
 * The WhatsApp-to-PDF landing screen. For users who are not premium, it loads one native ad into a
 * placeholder.
 */
public class WhatsAppPdfFragment extends Fragment implements View.OnClickListener {

    private static WhatsAppPdfFragment instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private View rootView;
    Boolean openedGuide = false;
    private NativeAd nativeAd;

    /**
     * The ad arrives after a delay, so the activity is checked again here. If it is destroyed,
     * finishing or being recreated, the incoming ad gets destroy() and is dropped. isDestroyed exists
     * only from API 17.
     */
    private void populateNativeAd(Activity activity, NativeAd ad) {
        boolean destroyed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destroyed = activity.isDestroyed();
        } else {
            destroyed = false;
        }
        if (destroyed || activity.isFinishing() || activity.isChangingConfigurations()) {
            ad.destroy();
            return;
        }
        // The previous ad gets destroy() before it is replaced, so only one ad is held at a time.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        // The ad is stored even when the view below is not built.
        this.nativeAd = ad;
        FrameLayout frameLayout = rootView.findViewById(R.id.fl_adplaceholder);
        if (isAdded() && getActivity() != null) {
            try {
                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                bindNativeAd(ad, adView);
                // Old views are cleared so only one ad shows. The placeholder becomes visible and
                // the loading animation is hidden.
                frameLayout.removeAllViews();
                frameLayout.setVisibility(View.VISIBLE);
                hideAnimation(rootView);
                frameLayout.addView(adView);
            } catch (Exception exception) {

            }
        }

    }

    /**
     * The flag is saved to preferences and set in memory, so later taps on the WhatsApp entries
     * skip the dialog.
     */
    private void onGuideConfirmed(Activity activity, DialogInterface dialog, int which) {
        prefsEditor.putBoolean("openedGuide", true).apply();
        this.openedGuide = true;
        startActivity(new Intent(activity, AppStepByStepGuide.class));
    }

    /**
     * INVISIBLE keeps the animation's space, so the layout does not shift.
     */
    private static void hideAnimation(View view) {
        view.findViewById(R.id.animationView).setVisibility(View.INVISIBLE);
    }

    /**
     * Runs 1500 ms after the view is created, so the activity may be gone by then. It bails if the
     * fragment is not ready or the activity is finishing or being recreated.
     */
    private void loadAd() {
        if (!isFragmentReady())
            return;
        Activity context = getActivity();
        if (context == null || context.isFinishing() || context.isChangingConfigurations())
            return;
        try {
            AdLoader.Builder builder = new AdLoader.Builder(context, getString(R.string.app_native_w2pdf_ad));

            // The callback keeps the activity from request time, and populateNativeAd checks its
            // state again.
            builder.forNativeAd(ad -> {
                populateNativeAd(context, ad);
            });

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder().setMediaAspectRatio(1)
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    String error = String.format(
                            "domain: %s, code: %d, message: %s",
                            loadAdError.getDomain(),
                            loadAdError.getCode(),
                            loadAdError.getMessage());
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates one shared fragment on first use.
     */
    public static WhatsAppPdfFragment getInstance() {
        if (instance == null) {
            instance = new WhatsAppPdfFragment();
        }
        return instance;
    }

    /**
     * The guide opens only from the callback given with the ok label.
     */
    private void showGuideDialog() {
        if (!isFragmentReady())
            return;
        Activity activity = getActivity();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(
                getResources().getString(R.string.conversationGuideLineDescription));
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getResources().getString(R.string.conversationGuideLine));
        alertDialog.setIcon(R.drawable.ic_info);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> onGuideConfirmed(activity, dialog, which));
        alertDialog.show();
    }

    /**
     * Headline and media are always filled. Each optional asset hides its view when null. The icon
     * uses GONE so it takes no space, while the others keep theirs with INVISIBLE.
     */
    private void bindNativeAd(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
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
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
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
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This comes only after every asset view has been registered and filled.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view.
        View rootView = inflater.inflate(R.layout.w2pdf_landing_screen, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.whatsAppChatBackupToPDf);
        }
        (rootView.findViewById(R.id.w2pdf_landingScreen_linearLayout_guide)).setOnClickListener(
                this);
        (rootView.findViewById(R.id.w2pdf_landingScreen_linearLayout_guide_button)).setOnClickListener(
                this);
        (rootView.findViewById(R.id.w2pdf_landingScreen_linearLayout_openWhatsApp)).setOnClickListener(
                this);
        (rootView.findViewById(
                R.id.w2pdf_landingScreen_linearLayout_openWhatsApp_button)).setOnClickListener(
                this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        // Restored on each view creation, so a confirmed guide persists across launches.
        openedGuide = prefs.getBoolean("openedGuide", false);
        if (!PremiumChecker.isPremium(getActivity())) {
            // The ad loads after 1.5 s, and the animation is hidden after 11 s whether or not an
            // ad has arrived.
            new Handler(Looper.getMainLooper()).postDelayed(this::loadAd, 1500);
            new Handler(Looper.getMainLooper()).postDelayed(() -> hideAnimation(rootView), 11000);
        }

        // This is set before either posted callback can run, since both run 1500 ms or more later,
        // and populateNativeAd reads this field.
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // The shared instance is let go with its screen; getInstance makes a new one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public boolean isFragmentReady() {
        return !isRemoving() && getActivity() != null
                && !isDetached() && isAdded()
                && getView() != null;
    }

    /**
     * Callback when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Clicks are ignored entirely until the fragment is ready.
        if (!isFragmentReady())
            return;
        FragmentActivity activity = getActivity();
        if (view.getId() == R.id.w2pdf_landingScreen_linearLayout_guide
                || view.getId() == R.id.w2pdf_landingScreen_linearLayout_guide_button) {
            startActivity(new Intent(activity, AppStepByStepGuide.class));
        } else if (view.getId() == R.id.w2pdf_landingScreen_linearLayout_openWhatsApp
                || view.getId() == R.id.w2pdf_landingScreen_linearLayout_openWhatsApp_button) {
            // Until the guide dialog is confirmed, the WhatsApp entries show it instead of
            // launching the app. Opening the guide from its own buttons does not set the flag.
            if (openedGuide) {
                WhatsAppLauncher.openApp("com.whatsapp", activity);
            } else {
                showGuideDialog();
            }
        }

    }
}
