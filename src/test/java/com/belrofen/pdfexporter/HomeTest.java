/*
 * Robolectric tests of where the home screens lead: Dashboard, the PDF_Backup_Landing_Screen hub,
 * the older LandingScreen with Other_Apps, and Data_disclosure_agreement. Each test taps a view,
 * menu item or dialog button, then checks the activity the screen started through next. Each call
 * to next takes one intent off the screen's list, so the checks must pair one to one with the taps
 * that started screens. Dialogs are fetched as the latest one shown. idle runs the main looper, so
 * work posted by a click has finished before preferences or intents are checked.
 */
package com.belrofen.pdfexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belrofen.pdfexporter.subscription.Subscription_Activity;
import com.belrofen.pdfexporter.whatsapp2pdf.W2PDF_landingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import premium.PremiumChecker;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void dashboardHomeOpensTheBackupChooserAndTheHub() {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Row 0 of the chooser opens the SMS backup screen, and row 1 the call log one.
        assertEquals(calllog_inbox_backup_restore_activity.class, choose(dashboard, 0));
        assertEquals(calllog_backup_restore_activity.class, choose(dashboard, 1));
        // The hub is reached through its own button on the home page, outside the chooser.
        dashboard.findViewById(R.id.pdfBackupOnly).performClick();
        assertEquals(PDF_Backup_Landing_Screen.class, next(dashboard));
    }

    @Test
    public void homeMenuShowsPolicyRateUsAndPremiumApp() {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dashboard);
        shadowOf(dashboard).clickMenuItem(R.id.privacyPolicyMenu);
        AlertDialog policy = latestDialog();
        // Dismissing the policy with its negative button records the first login as 1.
        policy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, prefs.getInt("firstLogin", 0));

        shadowOf(dashboard).clickMenuItem(R.id.rateusmenu);
        assertEquals("market://details?id=com.belrofen.pdfexporter", shadowOf(dashboard).getNextStartedActivity().getDataString());
        // Tapping rate us both opens the store page and stores "done" under rateUs.
        assertEquals("done", prefs.getString("rateUs", null));

        shadowOf(dashboard).clickMenuItem(R.id.tryPremium);
        // The positive button of the premium dialog is what opens the premium app's store page.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.belrofen.pdfexporterpremium", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void hubOpensEachExportScreenAndTheSubscription() {
        Activity hub = Robolectric.buildActivity(PDF_Backup_Landing_Screen.class).setup().get();
        int[] buttons = {R.id.sms_button, R.id.contacts_button, R.id.contacts_grid_button, R.id.whatsapp_pdf_button,
                R.id.call_log_button, R.id.sms_statistics_button, R.id.call_statistics_button};
        Class<?>[] screens = {SMS_screen.class, Contacts.class, Contacts_Grid.class, W2PDF_landingScreen.class,
                CallLog.class, SMS_Statistics.class, Call_Statistics.class};
        // buttons and screens are parallel arrays: the i-th button must open the i-th screen, and
        // each pass takes its intent before the next click.
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], next(hub));
        }
        shadowOf(hub).clickMenuItem(R.id.action_subscription);
        assertEquals(Subscription_Activity.class, next(hub));
    }

    @Test
    public void hubShowsTheNativeAdSlotFromTheFourthOpenButNotToPremiumUsers() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the count of 4 is in place before the hub is built and
        // reads it.
        prefs.edit().putInt("pdfBackupMainActivity", 4).commit();
        Activity hub = Robolectric.buildActivity(PDF_Backup_Landing_Screen.class).setup().get();
        idle();
        assertNotNull(hub.findViewById(R.id.ad_placeholder));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ad_placeholder).getVisibility());
        assertNotNull(((Toolbar) hub.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_subscription));

        // From here on the user is premium, so a newly built hub has no ad slot at all, not just a
        // hidden one.
        PremiumChecker.setPremium(RuntimeEnvironment.getApplication(), true);
        hub = Robolectric.buildActivity(PDF_Backup_Landing_Screen.class).setup().get();
        assertNull(hub.findViewById(R.id.ad_placeholder));
        // The subscription item is checked only after idle, once the work the new hub posted has
        // run.
        idle();
        assertNull(((Toolbar) hub.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_subscription));
    }

    @Test
    public void olderScreensLandingScreenOtherAppsAndDisclosure() {
        Activity landing = Robolectric.buildActivity(LandingScreen.class).setup().get();
        landing.findViewById(R.id.callLog).performClick();
        assertEquals(CallLog.class, next(landing));
        shadowOf(landing).clickMenuItem(R.id.our_appsMenu);
        // Other_Apps is built from the intent LandingScreen started, so it gets the extras the
        // menu sent.
        Activity otherApps = Robolectric.buildActivity(Other_Apps.class, shadowOf(landing).getNextStartedActivity()).setup().get();
        otherApps.findViewById(R.id.otherApps_premiumApp).performClick();
        assertEquals("market://details?id=com.belrofen.pdfexporterpremium", shadowOf(otherApps).getNextStartedActivity().getDataString());

        Activity disclosure = Robolectric.buildActivity(Data_disclosure_agreement.class).setup().get();
        // The terms box is ticked before proceeding.
        disclosure.findViewById(R.id.checkboxAgreeWithTerms).performClick();
        disclosure.findViewById(R.id.proceedAfterAgreement).performClick();
        // Advances the main looper's clock by seven seconds, so a start of Dashboard posted with a
        // delay of up to that long has run before next looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(Dashboard.class, next(disclosure));
    }

    /** Taps "Backup & Restore" on the home page and picks the chooser's row: returns the screen it opens. */
    private static Class<?> choose(Activity dashboard, int row) {
        dashboard.findViewById(R.id.backUpRestoreButton).performClick();
        AlertDialog chooser = latestDialog();
        // A first row reading "SMS" shows that the latest dialog is the backup chooser and not
        // another one.
        assertEquals("SMS", ((TextView) chooser.getListView().getAdapter().getView(0, null, chooser.getListView())).getText().toString());
        shadowOf(chooser.getListView()).performItemClick(row);
        return next(dashboard);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Class<?> next(Activity activity) {
        // Takes one started intent off the screen's list, so a later call sees a different one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A started class that cannot be loaded fails the test as an assertion, rather than as
            // a checked exception that every test would have to declare.
            throw new AssertionError(e);
        }
    }
}
