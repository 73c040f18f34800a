/*
 * Checks the SMS statistics report, which counts messages per day between a start and an end date
 * and writes them into a PDF. The fixtures place messages just outside both ends of the chosen
 * range, at the first and last instants inside it, and add one message of a third kind. The
 * expected counts thus show that the range is inclusive by whole day and that only two kinds are
 * counted. generate fills in the file name and taps the generate button, after which the tests
 * read the started intents, the PDF text or the cache directory.
 */
package com.belrofen.pdfexporter;

import static com.belrofen.pdfexporter.PhoneDataProvider.addSms;
import static com.belrofen.pdfexporter.PhoneDataProvider.at;
import static com.belrofen.pdfexporter.PhoneDataProvider.pickDate;
import static com.belrofen.pdfexporter.PhoneDataProvider.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SmsStatisticsTest {

    private static final String ALICE = "+15550001", BOB = "+15550003";

    private SMS_Statistics screen;

    @Before
    public void messagesAroundTheRange() throws Exception {
        PhoneDataProvider.install();
        addSms(1, ALICE, "before", at(2024, 2, 29, 23, 59, 0), 1);
        addSms(1, ALICE, "first second", at(2024, 3, 1, 0, 0, 0), 1);
        addSms(1, ALICE, "noon", at(2024, 3, 1, 12, 0, 0), 2);
        addSms(3, BOB, "a", at(2024, 3, 2, 10, 0, 0), 2);
        addSms(3, BOB, "b", at(2024, 3, 2, 11, 0, 0), 2);
        addSms(3, BOB, "c", at(2024, 3, 2, 12, 0, 0), 1);
        addSms(3, BOB, "draft", at(2024, 3, 2, 13, 0, 0), 3);
        addSms(1, ALICE, "late", at(2024, 3, 3, 23, 59, 30), 1);
        addSms(1, ALICE, "after", at(2024, 3, 4, 0, 0, 30), 2);
        // The activity is built after the messages are added, so it is created with every fixture
        // already present.
        screen = Robolectric.buildActivity(SMS_Statistics.class).setup().get();
    }

    private void generate(String fileName) throws Exception {
        ((EditText) screen.findViewById(R.id.input_fileName)).setText(fileName);
        screen.findViewById(R.id.generatePDF).performClick();
        waitForTasks();
    }

    @Test
    public void countsSentAndReceivedPerDayWithinTheRangeAndMailsThePdf() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        pickDate(screen, R.id.btn_startdate, 2024, 3, 1);
        pickDate(screen, R.id.btn_endDate, 2024, 3, 3);
        assertEquals("01-Mar-2024", ((TextView) screen.findViewById(R.id.btn_startdate)).getText().toString());
        // Ticking sendEmail is what makes generation start a share chooser after the viewer.
        screen.findViewById(R.id.sendEmail).performClick();

        generate("March report!");

        // The first started intent carries the PDF path and the second is the chooser, whose
        // wrapped intent must attach that same file through the package's FileProvider authority.
        String path = shadowOf(screen).getNextStartedActivity().getStringExtra("filePath");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Uri attached = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name keeps only the letters of the typed name, dropping the space and the
        // exclamation mark.
        assertTrue(new File(path).getName().startsWith("Marchreport"));
        assertEquals(FileProvider.getUriForFile(screen, "com.belrofen.pdfexporter.provider", new File(path)), attached);
        String text = PhoneDataProvider.pdfText(path);
        // Extracted PDF text breaks lines according to layout, so runs of whitespace are collapsed
        // to single spaces before whole phrases are matched.
        String flat = text.replaceAll("\\s+", " ");
        assertTrue(flat.contains("01-Mar-2024 To 03-Mar-2024"));
        // Within the range, kinds 1 and 2 each have three messages, and the kind-3 draft counts in
        // neither total.
        assertTrue(flat.contains("Total sentTotal received 3 3"));
        // Day rows run newest first. The last day shows a dash in one column because its only
        // in-range message is the late kind-1 one.
        assertTrue(flat.contains("Date SMS sentSMS received 03-Mar-2024 - 1 02-Mar-2024 2 1 01-Mar-2024 1 1 "));
    }

    @Test
    public void refusesAnEmptyFileNameAndStopsWhenSmsPermissionIsRefused() throws Exception {
        // A name made only of spaces and punctuation must set the field error and stop before any
        // permission request or PDF is written.
        generate(" .,; ");
        assertEquals(screen.getString(R.string.incorrect_fileName), ((EditText) screen.findViewById(R.id.input_fileName)).getError().toString());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(0, PhoneDataProvider.pdfsIn(screen.getCacheDir()));

        generate("report");
        assertEquals(Manifest.permission.READ_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        waitForTasks();
        assertEquals(screen.getString(R.string.read_sms_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PhoneDataProvider.pdfsIn(screen.getCacheDir()));
    }
}
