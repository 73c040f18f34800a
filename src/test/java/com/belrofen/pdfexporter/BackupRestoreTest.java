/*
 * Robolectric tests of the call log and SMS backup screens: each test seeds rows straight into
 * PhoneDataProvider.db, drives a screen by tapping its buttons and answering its dialogs and file
 * picker, then checks the XML file written and the table rows after restore. Rows on both sides
 * become "a|b|c|" lines gathered in sets, so order never matters but every value must match as
 * text. Helpers read shadowOf(activity).getNextStartedActivity() right after each action, so the
 * activity they see is the one that action started, and idle() must follow every tap whose work
 * runs in the background. The SMS tests also switch the default SMS package to check that restore
 * asks for the role and gives it back.
 */
package com.belrofen.pdfexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * The four arrays pair up index by index: a table column and the XML element holding its
     * value, so rows() and fileRows() build comparable lines; for example the first call becomes
     * "5550101|1700000000000|65|1|" on both sides.
     */
    private static final String[] CALL = {"number", "date", "duration", "type"};
    private static final String[] SMS = {"address", "date", "body", "type", "read"};
    private static final String[] CALL_TAGS = {"phoneNumber", "dateTime", "callDuration", "logType"};
    private static final String[] SMS_TAGS = {"address", "messageTime", "messageBody", "messageType", "read"};

    @Before
    public void setUp() throws Exception {
        // Runs before every test; addRow and rows use db directly from a test's first line.
        PhoneDataProvider.install(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS);
    }

    @Test
    public void callLogBackupHoldsEachCallAndRestoreBringsThemBack() throws Exception {
        // Three calls with distinct numbers, durations and types, so a backup that dropped or
        // merged a row would change the set.
        addRow("calls", CALL, "5550101", 1700000000000L, 65, 1);
        addRow("calls", CALL, "5550102", 1700000100000L, 0, 3);
        addRow("calls", CALL, "5550103", 1700000200000L, 12, 2);
        // A snapshot taken before the backup; both the file's entries and the restored table must
        // equal it.
        Set<String> before = rows("calls", CALL);
        calllog_backup_restore_activity activity = start(calllog_backup_restore_activity.class);

        Intent created = backup(activity, R.id.callLogBackUpButton_xml);
        // The count must be 3, one per seeded call.
        assertResult(created, "BACKUP_CREATED", "CALL_LOG", 3);
        File file = new File(created.getStringExtra("CREATED_FILE_PATH"));
        // Each callLog element must carry its row's four values, for example 5550102 with duration
        // 0 and type 3.
        assertEquals(before, fileRows(file, "callLog", CALL_TAGS));

        // The log is emptied, so the final comparison passes only if restore wrote every row back.
        clear("content://call_log/calls");
        choose(activity, R.id.callLogRestoreChooseFile_xml, file);
        // The call log screen shows the chosen file's name in the view whose id is smsRestoreFile.
        assertEquals(file.getName(), text(activity, R.id.smsRestoreFile));
        activity.findViewById(R.id.callLogRestoreRestoreFile_xml).performClick();
        // Restore runs as background work; idle lets it finish before the next started activity is
        // read.
        idle();
        Intent restored = shadowOf(activity).getNextStartedActivity();
        assertResult(restored, "BACKUP_RESTORED", "CALL_LOG", 3);
        // After a restore CREATED_FILE_PATH carries the file's name, whereas after a backup it
        // held the full path.
        assertEquals(file.getName(), restored.getStringExtra("CREATED_FILE_PATH"));
        // The same set as before the backup: every column survives the round trip as text.
        assertEquals(before, rows("calls", CALL));
    }

    @Test
    public void resultScreenSaysWhatWasDoneAndSharesTheFile() throws Exception {
        // Only a root element is written; the assertions depend on the file's path, not its
        // entries.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "calls_1.xml");
        Files.write(file.toPath(), "<callLogBackUp/>".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupCreatedSuccessFully.class)
                .putExtra("CREATED_FILE_PATH", file.getPath()).putExtra("ACTION_TYPE", "BACKUP_CREATED")
                .putExtra("ACTION_SUB_TYPE", "SMS").putExtra("ITEM_COUNT", 7);
        Activity screen = Robolectric.buildActivity(BackupCreatedSuccessFully.class, intent).setup().get();
        // The message is built from the extras: sub-type "SMS", action "BACKUP_CREATED" and count
        // 7 give this sentence.
        assertEquals("SMS backup created with 7 items.", text(screen, R.id.backupResultMessage));
        assertEquals("Saved at: " + file.getPath(), text(screen, R.id.backupResultFile));

        screen.findViewById(R.id.backupResultShare).performClick();
        // The share tap starts a chooser; the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's provider authority, not a file URI, and
        // must end with the file's name.
        assertEquals("com.belrofen.pdfexporter.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/calls_1.xml"));
        assertEquals("text/xml", share.getType());
    }

    @Test
    public void smsBackupAndRestoreAsTheDefaultSmsAppThenTheRoleGoesBack() throws Exception {
        Set<String> before = addMessages();
        calllog_inbox_backup_restore_activity activity = start(calllog_inbox_backup_restore_activity.class);

        Intent created = backup(activity, R.id.smsBackUpButton_xml);
        assertResult(created, "BACKUP_CREATED", "SMS", 3);
        File file = new File(created.getStringExtra("CREATED_FILE_PATH"));
        // The body "Shopping:\nmilk\neggs" must keep both newlines through the XML for the sets to
        // match.
        assertEquals(before, fileRows(file, "chat", SMS_TAGS));

        clear("content://sms");
        // Another package is made the default SMS app, so restore has to ask for the role.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        Intent roleRequest = askToRestore(activity, file);
        // The default package is switched to this app before RESULT_OK is delivered, as a real
        // grant of the role would do.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_OK, null);
        idle();
        // All three seeded messages must be reported restored.
        assertResult(shadowOf(activity).getNextStartedActivity(), "BACKUP_RESTORED", "SMS", 3);
        assertEquals(before, rows("sms", SMS));

        // Leaving the screen must ask to return the default SMS role to the package that held it
        // before.
        activity.onBackPressed();
        Intent giveBack = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, giveBack.getAction());
        assertEquals("com.android.messaging", giveBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void smsRestoreWritesNothingWhenTheRoleIsNotGranted() throws Exception {
        addMessages();
        calllog_inbox_backup_restore_activity activity = start(calllog_inbox_backup_restore_activity.class);
        File file = new File(backup(activity, R.id.smsBackUpButton_xml).getStringExtra("CREATED_FILE_PATH"));
        clear("content://sms");

        Intent roleRequest = askToRestore(activity, file);
        // A cancelled role request must end the restore: no result screen opens and the emptied
        // table stays empty.
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(rows("sms", SMS).isEmpty());
    }

    @Test
    public void aFileThatIsNoBackupIsRefused() throws Exception {
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.xml");
        // Valid XML that holds no backup entries must be refused as soon as it is chosen.
        Files.write(notes.toPath(), "<notes><note>milk</note></notes>".getBytes());
        calllog_backup_restore_activity callScreen = start(calllog_backup_restore_activity.class);
        choose(callScreen, R.id.callLogRestoreChooseFile_xml, notes);
        assertEquals("Incorrect file", ShadowToast.getTextOfLatestToast());
        // The refused file is not kept, so Restore asks for a file first.
        callScreen.findViewById(R.id.callLogRestoreRestoreFile_xml).performClick();
        assertEquals("Please choose file first to start restore process", ShadowToast.getTextOfLatestToast());

        // a call log backup is no SMS backup
        addRow("calls", CALL, "5550101", 1700000000000L, 65, 1);
        // A real call log backup of one seeded call, then offered to the SMS screen.
        File callBackup = new File(backup(callScreen, R.id.callLogBackUpButton_xml).getStringExtra("CREATED_FILE_PATH"));
        calllog_inbox_backup_restore_activity smsScreen = start(calllog_inbox_backup_restore_activity.class);
        // Reset so the toast checked below comes from the SMS screen and not from the call log
        // screen.
        ShadowToast.reset();
        choose(smsScreen, R.id.smsRestoreChooseFile_xml, callBackup);
        assertEquals("Incorrect file", ShadowToast.getTextOfLatestToast());
        // The refused file's name is never shown, so the field stays empty.
        assertEquals("", text(smsScreen, R.id.smsRestoreFile));
    }

    @Test
    public void anEmptyCallLogGivesNoBackup() {
        calllog_backup_restore_activity activity = start(calllog_backup_restore_activity.class);
        // With no rows the backup opens no screen, so the returned intent is null and a dialog
        // says why.
        assertNull(backup(activity, R.id.callLogBackUpButton_xml));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No Call Log for Backup", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aDeliveredSmsIsStoredInTheInbox() {
        // SMS-DELIVER from 5550199, stamped 2026-12-16 10:30:00 UTC, its text in UCS-2
        byte[] text = "Shopping:\nmilk".getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, 7, (byte) 0x81, 0x55, 0x05, (byte) 0x91, (byte) 0xF9, 0, 8, 0x62, 0x21, 0x61, 0x01, 0x03, 0, 0, (byte) text.length};
        // The PDU is the header bytes followed by the UTF-16BE text; the header's last byte is the
        // text's length in bytes, 28 for these 14 characters.
        byte[] pdu = ByteBuffer.allocate(head.length + text.length).put(head).put(text).array();
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        // The delivery broadcast goes to the app; idle lets any storing it starts finish before
        // the table is read.
        RuntimeEnvironment.getApplication().sendBroadcast(deliver);
        idle();
        // Exactly one row must appear: the sender, the text with its newline, the time in
        // milliseconds and type 1, the inbox type.
        assertEquals(Collections.singleton("5550199|Shopping:\nmilk|1797417000000|1|"), rows("sms", new String[]{"address", "body", "date", "type"}));
    }

    // ---- helpers

    private Set<String> addMessages() {
        // Three messages over two addresses: a received one, a sent two-line one and an unread one
        // with read 0.
        addRow("sms", SMS, "5550201", 1700000000000L, "Hello there", 1, 1);
        addRow("sms", SMS, "5550201", 1700000300000L, "Shopping:\nmilk\neggs", 2, 1);
        addRow("sms", SMS, "5550202", 1700000600000L, "Unread note", 1, 0);
        // thread_id takes the address from its seventh character on, so 5550201 gives "1" and
        // 5550202 gives "2" and each address gets its own thread; every message is marked seen.
        PhoneDataProvider.db.execSQL("update sms set thread_id = substr(address, 7), seen = 1");
        // Read back from the table, so the set holds the text as stored rather than the inserted
        // values.
        return rows("sms", SMS);
    }

    /** Chooses the file, taps Restore and proceeds in the default-SMS dialog: returns the role request. */
    private static Intent askToRestore(Activity activity, File file) {
        choose(activity, R.id.smsRestoreChooseFile_xml, file);
        activity.findViewById(R.id.smsRestoreRestoreFile_xml).performClick();
        // Answers the dialog about the default SMS app; the role request starts only after it.
        clickPositive();
        Intent roleRequest = shadowOf(activity).getNextStartedActivity();
        // Fails the test unless restore asked for a role.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.getAction());
        return roleRequest;
    }

    private static void addRow(String table, String[] columns, Object... values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            // Every value is stored in its String form, for example 65 becomes "65", so rows()
            // reads back the same text.
            row.put(columns[i], String.valueOf(values[i]));
        }
        PhoneDataProvider.db.insert(table, null, row);
    }

    private static Set<String> rows(String table, String[] columns) {
        Set<String> set = new HashSet<>();
        // No selection and no order: all rows come back, and the set makes their order irrelevant.
        try (Cursor row = PhoneDataProvider.db.query(table, columns, null, null, null, null, null)) {
            while (row.moveToNext()) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // A null column appends "null", so a missing value still shows in the line.
                    line.append(row.getString(i)).append('|');
                }
                // Identical rows would merge into one entry; the seeded rows all differ, so the
                // counts still match.
                set.add(line.toString());
            }
        }
        return set;
    }

    private static void clear(String uri) {
        // No selection is passed, so every row under that URI is deleted through the content
        // resolver.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse(uri), null, null);
    }

    /** Reads a written backup file back: one line per entry element, with the given tags' texts. */
    private static Set<String> fileRows(File file, String entryTag, String[] tags) throws Exception {
        // Prints the whole XML to the test output so a failed comparison can be inspected.
        System.out.println(new String(Files.readAllBytes(file.toPath())));
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName(entryTag);
        Set<String> set = new HashSet<>();
        for (int i = 0; i < entries.getLength(); i++) {
            StringBuilder line = new StringBuilder();
            for (String tag : tags) {
                // Takes the first element with each tag inside the entry; a missing tag makes
                // item(0) null and fails the test with a NullPointerException.
                line.append(((Element) entries.item(i)).getElementsByTagName(tag).item(0).getTextContent()).append('|');
            }
            set.add(line.toString());
        }
        return set;
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the screen through create, start and resume, so its buttons are ready to
        // tap.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Names the backup, taps the backup button and returns the Intent of the screen it opened. */
    private static Intent backup(Activity activity, int buttonId) {
        ((EditText) activity.findViewById(R.id.input_fileName)).setText("my backup");
        activity.findViewById(buttonId).performClick();
        idle();
        // Null when the tap started no screen, as with an empty call log.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps "Choose file", proceeds in the instruction dialog and answers the picker with the file. */
    private static void choose(Activity activity, int buttonId, File file) {
        activity.findViewById(buttonId).performClick();
        // The picker starts only after the instruction dialog's positive button is pressed.
        clickPositive();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Answers the picker as the system would, returning a file URI of the chosen file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static void assertResult(Intent intent, String action, String subType, int count) {
        assertEquals(BackupCreatedSuccessFully.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getStringExtra("ACTION_TYPE"));
        assertEquals(subType, intent.getStringExtra("ACTION_SUB_TYPE"));
        // -1 as the default, so a missing ITEM_COUNT can never pass as a count.
        assertEquals(count, intent.getIntExtra("ITEM_COUNT", -1));
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so whatever the button starts completes before the caller reads
        // the result.
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the screen's tasks finish, then runs what they posted to the main thread. */
    private static void idle() {
        // Every wait in these tests goes through this one call, so no test sleeps for a fixed
        // time.
        PhoneDataProvider.waitForTasks();
    }
}
