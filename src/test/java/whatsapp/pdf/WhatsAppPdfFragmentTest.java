/*
 * Walks WhatsAppPdfFragment's landing screen with Robolectric, hosted in a bare AppCompatActivity.
 * It checks the title the fragment sets and that the guide button starts AppStepByStepGuide. It
 * checks that the first open-WhatsApp tap shows a dialog whose positive button leads to the same
 * guide, and that the open-WhatsApp button then starts the Play Store page for WhatsApp. The steps
 * share one activity and must run in this order, because the dialog is expected only on the first
 * open. It ends by recreating the activity and tapping the guide once more.
 */
package whatsapp.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrofen.pdfexporter.R;
import com.belrofen.pdfexporter.whatsapp2pdf.AppStepByStepGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppPdfFragmentTest {

    @Test
    public void landingPage_guideOpensSteps_firstOpenWhatsAppAsksToConfirmTheGuide_thenOpensWhatsApp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity host = controller.get();
        // commitNow attaches the fragment synchronously, so its views and the title it sets exist
        // before the next lines read them.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, WhatsAppPdfFragment.getInstance()).commitNow();
        assertEquals(host.getString(R.string.whatsAppChatBackupToPDf), host.getTitle().toString());

        host.findViewById(R.id.w2pdf_landingScreen_linearLayout_guide_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each check consumes exactly one
        // activity start.
        assertEquals(AppStepByStepGuide.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // This first tap on the open-WhatsApp row is expected to show the confirmation dialog
        // instead of leaving the app.
        host.findViewById(R.id.w2pdf_landingScreen_linearLayout_openWhatsApp).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so the activity start caused by the dialog
        // button has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppStepByStepGuide.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The expected intent is WhatsApp's Play Store page, since no WhatsApp package is
        // installed in the test environment.
        host.findViewById(R.id.w2pdf_landingScreen_linearLayout_openWhatsApp_button).performClick();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", store.getDataString());

        // After a rotation the fragment manager's restored page still answers its buttons.
        host = controller.recreate().get();
        // recreate destroys the old activity, so host is read again from the controller before
        // tapping.
        host.findViewById(R.id.w2pdf_landingScreen_linearLayout_guide).performClick();
        assertEquals(AppStepByStepGuide.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
