/*
 * Hub screen that sends the user to the SMS, contacts, call log, statistics and WhatsApp export
 * screens, and may show an ad to non-premium users on launch. onCreate picks the layout. Premium
 * users and the first three non-premium launches get the plain layout. Later launches get a launch
 * ad if LaunchAdHelper reports one ready, and otherwise the ad-slot layout plus a native ad
 * request. The load callback keeps a single NativeAd in the nativeAd field, populateAdView binds
 * it to an inflated view, and onDestroy releases it. All seven buttons share onClick, which
 * dispatches on the view id.
 */
package com.belrofen.pdfexporter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.belrofen.pdfexporter.subscription.Subscription_Activity;
import com.belrofen.pdfexporter.whatsapp2pdf.W2PDF_landingScreen;

import ads.LaunchAdHelper;

import premium.PremiumChecker;

public class PDF_Backup_Landing_Screen extends AppCompatActivity implements View.OnClickListener {

  private AppCompatButton contactsButton;
  private AppCompatButton smsButton;
  private AppCompatButton callLogButton;
  private AppCompatButton smsStatisticsButton;
  private AppCompatButton callStatisticsButton;
  private AppCompatButton contactsGridButton;
  private AppCompatButton whatsappPdfButton;
  private SharedPreferences prefs;
  /**
   * Holds the ad currently on screen. The load callback destroys the previous one before replacing
   * it, and onDestroy destroys whatever is left.
   */
  private NativeAd nativeAd;
  private FrameLayout adContainer;

  /**
   * Builds a loader for the native ad unit taken from resources, with video starting muted. The
   * load callback installs the ad into the ad_container frame, replacing any earlier view and
   * hiding the placeholder. The request starts only after the options and listener are attached.
   */
  private void loadNativeAd() {
    AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_ad_unit_id));
    builder.forNativeAd(nativeAd -> {
      // An ad that arrives while the activity is finishing or being recreated is never shown. It
      // gets the same destroy() call that onDestroy makes.
      if (isFinishing() || isChangingConfigurations()) {
        nativeAd.destroy();
        return;
      }
      // Only one ad is held at a time. The previous one gets its destroy() call before the field is
      // overwritten.
      if (PDF_Backup_Landing_Screen.this.nativeAd != null) {
        PDF_Backup_Landing_Screen.this.nativeAd.destroy();
      }
      PDF_Backup_Landing_Screen.this.nativeAd = nativeAd;
      FrameLayout container = findViewById(R.id.ad_container);
      // The view is inflated with a null parent, so it gets the container's default layout params
      // when added. removeAllViews first keeps at most one ad view in the frame.
      NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad_view, null);
      populateAdView(nativeAd, adView);
      findViewById(R.id.ad_placeholder).setVisibility(View.GONE);
      container.setVisibility(View.VISIBLE);
      container.removeAllViews();
      container.addView(adView);
    });
    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
    NativeAdOptions adOptions = new NativeAdOptions.Builder().setMediaAspectRatio(1).setVideoOptions(videoOptions).build();
    builder.withNativeAdOptions(adOptions);
    AdLoader adLoader = builder.withAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(LoadAdError adError) {
        String error = String.format("domain: %s, code: %d, message: %s",
            adError.getDomain(), adError.getCode(), adError.getMessage());
      }
    }).build();
    adLoader.loadAd(new AdRequest.Builder().build());
  }

  /**
   * Registers every asset view with the NativeAdView, then fills each one from the ad. Headline
   * and media are always set. Each optional asset that is null is hidden: most use INVISIBLE so
   * their row keeps its space, but the icon uses GONE so its slot collapses.
   */
  private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
    MediaView mediaView = adView.findViewById(R.id.ad_media);
    adView.setMediaView(mediaView);
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
    adView.setBodyView(adView.findViewById(R.id.ad_body));
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    adView.setIconView(adView.findViewById(R.id.ad_icon));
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

    // Comes last, so the ad is attached to a view whose asset views are already registered and
    // filled.
    adView.setNativeAd(nativeAd);

    // Lifecycle callbacks are set only when the media holds video; the onVideoEnd override does
    // nothing beyond the default.
    VideoController videoController = nativeAd.getMediaContent().getVideoController();

    if (videoController.hasVideoContent()) {
      videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
        @Override
        public void onVideoEnd() {
          super.onVideoEnd();
        }
      });
    }
  }

  @Override
  public void onClick(View v) {
    // Each button opens its own screen; an id not listed here does nothing.
    if (v.getId() == R.id.sms_button) {
      startActivity(new Intent(this, SMS_screen.class));

    } else if (v.getId() == R.id.contacts_button) {
      startActivity(new Intent(this, Contacts.class));
    } else if (v.getId() == R.id.contacts_grid_button) {
      startActivity(new Intent(this, Contacts_Grid.class));
    } else if (v.getId() == R.id.whatsapp_pdf_button) {
      startActivity(new Intent(this, W2PDF_landingScreen.class));
    } else if (v.getId() == R.id.call_log_button) {
      startActivity(new Intent(this, CallLog.class));
    } else if (v.getId() == R.id.sms_statistics_button) {
      startActivity(new Intent(this, SMS_Statistics.class));
    } else if (v.getId() == R.id.call_statistics_button) {
      startActivity(new Intent(this, Call_Statistics.class));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor  prefsEditor = prefs.edit();
      if(PremiumChecker.isPremium(this.getApplicationContext()))
      {
          setContentView(R.layout.activity_pdf_backup_landing_screen);
      }
      else {
          // The counter starts at 1 when absent and is stored one higher on each non-premium
          // launch. Launches one to three read 1, 2 and 3 and get the plain layout; the fourth
          // reads 4 and falls to the ad branches. Premium users never touch the counter.
          int launchCount = prefs.getInt("pdfBackupMainActivity", 1);
          prefsEditor.putInt("pdfBackupMainActivity", launchCount + 1).apply();

          if (launchCount <= 3) {
              setContentView(R.layout.activity_pdf_backup_landing_screen);
          } else if (LaunchAdHelper.isAdReady(PDF_Backup_Landing_Screen.this)) {
              // The plain layout is set before the ad is shown, so the button lookups below still
              // find their views. An exception from showing the ad is only reported in a toast.
              try {
                  setContentView(R.layout.activity_pdf_backup_landing_screen);
                  LaunchAdHelper.showAd(PDF_Backup_Landing_Screen.this, false);
              } catch (Exception e) {
                  Toast.makeText(PDF_Backup_Landing_Screen.this, e.getMessage(), Toast.LENGTH_LONG).show();
              }
          } else {
              // Layout with a slot for a native ad
              setContentView(R.layout.activity_pdf_backup_landing_screen_ad);
              Handler handler = new Handler(Looper.getMainLooper());
              // Posting with zero delay defers the load until onCreate has returned and the
              // buttons and toolbar are wired.
              handler.postDelayed(this::loadNativeAd, 0);
          }
      }
    // Whichever layout was chosen above must contain these button ids and a toolbar, since the
    // lookups below run for every branch.
    contactsButton = findViewById(R.id.contacts_button);
    callLogButton = findViewById(R.id.call_log_button);
    smsStatisticsButton = findViewById(R.id.sms_statistics_button);
    callStatisticsButton = findViewById(R.id.call_statistics_button);
    contactsGridButton = findViewById(R.id.contacts_grid_button);
    whatsappPdfButton = findViewById(R.id.whatsapp_pdf_button);
    contactsGridButton.setOnClickListener(this);
    whatsappPdfButton.setOnClickListener(this);
    smsButton = findViewById(R.id.sms_button);
    smsButton.setOnClickListener(this);
    contactsButton.setOnClickListener(this);
    callLogButton.setOnClickListener(this);
    smsStatisticsButton.setOnClickListener(this);
    callStatisticsButton.setOnClickListener(this);
    adContainer = findViewById(R.id.ad_container);
      Toolbar toolbar = findViewById(R.id.toolbar);
      // Toolbar setup is wrapped so that a failure here still leaves the screen usable. The up
      // arrow enabled here is handled in onOptionsItemSelected.
      try {
          toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.landing_toolbar_title));
          toolbar.setTitle(R.string.pdf_backup_title);
          setSupportActionBar(toolbar);
          getSupportActionBar().setDisplayHomeAsUpEnabled(true);
          getSupportActionBar().setDisplayShowHomeEnabled(true);
      } catch (Exception ignore) {
      }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The subscription entry is inflated only for non-premium users; returning true shows the menu
    // even when it is empty.
    if (!PremiumChecker.isPremium(getApplicationContext())) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.subscription_menu, menu);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    // Releases the ad kept by the load callback. An ad that arrives while finishing is instead
    // destroyed by the callback's own check.
    if (nativeAd != null) {
      nativeAd.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
      // Home closes this screen instead of starting a parent activity. Unknown items return false
      // so the framework can handle them.
      if (itemId == android.R.id.home) {
          finish();
          return true;
      } else if (itemId == R.id.action_subscription) {
          startActivity(new Intent(PDF_Backup_Landing_Screen.this, Subscription_Activity.class));
          return true;
      } else
          return false;
  }
}
