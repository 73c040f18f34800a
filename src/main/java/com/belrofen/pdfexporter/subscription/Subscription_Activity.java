/*
 * Shows the store's subscription plans and runs their purchase. onCreate connects a BillingClient.
 * Once setup succeeds it asks for owned subscriptions, then either records premium state in shared
 * preferences or loads the plan details; these are parsed, ranked, sorted and handed to an adapter
 * on the UI thread. Tapping a plan selects it alone and keeps its product id in selectedSku, and
 * the payment button looks that id up again and launches the billing flow. Purchase results come
 * back through onPurchasesUpdated, which updates PremiumChecker and passes purchases on to
 * PurchaseHandler.
 */
package com.belrofen.pdfexporter.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import billing.PurchaseHandler;
import billing.SubscriptionSkus;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.belrofen.pdfexporter.R;

import databinding.SubscriptionBinding;

import model.SubscriptionItem;

import premium.PremiumChecker;

import ui.adapters.SubscriptionAdapter;
import ui.listeners.ThemeClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class Subscription_Activity extends AppCompatActivity implements ThemeClickListener, PurchasesUpdatedListener {

    /**
     * Built in onCreate with this activity as its purchase listener, so finished billing flows
     * land in onPurchasesUpdated; the connection is ended in onDestroy.
     */
    BillingClient billingClient;
    /**
     * Stays null until plan details have arrived and initAdapter has run; showProgressBar reads
     * that null as still loading.
     */
    private SubscriptionAdapter adapter;
    /**
     * The list the adapter shows and onThemeClick walks by position. querySubscriptions replaces
     * it with a fresh list before each detail query, and it is kept sorted by order.
     */
    private List<SubscriptionItem> subscriptions = new ArrayList<>();
    private SubscriptionBinding binding;
    /**
     * Product id of the selected plan, or null when none is selected. Being static, it is shared
     * by all instances of this activity and outlives any one of them.
     */
    private static String selectedSku = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SubscriptionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.paymentButton.setOnClickListener(view -> onPayClicked(view));
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        try {
            toolbar.setTitle("E2PDF");
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The spinner is considered only after two seconds, so a fast detail reply or an
            // already premium user never sees it flash.
            new Handler(Looper.getMainLooper()).postDelayed(this::showProgressBar, 2000);
        } catch (Exception ignored) {
        }

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            // A purchase in the PURCHASED state counts as an active subscription and is recorded
            // at once; otherwise the plan list is loaded so the user can buy one. The
            // AtomicReference only carries the callback's list into this check.
            private void handleOwnedPurchases(AtomicReference<List<Purchase>> listAtomicReference,
                                              BillingResult billingResult, List<Purchase> list) {
                listAtomicReference.set(list);
                if (hasCompletedPurchase(listAtomicReference.get())) {

                    // If purchases are found, handle premium status and save information
                    Toast.makeText(getApplicationContext(), "Purchase found", Toast.LENGTH_LONG).show();
                    // The last argument makes the flag go under the app's package-name key as
                    // well, not just under the sku key.
                    savePurchaseState(null, true, true);
                } else {

                    // If no purchases are found, query the subscription details
                    querySubscriptions();
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0: billing setup succeeded
                if (billingResult.getResponseCode() == 0) {
                    final AtomicReference<List<Purchase>> x = new AtomicReference<>();

                    // Query for existing purchases
                    billingClient.queryPurchasesAsync("subs",
                            (result, list) -> handleOwnedPurchases(x, result, list));

                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    void querySubscriptions() {
        // A new list is built on each call so results from an earlier query are not mixed in; an
        // adapter built before keeps the old list until initAdapter runs again.
        subscriptions = new ArrayList<>();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(SubscriptionSkus.SKUs)
                .setType("subs");

        billingClient.querySkuDetailsAsync(params.build(), this::onSubscriptionDetails);
    }

    private void showProgressBar() {
        // Visible only while no adapter exists and the user is not premium; initAdapter hides it
        // again.
        setProgressVisible(adapter == null && !PremiumChecker.isPremium(getApplicationContext()));
    }

    private void setProgressVisible(boolean visible) {
        binding.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static int compareByOrder(SubscriptionItem item1, SubscriptionItem item2) {
        // Plain subtraction is enough because orders are only 1, 2 or 3, far from overflow; the
        // lower order sorts first.
        return item1.getOrder() - item2.getOrder();
    }

    private void initAdapter() {
        adapter = new SubscriptionAdapter(subscriptions, getApplicationContext(), this);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(true);
        adapter.refresh();
        setProgressVisible(false);
    }

    /**
     * Builds one plan row from each SkuDetails' raw JSON. The description is fixed, and the
     * store's name is replaced by one chosen from the ISO-8601 period: P1M gets order 1, P6M gets
     * order 2 and is highlighted, and any other period is labelled one year with order 3. A reply
     * holding P1Y, P1M and P6M sorts to 1 Month, 6 Months, 1 Year.
     */
    private void onSubscriptionDetails(BillingResult billingResult, List<SkuDetails> list) {

        if (list != null && list.size() > 0) {
            for (SkuDetails skuDetails : list) {
                SubscriptionItem item = new SubscriptionItem();
                // An item whose JSON lacks one of the keys read here throws and is skipped, so the
                // other plans still show.
                try {
                    JSONObject obj = new JSONObject(skuDetails.getOriginalJson());
                    item.setName(obj.getString("name"));
                    item.setProductId(obj.getString("productId"));
                    item.setPrice(obj.getString("price"));
                    item.setSubscriptionPeriod(obj.getString("subscriptionPeriod"));
                    item.setDescription(" * No Ads \n * No limit on Cover Page Theme\n * No App name on generated PDF ");
                    if (item.getSubscriptionPeriod().equals("P6M")) {
                        item.setHighlighted(true);
                        item.setName("6 Months Subscription");
                        item.setOrder(2);
                    } else if (item.getSubscriptionPeriod().equals("P1M")) {
                        item.setOrder(1);
                        item.setName("1 Month Subscription");
                    } else {
                        item.setName("1 Year Subscription");
                        item.setOrder(3);
                    }
                    subscriptions.add(item);
                } catch (Exception ignored) {
                }
            }
        }

        // Sorting and adapter setup run even when the reply was empty or failed, so the spinner is
        // replaced by a list that may be empty.
        Collections.sort(subscriptions, (item1, item2) -> compareByOrder(item1, item2));
        try {
            // initAdapter touches views, so it is posted to the UI thread instead of running on
            // whatever thread delivered the billing callback.
            runOnUiThread(Subscription_Activity.this::initAdapter);
        } catch (Exception ignore) {
        }
    }

    /**
     * Second step of a purchase. With code 0 and at least one detail, the first match opens the
     * billing screen, whose result returns through onPurchasesUpdated; otherwise a toast shows the
     * missing sku or the error text.
     */
    private void onPurchaseFlowResult(String sku, BillingResult billingResult, List<SkuDetails> list) {

        if (billingResult.getResponseCode() == 0) {
            if (list != null && list.size() > 0) {
                BillingFlowParams params = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(list.get(0))
                        .build();
                this.billingClient.launchBillingFlow(this, params);
            } else {
                Toast.makeText(getApplicationContext(), "Subscribe Item " + sku + " not Found", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Details for the one sku are queried again instead of reusing the stored item, since
     * launchBillingFlow needs a SkuDetails object. The query is skipped with a toast when the
     * device reports subscriptions as unsupported.
     */
    private void startPurchase(String sku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType("subs");
        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
            billingClient.querySkuDetailsAsync(params.build(), (result, list) -> onPurchaseFlowResult(sku, result, list));
        } else {
            Toast.makeText(getApplicationContext(), "Sorry Subscription not Supported. Please Update Play Store", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Each call opens a new editor on the same private file, so every write below is committed on
     * its own.
     */
    private SharedPreferences.Editor getPreferencesEditor() {
        return getApplicationContext().getSharedPreferences("e2pdf_w2pdf", Context.MODE_PRIVATE).edit();
    }

    /**
     * Writes b under the sku key, and also under the package name when canApplyToWhole is set;
     * commit writes synchronously.
     */
    void savePurchaseState(String sku, boolean b, boolean canApplyToWhole) {
        getPreferencesEditor().putBoolean(sku, b).commit();
        if (canApplyToWhole) {
            getPreferencesEditor().putBoolean(getApplicationInfo().packageName, b).commit();
        }
    }

    /**
     * A null list gives false. Null entries and purchases in any other state, such as pending
     * ones, are skipped, so one completed purchase is enough for true.
     */
    private static boolean hasCompletedPurchase(List<Purchase> list) {
        if (list == null) {
            return false;
        }
        for (Purchase purchase : list) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the already-owned reply: with any purchases at all, premium is set only if one is
     * completed, yet the whole list still goes to PurchaseHandler. A null or empty list changes
     * nothing.
     */
    private void onItemAlreadyOwned(BillingResult billingResult, List<Purchase> list) {
        if (list != null && list.size() > 0) {
            if (hasCompletedPurchase(list)) {
                PremiumChecker.setPremium(getApplicationContext(), true);
            }
            PurchaseHandler.handlePurchases(getApplicationContext(), list, billingClient);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the pay button and keeps selectedSku in step with it. Styling and price text
     * are applied in both cases, so item is dereferenced even when hiding.
     */
    private void updatePaymentButton(SubscriptionItem item, boolean isVisible) {
        binding.paymentButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // Remember the product to buy while an item is selected
        if (isVisible) {
            selectedSku = item.getProductId();
        } else {
            selectedSku = null;
        }

        binding.paymentButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.payment_initiate_drawable));
        binding.paymentButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
        binding.paymentButton.setPadding(20, 20, 20, 20);
        binding.paymentButton.setText("Click to Start Payment " + item.getPrice());
    }


    /**
     * Keeps at most one plan selected: the tapped row toggles and every other row is cleared.
     * Tapping row 1 selects it and shows its button; tapping row 1 again deselects it, hides the
     * button and clears selectedSku.
     */
    @Override
    public void onThemeClick(int position) {
        for (int i = 0; i < subscriptions.size(); i++) {
            SubscriptionItem item = subscriptions.get(i);
            if (i == position) {
                item.setSelected(!item.isSelected());
                updatePaymentButton(item, item.isSelected());
            } else {
                item.setSelected(false);
            }
        }
        adapter.refresh();
    }

    /**
     * Buys whatever plan onThemeClick last selected.
     */
    private void onPayClicked(View view) {
        startPurchase(selectedSku);
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // 0: OK, 7: item already owned, 1: user canceled
        if (billingResult.getResponseCode() == 0 && list != null) {
            if (hasCompletedPurchase(list)) {
                PremiumChecker.setPremium(getApplicationContext(), true);
            }
            PurchaseHandler.handlePurchases(getApplicationContext(), list, billingClient);
        } else if (billingResult.getResponseCode() == 7) {
            billingClient.queryPurchasesAsync("subs", (result, lis) -> onItemAlreadyOwned(result, lis));
        } else if (billingResult.getResponseCode() == 1) {
            PremiumChecker.setPremium(getApplicationContext(), false);
        } else {
            // Handle any other error codes.
            Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
