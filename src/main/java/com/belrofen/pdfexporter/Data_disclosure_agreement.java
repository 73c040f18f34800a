/*
 * Shows a one-time data disclosure agreement, then a splash animation, and opens the Dashboard
 * once the subscription state has been read. initViews runs once, from the first onResume. On
 * first run the terms layout shows; ticking the box reveals the proceed button, and pressing it
 * stores firstLogin=1. When firstLogin is already nonzero, or right after proceeding, the
 * animation shows and scheduleProceed starts a billing query and posts a check. The check opens
 * the Dashboard once the query callback has set purchasesLoaded, and otherwise reposts itself
 * every 2 s.
 */
package com.belrofen.pdfexporter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import helpers.AppPreferenceHelper;

import billing.PurchaseHandler;
import premium.PremiumChecker;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class Data_disclosure_agreement extends androidx.appcompat.app.AppCompatActivity
        implements PurchasesUpdatedListener {
    /**
     * Set only inside the subscription query callback, and read by the posted checks.
     */
    private boolean purchasesLoaded = false;
    private Button proceedButton;
    private CheckBox agreeCheckBox;
    /**
     * Keeps initViews to a single run, since onResume fires again each time the screen comes back.
     */
    private boolean layoutInitialized = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BillingClient billingClient;
    private RelativeLayout mainLayout;
    private FrameLayout animationLayout;
    private TextView titleText, subtitleText;
    // The delayed checks are posted here, so onDestroy can remove them.
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds a new BillingClient on each call and, once connected, asks for subscriptions.
     * purchasesLoaded becomes true only when setup reports OK and the query answers.
     */
    private void queryPurchases() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other setup result leaves purchasesLoaded false, so the checks keep
                // reposting.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Holds the list delivered to the query callback.
                    final AtomicReference<List<com.android.billingclient.api.Purchase>> purchases = new AtomicReference<List<com.android.billingclient.api.Purchase>>();
                    billingClient.queryPurchasesAsync("subs",
                            (BillingResult result, List<com.android.billingclient.api.Purchase> list) -> {
                                purchases.set(list);
                                // A null or empty list marks the user as non-premium. One or more
                                // purchases mark the user premium and are passed to
                                // PurchaseHandler with this client.
                                if (!(purchases.get() == null) && purchases.get().size() > 0) {
                                    PremiumChecker.setPremium(getApplicationContext(), true);
                                    PurchaseHandler.handlePurchases(getApplicationContext(), purchases.get(), billingClient);
                                } else {
                                    PremiumChecker.setPremium(getApplicationContext(), false);
                                }
                                // Set after the premium flag is stored, so a check that sees it
                                // opens the Dashboard with the flag already written.
                                purchasesLoaded = true;
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void initViews() {
        // Set first, so initViews does not run again even when it returns early below.
        layoutInitialized = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        mainLayout = findViewById(R.id.dataDisclosureRelativeLayout);
        animationLayout = findViewById(R.id.dataDisclosureAnimationFrameLayoutP);
        titleText = findViewById(R.id.dataDisclosureAnimationRelativelayout_e2pdf);
        subtitleText = findViewById(R.id.dataDisclosureAnimationRelativelayout_e2pdf_sub);
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat-Regular.ttf");
        subtitleText.setTypeface(typeface);

        // A nonzero value means the agreement was accepted earlier, so the terms are skipped and
        // the animation runs at once.
        if (prefs.getInt("firstLogin", 0) != 0) {
            animationLayout.setVisibility(View.VISIBLE);
            // Setup an animation
            Animation zoomInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
            titleText.startAnimation(zoomInAnimation);
            mainLayout.setVisibility(View.GONE);
            // The first check comes at 6 s. The return skips wiring the checkbox and button, which
            // stay inside the hidden main layout.
            scheduleProceed(true, 6000);
            return;
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            animationLayout.setVisibility(View.GONE);
        }

        //Checkbox For Terms & Conditions
        agreeCheckBox = findViewById(R.id.checkboxAgreeWithTerms);
        agreeCheckBox.setVisibility(View.VISIBLE);
        proceedButton = findViewById(R.id.proceedAfterAgreement);
        agreeCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> onAgreeChecked(checkBox, isChecked));
        proceedButton.setOnClickListener(view -> onProceedClicked(view));
    }

    /**
     * Unchecking hides the button again, so it can only be reached while the box is ticked.
     */
    private void onAgreeChecked(CompoundButton checkBox, boolean isChecked) {
        if (isChecked) {
            proceedButton.setVisibility(View.VISIBLE);
        } else {
            proceedButton.setVisibility(View.GONE);
        }
    }

    private void onProceedClicked(View view) {

        // commit writes synchronously, so the acceptance is stored before the animation starts.
        prefsEditor.putInt("firstLogin", 1).commit();
        animationLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        // From here the path matches a returning user's: animation, billing query, first check
        // after 6 s.
        scheduleProceed(true, 6000);
    }

    private static void logPurchaseList(BillingResult result, List<Purchase> list) {
        if (list != null) {
            list.size();
        }
    }

    /**
     * Example: if purchasesLoaded is still false at 6 s and true by 7 s, checks run at 6 s and 8 s
     * and the Dashboard opens at 8 s.
     */
    private void checkPurchasesAndProceed() {
        if (purchasesLoaded) {
            openDashboard();
        } else {
            scheduleProceed(false, 2000);
        }
    }

    /**
     * Starts the Dashboard without finishing this activity.
     */
    private void openDashboard() {
        animationLayout.setVisibility(View.GONE);
        Intent myIntent = new Intent(getApplicationContext(), Dashboard.class);
        startActivity(myIntent);
    }

    /**
     * With schedule true a fresh billing query starts; with false only the check is reposted and
     * the query is not repeated.
     */
    private void scheduleProceed(boolean schedule, int delay) {
        if (schedule) queryPurchases();
        handler.postDelayed(() -> checkPurchasesAndProceed(), delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclosure_data);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // The condition covers only the next statement; the toolbar setup below always runs.
        if (!PremiumChecker.isPremium(this))
        AppPreferenceHelper.init(this);
        toolbar.setTitle("E2PDF");
        // Any exception from the color lookup is swallowed, and the title keeps its default color.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!layoutInitialized) {
            initViews();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen stops checking, so it opens no Dashboard.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Receives purchase updates from the BillingClient built in queryPurchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a null list matches none of the branches before the last one and ends in the
        // error toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            PurchaseHandler.handlePurchases(getApplicationContext(), purchases, billingClient);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // For an already-owned item, "inapp" purchases are queried and the list goes only to
            // logPurchaseList; nothing is stored.
            billingClient.queryPurchasesAsync("inapp", (BillingResult result, List<Purchase> list) -> logPurchaseList(result, list));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getApplicationContext(), "Purchase Canceled",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Any other response code shows the billing debug message.
            Toast.makeText(
                    getApplicationContext(), "Error " + billingResult.getDebugMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
