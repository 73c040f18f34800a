/*
 * Covers app start-up: which screen the splash opens next, the disclosure screen that gates the
 * first start, the premium status the splash sets from stored purchases, and two dashboard page
 * behaviours. Purchases live in the static BillingStore, which clearStore empties after each test
 * so that one test's purchases cannot reach the next. runSplash advances the simulated clock until
 * the splash starts something.
 */
package com.belrofen.pdfexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import premium.PremiumChecker;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void clearStore() {
        BillingStore.clear();
    }

    /** Runs the splash until it opens its next screen, and returns that screen's intent. */
    private static Intent runSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        for (int waited = 0; next == null && waited < 100; waited++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void firstStartShowsTheDisclosureAndItsContinueOpensTheDashboard() {
        Intent next = runSplash();
        assertEquals(New_Data_disclosure_agreement.class.getName(), next.getComponent().getClassName());

        Activity disclosure = Robolectric.buildActivity(New_Data_disclosure_agreement.class, next).setup().get();
        View continueButton = disclosure.findViewById(R.id.continue_button);
        // The continue button stays hidden until the agree checkbox is clicked, and continuing
        // must store firstLogin as 1.
        assertEquals(View.GONE, continueButton.getVisibility());
        disclosure.findViewById(R.id.agree_checkbox).performClick();
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();

        assertEquals(Dashboard.class.getName(), shadowOf(disclosure).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(disclosure).getInt("firstLogin", 0));
    }

    @Test
    public void laterStartOpensTheDashboard() {
        // A firstLogin of 1 makes the splash skip the disclosure.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("firstLogin", 1).commit();
        assertEquals(Dashboard.class.getName(), runSplash().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashBeforeItsCheckEndsOpensNoScreen() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        // After one second the splash is torn down, then ten more seconds pass. Nothing the splash
        // had scheduled may start a screen from the destroyed activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void setupWithoutPurchaseLeavesTheUserUnpaid() {
        // A leftover premium flag must be cleared when the store holds no purchase.
        PremiumChecker.setPremium(RuntimeEnvironment.getApplication(), true);
        runSplash();
        assertFalse(PremiumChecker.isPremium(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void setupWithAPurchaseRecordsPremiumAndAcknowledgesIt() throws Exception {
        // An unacknowledged subscription purchase in the store must turn premium on and end up
        // acknowledged. The extra idle lets callbacks posted after the splash has moved on finish
        // first.
        BillingStore.addPurchase(BillingClient.ProductType.SUBS, new Purchase(
                "{\"productId\":\"e2pdf_monthly\",\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"acknowledged\":false}", ""));
        runSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PremiumChecker.isPremium(RuntimeEnvironment.getApplication()));
        assertTrue(BillingStore.getPurchases(BillingClient.ProductType.SUBS).get(0).isAcknowledged());
    }

    @Test
    public void aDrawerRowShowsItsPage() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView rows = dashboard.findViewById(R.id.drawer_list);
        // Position and id are both OUR_TEAM, and idling commits the fragment transaction before
        // the content container is read.
        rows.performItemClick(null, Dashboard.OUR_TEAM, Dashboard.OUR_TEAM);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment page = dashboard.getSupportFragmentManager().findFragmentById(R.id.dashboard_content);
        assertTrue(page instanceof OurTeamFragment);
        assertEquals(dashboard.getString(R.string.ourTeam), dashboard.getTitle().toString());
    }

    @Test
    public void theUpcomingPageRebuiltAfterARotationStillMayShowItsAd() {
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        controller.get().showPage(Dashboard.UPCOMING);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a rotation would, so the page found
        // afterwards is the rebuilt fragment, which must still allow its ad.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment page = controller.get().getSupportFragmentManager().findFragmentById(R.id.dashboard_content);
        assertTrue(((ComingSoonFragment) page).canShowAd());
    }
}
