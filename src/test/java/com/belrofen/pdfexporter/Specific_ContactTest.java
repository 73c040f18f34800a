/*
 * Tests the per-contact export screen, which builds a PDF of one contact's call log, SMS
 * conversation or both. Each test seeds sample people, opens the screen with the contact's name
 * and number as extras, ticks a report radio button and generates. It then reads the text or
 * images of the PDF that the viewer intent points to. The cases check that other people's calls
 * and messages stay out, including for short codes, numbers stored with spaces, numbers matched
 * through a stored country code and a German default locale. They also cover the premium cover
 * page and signature, and the refused-permission path.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.test.core.app.ApplicationProvider;

import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import premium.PremiumChecker;
import themes.ThemeModel;
import utils.ExportStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Specific_ContactTest {

    /**
     * Granting all three permissions together lets a report run without any request dialog.
     */
    private static final String[] ALL = {Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        PhoneDataProvider.install();
        PhoneDataProvider.addSamplePeople();
    }

    /**
     * Extra keys are spelled as given, including incommingNumber, and contactPhoneID is always 1
     * here.
     */
    private Specific_Contact open(String name, String number) {
        Intent intent = new Intent(app, Specific_Contact.class)
                .putExtra("incommingNumber", number).putExtra("contactName", name).putExtra("contactPhoneID", "1");
        return Robolectric.buildActivity(Specific_Contact.class, intent).setup().get();
    }

    /**
     * Sets the file name to report, picks the report by radio id and returns the intents that
     * awaitViewer collects. Without email the viewer is at index 0; with email ticked the chooser
     * comes first and the viewer second.
     */
    private List<Intent> generate(Specific_Contact screen, int report) throws Exception {
        ((EditText) screen.findViewById(R.id.input_fileName)).setText("report");
        ((RadioButton) screen.findViewById(report)).setChecked(true);
        screen.findViewById(R.id.generatePDF).performClick();
        return PhoneDataProvider.awaitViewer(screen);
    }

    @Test
    public void callsAndSmsOfThatContactOnly() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        Specific_Contact screen = open("Alice Smith", PhoneDataProvider.ALICE);
        String text = PhoneDataProvider.pdfText(generate(screen, R.id.printComplete_log).get(0));
        System.out.println(text);

        // The complete-log report must head the calls with the contact name and number and include
        // each call type.
        assertTrue(text.contains("Call log of Alice Smith( " + PhoneDataProvider.ALICE + " )"));
        for (String type : new String[]{"Dialed", "Received", "Missed", "Rejected"}) {
            assertTrue(type, text.contains("+12015550123") && text.contains(type));
        }
        // Durations must print as hh:mm:ss with leading zeros.
        assertTrue(text.contains("01:02:05"));
        assertTrue(text.contains("Conversation with Alice Smith"));
        // Messages must appear in conversation order, with the first one before the reply, and the
        // text must contain the label Me.
        assertTrue(text.contains("Hi from Alice") && text.indexOf("Hi from Alice") < text.indexOf("Hello Alice"));
        assertTrue(text.contains("Me"));
        // Numbers and messages of other people in the sample data must not leak into this
        // contact's report.
        assertFalse(text.contains("2015550145"));
        assertFalse(text.contains("Bob here"));
        assertFalse(text.contains("+442079460018"));
    }

    @Test
    public void callLogOnlyAndSmsOnlyReports() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        Specific_Contact screen = open("Alice Smith", PhoneDataProvider.ALICE);
        ((CheckBox) screen.findViewById(R.id.sendEmail)).setChecked(true);
        // The radio with id only_dialedCalls yields the call-log-only report, and
        // only_receivedCalls below yields the SMS-only one, whatever their names suggest.
        List<Intent> started = generate(screen, R.id.only_dialedCalls);
        String calls = PhoneDataProvider.pdfText(started.get(1));
        assertTrue(calls.contains("Call log of Alice Smith") && calls.contains("Dialed"));
        assertFalse(calls.contains("Conversation with") || calls.contains("Hello Alice"));
        // The chooser's wrapped intent must share the same file the viewer opens, compared by last
        // path segment.
        Uri shared = started.get(0).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(started.get(1).getStringExtra("filePath")).getName(), shared.getLastPathSegment());

        ((CheckBox) screen.findViewById(R.id.sendEmail)).setChecked(false);
        String sms = PhoneDataProvider.pdfText(generate(screen, R.id.only_receivedCalls).get(0));
        assertTrue(sms.contains("Conversation with Alice Smith") && sms.contains("Hello Alice"));
        assertFalse(sms.contains("Call log of") || sms.contains("Dialed"));
    }

    @Test
    public void aShortCodeGetsOnlyItsOwnCalls() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        // A short code must match only calls from that exact number, not longer numbers in the
        // sample data.
        PhoneDataProvider.addCall("12345", PhoneDataProvider.INCOMING, 1700000400000L, 20);
        String text = PhoneDataProvider.pdfText(generate(open("Bank", "12345"), R.id.only_dialedCalls).get(0));
        assertTrue(text.contains("00:00:20"));
        assertFalse(text, text.contains("2015550145"));
    }

    @Test
    public void aShortNumberStoredWithASpaceGetsItsOwnCallsAndSmsOnly() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        // With a stored country code, the spaced national number must match both the call and the
        // SMS stored in unspaced form, but not a message from another number in the same country.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("2digitCountryCode", "DE").commit();
        PhoneDataProvider.addCall("0301234", PhoneDataProvider.INCOMING, 1700000400000L, 20);
        PhoneDataProvider.addSms(3, "0301234", "Berlin here", 1700000400000L, 1);
        PhoneDataProvider.addSms(4, "+4989551234", "Munich here", 1700000500000L, 1);
        String text = PhoneDataProvider.pdfText(generate(open("Berlin Office", "030 1234"), R.id.printComplete_log).get(0));
        assertTrue(text, text.contains("00:00:20") && text.contains("Berlin here"));
        assertFalse(text, text.contains("Munich here"));
    }

    @Test
    public void smsOfAPhoneInGerman() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        Locale locale = Locale.getDefault();
        // The default locale is switched for the report and restored in finally, so later tests do
        // not run in German.
        Locale.setDefault(Locale.GERMANY);
        try {
            String sms = PhoneDataProvider.pdfText(generate(open("Alice Smith", PhoneDataProvider.ALICE), R.id.only_receivedCalls).get(0));
            assertTrue(sms, sms.contains("Hi from Alice") && sms.contains("Hello Alice"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void coverPageAndSignatureWhenTicked() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        // The cover page and signature need premium. The signature PNG is written where
        // ExportStorage points, at an odd 37x23 size so it can be picked out among the PDF's
        // images.
        PremiumChecker.setPremium(app, true);
        File signature = new File(ExportStorage.getSignatureFilePath(app));
        signature.getParentFile().mkdirs();
        Bitmap ink = Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888);
        ink.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(signature)) {
            ink.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Specific_Contact screen = open("Alice Smith", PhoneDataProvider.ALICE);

        CheckBox cover = screen.findViewById(R.id.premium_includeFrontPageCheckBox);
        cover.setChecked(true);
        // Ticking the cover box must launch a configuration screen for result. The test answers it
        // directly with a ThemeModel under userSelectedModel instead of running that screen.
        Intent configure = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(configure, shadowOf(screen).getNextStartedActivity());
        ThemeModel theme = new ThemeModel();
        theme.setImageRes(R.drawable.contact_pdf1);
        theme.setWidth(100);
        theme.setHeight(100);
        theme.setTitle("Family chats 2024");
        shadowOf(screen).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra("userSelectedModel", theme));
        ((CheckBox) screen.findViewById(R.id.premium_screen_eSignature)).setChecked(true);

        Intent viewer = generate(screen, R.id.only_receivedCalls).get(0);
        String text = PhoneDataProvider.pdfText(viewer);
        System.out.println(text);
        int title = text.indexOf("Family chats 2024");
        // The theme title must appear, and before the conversation heading, which places the cover
        // page first.
        assertTrue(title >= 0 && title < text.indexOf("Conversation with Alice Smith"));
        assertTrue(PhoneDataProvider.pdfImageSizes(viewer.getStringExtra("filePath")).contains("37x23"));
    }

    @Test
    public void storedCountryCodeMatchesNationalNumbersWithoutASim() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        // The stored GB code must let the contact's national number match the call logged in
        // international form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("2digitCountryCode", "GB").commit();
        Specific_Contact screen = open("Dave Brown", PhoneDataProvider.DAVE);
        String text = PhoneDataProvider.pdfText(generate(screen, R.id.only_dialedCalls).get(0));
        assertTrue(text.contains("+442079460018") && text.contains("00:00:42"));
    }

    @Test
    public void refusedPermissionAndBePremiumMenu() {
        Specific_Contact screen = open("Alice Smith", PhoneDataProvider.ALICE);
        ((EditText) screen.findViewById(R.id.input_fileName)).setText("report");
        screen.findViewById(R.id.generatePDF).performClick();
        // Generating without permissions asks for READ_SMS first. Denying it must toast the
        // message and leave no PDF in the cache directory.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.read_sms_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getCacheDir().listFiles((dir, file) -> file.endsWith(".pdf")).length);

        // The menu's feelPremium entry must open the subscription screen.
        shadowOf(screen).clickMenuItem(R.id.feelPremium);
        assertEquals(Subscription_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
