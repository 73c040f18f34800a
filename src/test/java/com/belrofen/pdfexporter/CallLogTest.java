/*
 * Robolectric tests that drive the CallLog screen from a seeded call history to a finished PDF.
 * setUp puts four recent calls and one very old call into the fake phone data through
 * PhoneDataProvider, and gives a contact to only one of the numbers. Most tests chain open,
 * generate and reportText: they fill the file name, pick a filter radio, tap Generate, wait for
 * the viewer to start and read the text back out of the PDF it was handed. The other tests check
 * the email chooser, the cover page and signature flows, input and permission refusals, a failed
 * write, the premium menu, ad placement and premium output.
 */
package com.belrofen.pdfexporter;

import static com.belrofen.pdfexporter.PhoneDataProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrofen.pdfexporter.coverPage.FrontPageConfigurationActivity;
import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import helpers.AppPreferenceHelper;
import premium.PremiumChecker;
import themes.ThemeModel;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    /**
     * The shared application, used to deny permissions, locate the cache folder where reports are
     * written and set preference flags.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        install(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Only +15550001 gets a contact, so only that row can show a name; rows for the other
        // numbers repeat the number in the name column.
        addContact("Alice Example", "0", null, "+15550001", "2");
        // Times of 00:10 and 23:50 sit at the edges of their days so the range test can tell
        // whole-day bounds from cut-off ones, and 125 s should print as 00:02:05.
        addCall("+15550001", OUTGOING, at(0, 0, 10), 125);
        addCall("+15550002", INCOMING, at(1, 23, 50), 61);
        addCall("+15550003", MISSED, at(2, 0, 10), 0);
        addCall("+15550004", REJECTED, at(3, 23, 50), 0);
        // At 800 days ago this call falls outside the default one-year range, so no default report
        // should list it.
        addCall("+15550009", OUTGOING, at(800, 12, 0), 30);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * clickable before a test touches them.
     */
    private CallLog open() {
        return Robolectric.buildActivity(CallLog.class).setup().get();
    }

    /** Types the file name, ticks the radio, taps Generate and returns what the activity started up to the viewer. */
    private List<Intent> generate(CallLog activity, String name, int radio) {
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText(name);
        // The radio is ticked before Generate so the chosen call type is the one the export reads.
        activity.findViewById(radio).performClick();
        activity.findViewById(R.id.generate_button).performClick();
        // The started intents come back in launch order, and the viewer's intent carries the path
        // of the written file.
        return awaitViewer(activity);
    }

    private String reportText(List<Intent> started) throws Exception {
        String path = viewerFile(started);
        // The path is the failure message, so a report written outside the cache folder shows
        // where it went.
        assertTrue(path, path.startsWith(app.getCacheDir().getPath()));
        return pdfText(path);
    }

    @Test
    public void generateAllCallsWritesTheTableNamingKnownNumbersAndOpensTheViewer() throws Exception {
        List<Intent> started = generate(open(), "my calls!", R.id.radio_all_calls);
        String path = viewerFile(started);
        String text = reportText(started);
        // Prints the extracted text so the expected row strings can be checked by eye when an
        // assertion fails.
        System.out.println(text);

        // Spaces and "!" are dropped from "my calls!", giving the prefix "mycalls"; only the
        // prefix is checked because the file name may carry more after it.
        assertTrue(new File(path).getName().startsWith("mycalls"));
        assertTrue(lines(text).contains("E2PDF Call Log Report"));
        assertTrue(lines(text).contains("Call Log"));
        // With no dates picked, the header runs from one year ago to today.
        assertTrue(lines(text).contains(yearAgo() + " to " + day(0)));
        // flat removes whitespace, so each row's cells join into one string: name, number, time,
        // duration and type in column order.
        String rows = flat(text);
        assertTrue(rows.contains("AliceExample+15550001" + flat(time(0, 0, 10)) + "00:02:05Dialed"));
        // a number no contact owns is named by itself
        assertTrue(rows.contains("+15550002+15550002" + flat(time(1, 23, 50)) + "00:01:01Received"));
        // Missed and rejected calls have a duration of 0, which prints as 00:00:00, and each keeps
        // its own type label.
        assertTrue(rows.contains("+15550003+15550003" + flat(time(2, 0, 10)) + "00:00:00Missed"));
        assertTrue(rows.contains("+15550004+15550004" + flat(time(3, 23, 50)) + "00:00:00Rejected"));
        assertFalse("older than the default year", rows.contains("+15550009"));
        // Calls are listed newest first: today's +15550001 comes before yesterday's +15550002, and
        // +15550003 (two days ago) before +15550004 (three days ago).
        assertTrue("newest first", rows.indexOf("+15550001") < rows.indexOf("+15550002") && rows.indexOf("+15550003") < rows.indexOf("+15550004"));
    }

    /**
     * Uses the same pattern and default locale as the report, so the expected cell matches on any
     * machine.
     */
    private static String time(int daysAgo, int hour, int minute) {
        return new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).format(at(daysAgo, hour, minute));
    }

    @Test
    public void eachTypeFilterKeepsOnlyItsCalls() throws Exception {
        // Each filter gets a fresh activity, so no radio or field state carries over from the
        // previous report.
        String dialed = reportText(generate(open(), "dialed", R.id.radio_dialed));
        assertTrue(dialed.contains("+15550001"));
        assertFalse(dialed.contains("+15550002") || dialed.contains("+15550003") || dialed.contains("+15550004"));

        // The missed filter keeps rejected calls as well as missed ones.
        String missed = reportText(generate(open(), "missed", R.id.radio_missed));
        assertTrue(missed.contains("+15550003") && missed.contains("+15550004"));
        assertFalse(missed.contains("+15550001") || missed.contains("+15550002"));

        String received = reportText(generate(open(), "received", R.id.radio_received));
        assertTrue(received.contains("+15550002"));
        assertFalse(received.contains("+15550001") || received.contains("+15550003") || received.contains("+15550004"));
    }

    @Test
    public void dateRangeKeepsWholeFirstAndLastDaysAndNothingOutside() throws Exception {
        CallLog activity = open();
        // Two days ago through one day ago: +15550002 (day 1 at 23:50) and +15550003 (day 2 at
        // 00:10) are inside only if both end days count whole, while day 0 and day 3 stay out.
        pickDate(activity, R.id.from_date, 2);
        pickDate(activity, R.id.to_date, 1);
        // The picker writes the chosen day into the button's label, in the same format day()
        // produces.
        assertEquals(day(2), ((TextView) activity.findViewById(R.id.from_date)).getText().toString());
        String text = reportText(generate(activity, "range", R.id.radio_all_calls));

        assertTrue(text.contains("+15550002") && text.contains("+15550003"));
        assertFalse(text.contains("+15550001") || text.contains("+15550004"));
    }

    @Test
    public void emailSharesTheWrittenFileAndTheViewerStillOpens() throws Exception {
        CallLog activity = open();
        // With the email box ticked, the first started intent is the share chooser and the viewer
        // follows it.
        activity.findViewById(R.id.email_check_box).performClick();
        List<Intent> started = generate(activity, "mail", R.id.radio_all_calls);

        assertEquals(Intent.ACTION_CHOOSER, started.get(0).getAction());
        // The chooser wraps the send intent under EXTRA_INTENT, and the attached file's Uri sits
        // in that intent's EXTRA_STREAM.
        Uri attachment = started.get(0).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served through the app's FileProvider authority, and its last segment
        // must match the file the viewer opens, so both point to the same PDF.
        assertEquals("com.belrofen.pdfexporter.provider", attachment.getAuthority());
        File pdf = new File(viewerFile(started));
        assertEquals(pdf.getName(), attachment.getLastPathSegment());
    }

    @Test
    public void chosenCoverPageComesFirst() throws Exception {
        CallLog activity = open();
        // Ticking the cover-page box starts the configuration screen for a result instead of
        // exporting.
        activity.findViewById(R.id.front_page_check_box).performClick();
        Intent config = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FrontPageConfigurationActivity.class.getName(), config.getComponent().getClassName());

        // Builds the model the configuration screen would send back under "userSelectedModel": a
        // 100 by 100 logo, a title and a theme type.
        ThemeModel theme = new ThemeModel();
        theme.setImageRes(R.drawable.app_logo);
        theme.setWidth(100);
        theme.setHeight(100);
        theme.setTitle("Quarterly Calls");
        theme.setThemeType("Centered Theme");
        shadowOf(activity).receiveResult(config, Activity.RESULT_OK, new Intent().putExtra("userSelectedModel", theme));
        String text = reportText(generate(activity, "cover", R.id.radio_all_calls));

        assertTrue(text.contains("Quarterly Calls"));
        // The cover title must come before the report header, which shows the cover page is the
        // first page.
        assertTrue(text.indexOf("E2PDF Call Log Report") > text.indexOf("Quarterly Calls"));
    }

    @Test
    public void signatureBoxWithoutStoredSignatureOpensTheSignatureScreen() {
        CallLog activity = open();
        activity.findViewById(R.id.signature_check_box).performClick();

        // With no stored signature, the box does not stay ticked; the signature screen opens
        // instead.
        assertFalse(((android.widget.CheckBox) activity.findViewById(R.id.signature_check_box)).isChecked());
        assertEquals(Silky_signature_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFileNameIsRefusedWithItsMessage() {
        CallLog activity = open();
        EditText name = activity.findViewById(R.id.name_edit_text);
        // The name is only spaces and punctuation, so nothing is left once those are removed, and
        // the name is refused.
        name.setText(" .#! ");
        activity.findViewById(R.id.generate_button).performClick();

        assertEquals(activity.getString(R.string.error_empty_name), String.valueOf(name.getError()));
        // The refusal happens before any permission request or launch, so nothing is started or
        // asked for.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusedCallLogPermissionSaysSoAndWritesNothing() {
        // READ_CALL_LOG is denied before the activity opens, so tapping Generate has to ask for
        // it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        CallLog activity = open();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("calls");
        activity.findViewById(R.id.generate_button).performClick();

        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric shows no permission dialog, so the denial is delivered by hand with the same
        // request code 3.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // No PDF is written after the denial.
        assertEquals(0, pdfsIn(app.getCacheDir()));
    }

    @Test
    public void aReportThatCannotBeWrittenSaysWhy() throws Exception {
        CallLog activity = open();
        // the storage cannot take the file: the cache folder is not a folder
        File cache = app.getCacheDir();
        // The cache folder is emptied, deleted and recreated as a plain file, so writing the
        // report there fails.
        for (File file : cache.listFiles()) file.delete();
        assertTrue(cache.delete() && cache.createNewFile());
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("calls");
        activity.findViewById(R.id.generate_button).performClick();
        // Lets the export's background work fail before the toast is read; its message names the
        // file, "calls".
        waitForTasks();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("calls"));
    }

    @Test
    public void bePremiumMenuOpensSubscription() {
        CallLog activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_premium);
        assertEquals(Subscription_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterVisitsShowTheAdLayoutUnlessTheSkipFlagIsSet() {
        // The first visit shows no ad layout, and the second visit does.
        assertNull(open().findViewById(R.id.native_ad_frame));
        CallLog second = open();
        // Runs pending main-thread work so the ad request can finish and its loading placeholder
        // can be hidden.
        shadowOf(Looper.getMainLooper()).idle();
        // the ad layout, whose loading placeholder goes once the request ends (the stand-in's ends in no fill)
        assertFalse(second.findViewById(R.id.ad_loading_view).isShown());

        // The skip flag hides the ad on the next visit only; opening the screen clears it, so it
        // reads false afterwards.
        AppPreferenceHelper.setSkipNativeAd(app, true);
        assertNull(open().findViewById(R.id.native_ad_frame));
        assertFalse(AppPreferenceHelper.shouldSkipNativeAd(app));
    }

    @Test
    public void premiumUserGetsNoMenuNoAdsAndNoBranding() throws Exception {
        PremiumChecker.setPremium(app, true);
        // This first open uses up the first visit, so the second open is a later visit that would
        // show the ad if the user were not premium.
        open();
        CallLog activity = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_premium));
        assertNull(activity.findViewById(R.id.native_ad_frame));

        String text = reportText(generate(activity, "premium", R.id.radio_all_calls));
        // Premium output drops the branded header line but keeps the "Call Log" title and all the
        // rows.
        assertFalse(text.contains("E2PDF Call Log Report"));
        assertTrue(lines(text).contains("Call Log"));
        assertTrue(text.contains("+15550004"));
    }
}
