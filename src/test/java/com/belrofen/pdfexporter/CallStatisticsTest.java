/*
 * Robolectric tests for the Call_Statistics screen, which turns the seeded call log into a PDF of
 * duration totals, counts per call type and a day-by-day table. setUp seeds seven calls over the
 * last six days plus one 800 days back, chosen so every total has a known value. generate fills
 * the file name, taps Generate and waits for the viewer, and each test reads the PDF text from the
 * path in the viewer's intent. Other tests cover the date range, ad placement across visits, an
 * empty-name refusal and a denied call-log permission.
 */
package com.belrofen.pdfexporter;

import static com.belrofen.pdfexporter.PhoneDataProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import helpers.AppPreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class CallStatisticsTest {
    /**
     * The shared application, used to deny permissions, set the ad-skip flag and count PDFs in the
     * cache folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        install(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Worked totals: dialed time is 120+45 = 165 s (00:02:45) and received time is 60+30+10 =
        // 100 s (00:01:40); there are 2 dialed, 3 received, 1 missed and 1 rejected calls.
        addCall("+15550001", INCOMING, at(0, 9, 0), 60);
        addCall("+15550002", INCOMING, at(0, 8, 0), 30);
        addCall("+15550001", OUTGOING, at(0, 7, 0), 120);
        addCall("+15550003", MISSED, at(1, 23, 50), 0);
        addCall("+15550004", REJECTED, at(1, 9, 0), 0);
        addCall("+15550002", OUTGOING, at(1, 0, 10), 45);
        addCall("+15550005", INCOMING, at(5, 12, 0), 10);
        // This 999 s call is older than the default year, so it must not count in any total or day
        // row.
        addCall("+15550009", OUTGOING, at(800, 12, 0), 999);
    }

    private Call_Statistics open() {
        // setup() runs the full lifecycle, so the views exist before a test clicks them.
        return Robolectric.buildActivity(Call_Statistics.class).setup().get();
    }

    private List<Intent> generate(Call_Statistics activity, String name) {
        ((EditText) activity.findViewById(R.id.input_fileName)).setText(name);
        activity.findViewById(R.id.generatePDF).performClick();
        return awaitViewer(activity);
    }

    @Test
    public void generateWritesTotalsCountsAndDaysAndSharesTheFile() throws Exception {
        Call_Statistics activity = open();
        // The email box is ticked first, so the first started intent is the share chooser carrying
        // the file.
        activity.findViewById(R.id.sendEmail).performClick();
        List<Intent> started = generate(activity, "stats");
        String path = viewerFile(started);
        String text = pdfText(path);
        System.out.println(text);

        assertTrue(text.contains("Call Statistics, day by day"));
        assertTrue(text.contains(yearAgo() + " To " + day(0)));
        String tables = flat(text);
        // flat strips whitespace, so the two duration headers and their values read as one run.
        assertTrue("dialed and received durations", tables.contains("DialeddurationReceivedduration00:02:4500:01:40"));
        assertTrue("dialed, received, missed, rejected", tables.contains("TotaldialedTotalreceivedTotalmissedTotalrejected2311"));
        // Each day row lists dialed, received, missed and rejected counts, with "-" for zero:
        // today has 1 dialed and 2 received.
        assertTrue(tables.contains(day(0) + "12--"));
        // Yesterday has the 00:10 dialed call, the 23:50 missed call and the rejected call, so its
        // row reads 1-11.
        assertTrue(tables.contains(day(1) + "1-11"));
        assertTrue(tables.contains(day(5) + "-1--"));
        assertFalse(tables.contains(day(800)));
        // Day rows run newest first.
        assertTrue("newest day first", tables.indexOf(day(0)) < tables.indexOf(day(1)) && tables.indexOf(day(1)) < tables.indexOf(day(5)));

        Uri attachment = started.get(0).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        // The attachment's last path segment is the file name at the end of the viewer's path.
        assertTrue(path.endsWith(attachment.getLastPathSegment()));
    }

    @Test
    public void dateRangeLeavesOutCallsOutsideIt() throws Exception {
        Call_Statistics activity = open();
        pickDate(activity, R.id.btn_startdate, 1);
        // Start and end are both yesterday, so the range is that single whole day.
        pickDate(activity, R.id.btn_endDate, 1);
        List<Intent> started = generate(activity, "yesterday");
        String text = pdfText(viewerFile(started));

        // Within that day, 45 s of dialed time and no received time.
        assertTrue(flat(text).contains("Receivedduration00:00:4500:00:00"));
        // That day's counts are 1 dialed, 0 received, 1 missed and 1 rejected.
        assertTrue(flat(text).contains("Totalrejected1011"));
        assertFalse(text.contains(day(0)) || text.contains(day(5)));
    }

    @Test
    public void laterVisitsShowTheAdLayoutUnlessTheSkipFlagIsSet() {
        // Visits go: first visit, no ad; second, ad; skip flag set, no ad; then the flag reads
        // cleared and the next visit shows the ad again.
        assertNull(open().findViewById(R.id.fl_adplaceholder));
        assertNotNull(open().findViewById(R.id.fl_adplaceholder));
        AppPreferenceHelper.setSkipNativeAd(app, true);
        assertNull(open().findViewById(R.id.fl_adplaceholder));
        assertFalse(AppPreferenceHelper.shouldSkipNativeAd(app));
        assertNotNull(open().findViewById(R.id.fl_adplaceholder));
    }

    @Test
    public void emptyFileNameIsRefusedWithItsMessage() {
        Call_Statistics activity = open();
        EditText name = activity.findViewById(R.id.input_fileName);
        // A name of spaces only is refused with its field error, and nothing is started.
        name.setText("  ");
        activity.findViewById(R.id.generatePDF).performClick();

        assertEquals(activity.getString(R.string.incorrect_fileName), String.valueOf(name.getError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedCallLogPermissionSaysSoAndWritesNothing() {
        // The permission is denied before open, so Generate asks for it with request code 3.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        Call_Statistics activity = open();
        ((EditText) activity.findViewById(R.id.input_fileName)).setText("stats");
        activity.findViewById(R.id.generatePDF).performClick();

        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial toast uses the readContacts_permission string, even though READ_CALL_LOG is
        // the permission asked for.
        assertEquals(activity.getString(R.string.readContacts_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pdfsIn(app.getCacheDir()));
    }
}
