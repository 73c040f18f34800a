/*
 * Robolectric tests for the Contacts export, where checkboxes pick the name, number and email
 * columns and the PDF lists the matching contact rows. setUp grants contacts access and seeds
 * sample people through PhoneDataProvider. generate fills the file name, taps Generate and returns
 * the intents started up to the viewer, and tests read the PDF text from those intents. Other
 * tests swap in a recording provider to check that every cursor is closed, and cover email
 * sharing, the file-location dialog and each kind of refusal.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        PhoneDataProvider.install(Manifest.permission.READ_CONTACTS);
        // The sample people, judging by the checks below, are Alice with a mobile number and an
        // email, Bob with home and work numbers, and Carol with only an email that is not linked
        // to her.
        PhoneDataProvider.addSamplePeople();
    }

    private Contacts open() {
        return Robolectric.buildActivity(Contacts.class).setup().get();
    }

    /**
     * setChecked sets the state directly, so tick gives the same result whatever the box showed
     * before.
     */
    private void tick(Contacts screen, int id, boolean checked) {
        ((CheckBox) screen.findViewById(id)).setChecked(checked);
    }

    private List<Intent> generate(Contacts screen, String fileName) throws Exception {
        ((EditText) screen.findViewById(R.id.input_fileName)).setText(fileName);
        screen.findViewById(R.id.generatePDF).performClick();
        return PhoneDataProvider.awaitViewer(screen);
    }

    @Test
    public void exportsEveryPhoneNumberWithNameAndType() throws Exception {
        Contacts screen = open();
        tick(screen, R.id.nameCheck, true);
        tick(screen, R.id.numberCheck, true);
        List<Intent> started = generate(screen, "my list");

        // Without email, only the viewer is started, and it opens a file written straight into the
        // cache folder.
        assertEquals(1, started.size());
        File pdf = new File(started.get(0).getStringExtra("filePath"));
        assertEquals(app.getCacheDir(), pdf.getParentFile());
        assertTrue(pdf.getName().startsWith("mylist"));
        String text = PhoneDataProvider.pdfText(started.get(0));
        System.out.println(text);
        assertTrue(text.contains("Name Number Type"));
        // Cells join with no separator in the extracted text, so each string is one row: name,
        // number, type.
        assertTrue(text.contains("Alice Smith" + PhoneDataProvider.ALICE + "Mobile"));
        assertTrue(text.contains("Bob Jones" + PhoneDataProvider.BOB_HOME + "Home"));
        assertTrue(text.contains("Bob Jones" + PhoneDataProvider.BOB_WORK + "Work"));
        // Carol has no phone number, so the number list leaves her out, and no email column
        // appears.
        assertFalse(text.contains("Carol"));
        assertFalse(text.contains("Email"));
    }

    @Test
    public void columnChoicesAndEmailMode() throws Exception {
        Contacts screen = open();
        tick(screen, R.id.nameCheck, false);
        tick(screen, R.id.numberCheck, true);
        String numbersOnly = PhoneDataProvider.pdfText(generate(screen, "numbers").get(0));
        // With names off, the empty name cell leaves a line that starts with a space before Bob's
        // work number.
        assertTrue(numbersOnly.contains("\n " + PhoneDataProvider.BOB_WORK + "Work"));
        assertFalse(numbersOnly.contains("Bob Jones"));

        tick(screen, R.id.nameCheck, true);
        tick(screen, R.id.numberCheck, false);
        tick(screen, R.id.emailCheck, true);
        // Choosing names and emails without numbers gives a Name and Email table that holds only
        // linked emails, so Carol is still missing.
        String linked = PhoneDataProvider.pdfText(generate(screen, "emails").get(0));
        assertTrue(linked.contains("Name Email"));
        assertTrue(linked.contains("Alice Smithalice@example.com"));
        assertFalse(linked.contains("Carol"));

        // Adding unlinked emails brings in Carol's address while keeping the linked ones.
        tick(screen, R.id.unlinkedEmails, true);
        String unlinked = PhoneDataProvider.pdfText(generate(screen, "emails").get(0));
        assertTrue(unlinked.contains("Carol Whitecarol@example.com"));
        assertTrue(unlinked.contains("Alice Smithalice@example.com"));
    }

    /** The contacts provider, keeping every cursor it hands out. */
    public static class ServedCursors extends PhoneDataProvider {
        /**
         * Static so the test can reach it, and copy-on-write so the export can add cursors while
         * the test thread is iterating the list.
         */
        static final List<Cursor> served = new CopyOnWriteArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, args, sortOrder);
            served.add(cursor);
            return cursor;
        }
    }

    @Test
    public void exportClosesEveryCursorItReads() throws Exception {
        // The list is static and outlives any single test, so it is cleared before this export
        // runs.
        ServedCursors.served.clear();
        // Registering under the "com.android.contacts" authority sends the export's queries to the
        // recording provider.
        Robolectric.setupContentProvider(ServedCursors.class, "com.android.contacts");
        generate(open(), "closed");
        // More than one cursor is expected, so the check covers more than a single query.
        assertTrue(ServedCursors.served.size() > 1);
        for (Cursor cursor : ServedCursors.served) assertTrue(cursor.isClosed());
    }

    @Test
    public void sendEmailSharesTheWrittenFileThenOpensTheViewer() throws Exception {
        Contacts screen = open();
        tick(screen, R.id.sendEmail, true);
        List<Intent> started = generate(screen, "shared");

        // With email on, the share chooser comes first and the viewer second.
        assertEquals(2, started.size());
        Intent send = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent grants read access, which the receiving app needs to open the content
        // Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.belrofen.pdfexporter.provider", stream.getAuthority());
        String written = new File(started.get(1).getStringExtra("filePath")).getName();
        assertEquals(written, stream.getLastPathSegment());
        // Reading one byte through the resolver shows that the Uri serves the written file, and
        // that the file is not empty.
        assertTrue(app.getContentResolver().openInputStream(stream).read() >= 0);
    }

    @Test
    public void whereAreMyFilesShowsTheFolderTheReportsGoTo() {
        Contacts screen = open();
        shadowOf(screen).clickMenuItem(R.id.whereIsMyFiles);
        TextView path = ShadowDialog.getLatestDialog().findViewById(R.id.filePathTemp);
        // The dialog shows the cache folder, the same place the exports above are written to.
        assertEquals(app.getCacheDir().getAbsolutePath(), path.getText().toString());
    }

    @Test
    public void refusesBadInputAndMissingPermission() {
        Contacts screen = open();
        EditText name = screen.findViewById(R.id.input_fileName);
        // "..." is empty once punctuation is removed, so the name field shows the incorrect-name
        // error.
        name.setText("...");
        screen.findViewById(R.id.generatePDF).performClick();
        assertEquals(app.getString(R.string.incorrect_fileName), name.getError().toString());

        name.setText("list");
        tick(screen, R.id.nameCheck, false);
        tick(screen, R.id.numberCheck, false);
        screen.findViewById(R.id.generatePDF).performClick();
        // With neither name nor number ticked, the error goes on the name checkbox.
        assertEquals(app.getString(R.string.chose_option), ((CheckBox) screen.findViewById(R.id.nameCheck)).getError().toString());

        // With contacts access now denied, Generate asks for READ_CONTACTS; the denial is
        // delivered with request code 1, and it shows a toast and leaves no PDF in the cache
        // folder.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        tick(screen, R.id.nameCheck, true);
        screen.findViewById(R.id.generatePDF).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.readContacts_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getCacheDir().listFiles((dir, file) -> file.endsWith(".pdf")).length);
    }
}
