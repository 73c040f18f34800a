/*
 * Launch screen that goes full screen, starts loading a launch ad for non-premium users, then
 * plays a circle-reveal animation while a Play Billing connection opens. processViews polls the
 * billingReady flag on the shared handler. Once the flag is true, navigateToNextScreen sends
 * first-time users to the data disclosure agreement and everyone else to Dashboard. Purchase
 * updates arriving on the billing client go to onPurchasesUpdated. onDestroy cancels the
 * animation, drops pending handler steps and ends the billing connection.
 */
package com.belrofen.pdfexporter;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import ads.LaunchAdHelper;

import premium.PremiumChecker;
import billing.PurchaseHandler;

import java.util.List;

public class SplashScreen extends Activity implements PurchasesUpdatedListener {

  private final int processDelayMillis = 1000;
  BillingClient billingClient;
  /**
   * Polled by processViews; navigation waits until this becomes true.
   */
  boolean billingReady = false;
  private boolean launchStarted = false;
  // Every delayed step of the splash is posted here, so onDestroy can remove them all.
  final Handler handler = new Handler(Looper.getMainLooper());
  private AnimatorSet revealAnimation;
  private SharedPreferences.Editor prefsEditor;
  private SharedPreferences prefs;

  /**
   * Builds a billing client with pending purchases enabled and this activity as purchase listener,
   * then hands connection results to SplashBillingSetupListener.
   */
  private void checkingPremiumUser() {
    billingClient = BillingClient.newBuilder(this)
        .enablePendingPurchases().setListener(this).build();
    SplashBillingSetupListener listener = new SplashBillingSetupListener(this);
    billingClient.startConnection(listener);
  }

  private void navigateToNextScreen() {
    // firstLogin defaults to 0, so a fresh install opens the agreement, which stores 1 before
    // opening Dashboard. This method needs prefs, which only playAnimation assigns.
    int firstLogin = prefs.getInt("firstLogin", 0);
    if (firstLogin == 0) {
      startActivity(new Intent(getApplicationContext(), New_Data_disclosure_agreement.class));
    } else {
      startActivity(new Intent(getApplicationContext(), Dashboard.class));
    }
  }

  private void playAnimation() {
    View view = findViewById(R.id.reveal_circle);
    view.setVisibility(View.VISIBLE);
    float w = Resources.getSystem().getDisplayMetrics().widthPixels;
    float h = Resources.getSystem().getDisplayMetrics().heightPixels;
    // Example: on a 1080 × 1920 px screen at density 2.75, the diagonal is about 2203 px and the
    // 20 dp circle is 55 px, so growScale is about 40.05 + 2.5 = 42.55.
    int circleSizeDp = 20;
    // Scale so the circle covers the whole screen diagonal
    float growScale = (float) (Math.sqrt(w * w + h * h) /
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, circleSizeDp, getResources().getDisplayMetrics()))
        + 2.5f;
    ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, growScale);
    ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1f, growScale);
    AnimatorSet set = new AnimatorSet();
    revealAnimation = set;
    set.playTogether(xAnimator, yAnimator);
    // The listener is attached before start so the end event is not missed.
    set.setInterpolator(new AccelerateInterpolator());
    set.setDuration(1500);
    AnimatorListenerAdapter adapter = new SplashAnimationListener(this);
    set.addListener(adapter);
    set.start();
    // Billing and preferences are set up only here, after the animation has started.
    checkingPremiumUser();
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    prefsEditor = prefs.edit();
  }

  // Waits until the billing check has finished, then opens the next screen
  final void processViews(int delayMillis) {
      // The first check runs after delayMillis, then every 500 ms with no upper bound until
      // billingReady is true or the screen is destroyed.
      handler.postDelayed(() -> {
      // Each tick reschedules itself through the same handler, so removeCallbacksAndMessages in
      // onDestroy also stops the loop.
      if (billingReady) {
        navigateToNextScreen();
        return;
      }
      processViews(500);
    }, delayMillis);
  }

  void hideBar() {
    // On API 30 and later, hides the status and navigation bars through the insets controller and
    // lets content draw behind them. Older versions use the matching immersive sticky flags, where
    // a swipe shows the bars temporarily.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController insetsController = getWindow().getInsetsController();
      if (insetsController != null) {
        insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        insetsController.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
      getWindow().setDecorFitsSystemWindows(false);
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be applied before super.onCreate and setContentView so the window is created
    // with it.
    setTheme(R.style.SplashTheme);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_screen);
    hideBar();
    // After 250 ms, the launch ad load starts for non-premium users and the reveal animation
    // begins.
    handler.postDelayed(() -> {
        if(!PremiumChecker.isPremium(SplashScreen.this))
        {
            LaunchAdHelper.loadAd(SplashScreen.this);
        }
        playAnimation();
    }, 250);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling the animation ends it, and its end posts the next step; removing the callbacks
    // afterwards drops that step too, so a destroyed splash opens no screen.
    if (revealAnimation != null) {
      revealAnimation.cancel();
    }
    handler.removeCallbacksAndMessages(null);
    // The connection is ended only if the client was built and is ready.
    if(billingClient != null && billingClient.isReady()){
      billingClient.endConnection();
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    // Successful updates with a purchase list go to PurchaseHandler; a cancel or any other error
    // only shows a toast.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
      PurchaseHandler.handlePurchases(getApplicationContext(), list, billingClient);
    } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP,(billingResult1, purchases) -> {
          if (purchases != null) {
            int size = purchases.size();
          }
      });
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }
}
