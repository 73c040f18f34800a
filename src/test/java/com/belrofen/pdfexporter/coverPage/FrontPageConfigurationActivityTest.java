/*
 * Tests the front-page theme picker under Robolectric for free and premium users and checks the
 * ThemeModel it returns to its caller. Each test writes the premium flag through PremiumChecker
 * before the activity is created, so the flag is set from the first lifecycle call. chooseAndSave
 * lays out the theme list, taps one card, types a title and fires the Save menu item. For a free
 * user, Save opens a dialog, and its positive button either finishes with a result or starts the
 * subscription screen. For a premium user, Save returns the result straight away.
 */
package com.belrofen.pdfexporter.coverPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.belrofen.pdfexporter.R;
import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import premium.PremiumChecker;
import themes.ThemeModel;

@RunWith(RobolectricTestRunner.class)
public class FrontPageConfigurationActivityTest {

    /**
     * The application context, used both for writing the premium flag and for looking up expected
     * strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume. Writing the flag before it means the activity never
     * runs with the previous test's premium state.
     */
    private FrontPageConfigurationActivity open(boolean premium) {
        PremiumChecker.setPremium(context, premium);
        FrontPageConfigurationActivity activity =
                Robolectric.buildActivity(FrontPageConfigurationActivity.class).setup().get();
        // Runs everything posted to the main looper during setup, so the views are settled before
        // the test reads or taps them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the theme card at position, types the title and presses Save. */
    private void chooseAndSave(FrontPageConfigurationActivity activity, int position, String title) {
        // Robolectric does no layout pass on its own. Without this measure and layout, the
        // RecyclerView has no view holders, and findViewHolderForAdapterPosition returns null for
        // every position.
        RecyclerView list = activity.findViewById(R.id.setup_front_page_selectionRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 2000, 600);
        // The card is tapped through its item view, the same path a finger takes. Positions 0 and
        // 2 must therefore be bound inside the 2000x600 area laid out above.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ((EditText) activity.findViewById(R.id.setup_front_page_title)).setText(title);
        // Save goes through the options-menu item id. The idle afterwards lets any dialog, result
        // or finish posted by the handler take effect.
        shadowOf(activity).clickMenuItem(R.id.front_page_menu_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks RESULT_OK first, so a screen that never set a result fails here with a clear message
     * and not at the cast. The theme travels under the extra key "userSelectedModel".
     */
    private static ThemeModel result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (ThemeModel) shadowOf(activity).getResultIntent().getSerializableExtra("userSelectedModel");
    }

    @Test
    public void freeUserGetsAPromotionalCentredThemeAfterTheRewardDialog() {
        // Card 2 is the promotional one for a free user. Save shows the
        // premiumThemeDescriptionTemp text, and the positive button finishes with a "Centered
        // Theme" tied to front_pg_dog_art.
        FrontPageConfigurationActivity activity = open(false);
        chooseAndSave(activity, 2, "Max and me");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.premiumThemeDescriptionTemp),
                ((TextView) dialog.findViewById(R.id.celebration_dialogue_description)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ThemeModel theme = result(activity);
        assertEquals("Max and me", theme.getTitle());
        assertEquals("Centered Theme", theme.getThemeType());
        assertEquals(R.drawable.front_pg_dog_art, theme.getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeUserIsAskedToSubscribeForAPremiumTheme() {
        FrontPageConfigurationActivity activity = open(false);
        // Card 0 with an empty title still reaches the dialog. Here it shows purchase_premium, and
        // the positive button starts Subscription_Activity while the picker stays open.
        chooseAndSave(activity, 0, "");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.purchase_premium),
                ((TextView) dialog.findViewById(R.id.celebration_dialogue_description)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Subscription_Activity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void premiumUserGetsAPremiumThemeStraightAway() {
        FrontPageConfigurationActivity activity = open(true);
        // Saving before any card is picked only toasts "Please select theme first". The same
        // activity then goes on to a normal selection.
        shadowOf(activity).clickMenuItem(R.id.front_page_menu_save);
        assertEquals("Please select theme first", ShadowToast.getTextOfLatestToast());

        chooseAndSave(activity, 0, "Kiss me");

        // A premium user gets no dialog at all. The null check depends on Robolectric resetting
        // its latest-dialog record between tests.
        assertNull(ShadowAlertDialog.getLatestDialog());
        ThemeModel theme = result(activity);
        assertEquals("Kiss me", theme.getTitle());
        assertEquals(R.drawable.front_pg_couple_love, theme.getId());
    }
}
