/*
 * Tests the WhatsApp entry screens: the landing screen, the five-step guide and the coming-soon
 * page. It checks which activity or web page each button starts. On the landing screen, the first
 * "open WhatsApp" tap shows a guide dialog, and a later tap opens WhatsApp once it is installed. A
 * stored visit count of 2 gives an ad visit, and a failed ad brings the default view back.
 * installWhatsApp makes the shadow package manager resolve a launchable com.whatsapp. startedClass
 * takes the next started intent off Robolectric's queue, so each call checks a new start.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belrofen.pdfexporter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppScreensTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /** Installs a launchable com.whatsapp, as on a phone that has it. */
    static void installWhatsApp(Application app) {
        // Adds com.whatsapp.Main with a MAIN/LAUNCHER filter, which is what launch-intent lookups
        // for a package search for.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    static String startedClass(Activity activity) {
        // getNextStartedActivity removes the intent it returns. If nothing was started, it returns
        // null and this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void landingScreen_guideButton_firstTapGuideDialog_thenOpensWhatsApp() {
        W2PDF_landingScreen screen = Robolectric.buildActivity(W2PDF_landingScreen.class).setup().get();
        screen.findViewById(R.id.guide_button).performClick();
        assertEquals(AppStepByStepGuide.class.getName(), startedClass(screen));

        // The first tap does not open WhatsApp. It shows the guide dialog, and that dialog's
        // button starts AppStepByStepGuide.
        screen.findViewById(R.id.open_whatsapp_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.guide_dialog_title), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.dialog_button).performClick();
        assertEquals(AppStepByStepGuide.class.getName(), startedClass(screen));

        installWhatsApp(app);
        // After installing, the tap goes to open_whatsapp_layout, not the button, and starts
        // com.whatsapp.Main.
        screen.findViewById(R.id.open_whatsapp_layout).performClick();
        assertEquals("com.whatsapp.Main", startedClass(screen));
    }

    @Test
    public void landingScreen_adVisitWhoseAdFails_showsDefaultViewAgain() {
        // commit() writes synchronously, so the stored value 2 under "w2pdfLandingScreen" is in
        // place before the activity reads it at creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("w2pdfLandingScreen", 2).commit();
        W2PDF_landingScreen screen = Robolectric.buildActivity(W2PDF_landingScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.default_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ad_loading_view).getVisibility());
    }

    @Test
    public void stepGuide_nextAndBackWalkFiveSteps_lastStepOpensWhatsAppStorePage() {
        AppStepByStepGuide guide = Robolectric.buildActivity(AppStepByStepGuide.class).setup().get();
        TextView description = guide.findViewById(R.id.app_step_step_guide_process);
        View next = guide.findViewById(R.id.w2pdf_step_step_guide_next);
        assertEquals(app.getString(R.string.app_step_step_guide_process_step1_description), description.getText().toString());
        // Four taps move from step 1 to step 5, where the next button reads "Open WhatsAPP". Back
        // returns to step 4, and two more taps reach step 5 and then open the store page, since
        // WhatsApp is not installed here.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        assertEquals("Open WhatsAPP", ((TextView) next).getText().toString());
        guide.findViewById(R.id.w2pdf_step_step_guide_back).performClick();
        assertEquals(app.getString(R.string.app_step_step_guide_process_step4_description), description.getText().toString());
        next.performClick();
        next.performClick();
        Intent store = shadowOf(guide).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", store.getDataString());
    }

    @Test
    public void comingSoon_instagramButtonOpensThePage() {
        W2PDF_ComingSoon screen = Robolectric.buildActivity(W2PDF_ComingSoon.class).setup().get();
        // The Instagram button starts a view intent whose data is the app's Instagram page URL.
        screen.findViewById(R.id.instagram_button).performClick();
        assertEquals("https://www.instagram.com/example.app", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
