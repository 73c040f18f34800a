/*
 * Tests the subscription screen against BillingStore, a static product and purchase store that the
 * tests fill before opening the screen. The screen's billing calls are answered from that store.
 * open() creates the activity and advances the main looper three seconds, so the connection and
 * product queries have answered before the test checks the list. The tests then check plan order
 * and prices, tap-to-select and deselect, the pay button label, and each purchase outcome.
 * Outcomes are judged by PremiumChecker's flag and by whether the stored purchase ends up
 * acknowledged. Because the store is static, it is cleared both before and after every test.
 */
package com.belrofen.pdfexporter.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belrofen.pdfexporter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import premium.PremiumChecker;

@RunWith(RobolectricTestRunner.class)
public class Subscription_ActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can drive the activity this test started through pause, stop and destroy.
     */
    private ActivityController<Subscription_Activity> controller;

    @Before
    public void setUp() {
        // BillingStore is static. Clearing it keeps products, purchases and queued outcomes from
        // an earlier test out of this one.
        BillingStore.clear();
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before calling open(), so teardown has no activity to
        // close.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BillingStore.clear();
    }

    /**
     * Builds a subscription SkuDetails from JSON. The price is shown verbatim, and the period is
     * an ISO-8601 duration. For example, offer("subscription_1_month", "P1M", "€2.50") gives the
     * name "E2PDF subscription_1_month". The throws clause comes from the SkuDetails constructor's
     * checked exception.
     */
    private static void offer(String productId, String period, String price) throws Exception {
        BillingStore.addProduct(new SkuDetails("{\"productId\":\"" + productId + "\",\"type\":\"subs\","
                + "\"name\":\"E2PDF " + productId + "\",\"price\":\"" + price + "\","
                + "\"subscriptionPeriod\":\"" + period + "\"}"));
    }

    private static void offerAllPlans() throws Exception {
        // Added in the order year, month, six months. This lets the listing test prove the screen
        // sorts plans by period and not by insertion order.
        offer("subscription_1_year", "P1Y", "€20.00");
        offer("subscription_1_month", "P1M", "€2.50");
        offer("subscription_6_months", "P6M", "€11.00");
    }

    private Subscription_Activity open() {
        controller = Robolectric.buildActivity(Subscription_Activity.class).setup();
        // idleFor advances the looper's clock by three seconds, so delayed billing callbacks run
        // as well as immediate ones.
        idle(Duration.ofSeconds(3));
        return controller.get();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static RecyclerView list(Subscription_Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measures with EXACTLY 1080x1920 so all three rows are laid out. Without a layout pass,
        // getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Button pay(Subscription_Activity activity) {
        return activity.findViewById(R.id.paymentButton);
    }

    @Test
    public void emptyStore_showsNoPlansNoSpinnerAndNoPayButton() {
        Subscription_Activity activity = open();

        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, pay(activity).getVisibility());
        assertFalse(PremiumChecker.isPremium(context));
    }

    @Test
    public void listsPlansByPeriod_tapSelects_payBuysAndRecordsPremium() throws Exception {
        offerAllPlans();
        Subscription_Activity activity = open();
        RecyclerView list = list(activity);

        assertEquals(3, list.getAdapter().getItemCount());
        // The expected order is shortest period first: 1 month at index 0, 6 months at 1, 1 year
        // at 2. Only index 1 shows the sale image.
        String[] names = {"1 Month Subscription", "6 Months Subscription", "1 Year Subscription"};
        String[] prices = {"€2.50", "€11.00", "€20.00"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], text(row, R.id.subscription_purchase_item_title));
            assertEquals(prices[i], text(row, R.id.subscription_purchase_item_amount));
            assertEquals(i == 1 ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.subscription_purchase_item_saleImage).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Taps the 6-month row's background. The pay button appears with that plan's price
        // appended: "Click to Start Payment €11.00".
        list.getChildAt(1).findViewById(R.id.subscription_item__background).performClick();
        assertEquals(View.VISIBLE, pay(activity).getVisibility());
        assertEquals("Click to Start Payment €11.00", pay(activity).getText().toString());

        // The queued purchase is not yet acknowledged, so the isAcknowledged check below shows the
        // screen acknowledged it after the flow ended.
        BillingStore.setNextPurchase(new Purchase("{\"productId\":\"subscription_6_months\","
                + "\"purchaseToken\":\"bought-token\",\"purchaseState\":0,\"acknowledged\":false}", ""));
        pay(activity).performClick();
        idle(Duration.ofSeconds(1));

        assertTrue(PremiumChecker.isPremium(context));
        List<Purchase> owned = BillingStore.getPurchases("subs");
        assertEquals(1, owned.size());
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void tapOnSelectedPlan_deselectsItAndHidesPayButton() throws Exception {
        offerAllPlans();
        Subscription_Activity activity = open();
        View row = list(activity).getChildAt(0).findViewById(R.id.subscription_item__background);

        // The first tap selects the row and the second tap on the same row deselects it, which
        // hides the pay button again.
        row.performClick();
        row.performClick();

        assertEquals(View.GONE, pay(activity).getVisibility());
    }

    @Test
    public void ownedSubscription_saysSoAndRecordsPremium() throws Exception {
        offerAllPlans();
        // The purchase is already acknowledged and present before the screen opens. The screen
        // then toasts "Purchase found", records premium and never sets an adapter on the list.
        BillingStore.addPurchase("subs", new Purchase("{\"productId\":\"subscription_1_month\","
                + "\"purchaseToken\":\"owned-token\",\"purchaseState\":0,\"acknowledged\":true}", ""));

        Subscription_Activity activity = open();

        assertEquals("Purchase found", ShadowToast.getTextOfLatestToast());
        assertTrue(PremiumChecker.isPremium(context));
        assertEquals(null, list(activity).getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void purchaseErrors_cancelClearsPremium_otherCodesToast_ownedRecordsPremium_unsupportedOrGoneToast() throws Exception {
        offerAllPlans();
        Subscription_Activity activity = open();
        list(activity).getChildAt(0).findViewById(R.id.subscription_item__background).performClick();

        // With no outcome set by the test, nobody pays: the flow ends as cancelled.
        PremiumChecker.setPremium(context, true);
        pay(activity).performClick();
        idle(Duration.ofSeconds(1));
        assertFalse(PremiumChecker.isPremium(context));

        // For an ERROR result, the toast is "Error " followed by the debug message, and premium
        // stays false.
        BillingStore.setNextPurchaseResult(BillingResponseCode.ERROR, "Internal error.");
        pay(activity).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals("Error Internal error.", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumChecker.isPremium(context));

        // An unacknowledged purchase of the same product is already stored. The next pay ends with
        // premium recorded, and that stored purchase (index 0) gets acknowledged.
        BillingStore.addPurchase("subs", new Purchase("{\"productId\":\"subscription_1_month\","
                + "\"purchaseToken\":\"earlier-token\",\"purchaseState\":0,\"acknowledged\":false}", ""));
        pay(activity).performClick();
        idle(Duration.ofSeconds(1));
        assertTrue(PremiumChecker.isPremium(context));
        assertTrue(BillingStore.getPurchases("subs").get(0).isAcknowledged());

        // With the "subscriptions" feature reported unsupported, pay only shows the Play Store
        // update toast.
        BillingStore.setFeatureSupported("subscriptions", false);
        pay(activity).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals("Sorry Subscription not Supported. Please Update Play Store", ShadowToast.getTextOfLatestToast());

        // clear() also drops the products. The still-selected id is then not found, and the toast
        // names it: "Subscribe Item subscription_1_month not Found".
        BillingStore.clear();
        pay(activity).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals("Subscribe Item subscription_1_month not Found", ShadowToast.getTextOfLatestToast());
    }
}
