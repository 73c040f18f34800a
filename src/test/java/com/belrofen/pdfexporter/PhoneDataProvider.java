/*
 * Stands in for the phone's own data during screen tests. install builds a new in-memory database
 * and registers this same class under the contacts, call log and SMS authorities, so all three
 * registered instances read and write the one static db. Tests call install first, then seed rows
 * with addSamplePeople or the add helpers, and only then build a screen. query, insert and delete
 * pick a table from the URI with table and check a permission before touching it. The screens'
 * AsyncTasks go to WORKER and are counted in running, which waitForTasks, awaitWorker and
 * awaitViewer poll; the remaining helpers read the PDFs the screens write, or compute and pick
 * dates.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test fake of the platform's contacts (with PhoneLookup), call log and SMS providers: one in-memory SQLite
 * database whose tables have the columns those providers answer with. Like the real ones it wraps the
 * selection in parentheses (SQLiteQueryBuilder), refuses a caller without the read permission (and the call
 * log's writers without WRITE_CALL_LOG), and gives an SMS inserted into content://sms/inbox or /sent that
 * box's type. Also the waits, date picks and PDF reads the screens' tests share.
 */
public class PhoneDataProvider extends ContentProvider {

    /**
     * Shared by every registered instance and by the static add helpers; it is null until the
     * first install, so adding rows before that throws NullPointerException.
     */
    static SQLiteDatabase db;

    /** Numbers of the sample people (addSamplePeople). */
    static final String ALICE = "+1 201-555-0123";
    static final String BOB_HOME = "201-555-0145";
    static final String BOB_WORK = "+1 201 555 0177";
    static final String DAVE = "020 7946 0018";

    /**
     * Call types as stored in calls.type; addSamplePeople adds one call of each.
     */
    static final int INCOMING = 1, OUTGOING = 2, MISSED = 3, REJECTED = 5;

    /** The screens' AsyncTasks run here, on a worker thread of the tests' own, so a test knows when they are done. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        // One thread only, so the screens' tasks run one at a time in the order they were started;
        // a daemon thread, so a stuck task cannot keep the test JVM alive.
        Thread thread = new Thread(runnable, "screen task");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Tasks handed to WORKER and not yet finished, including those still queued behind a running
     * one.
     */
    private static final AtomicInteger running = new AtomicInteger();

    /**
     * Registers empty providers, grants the permissions given and runs AsyncTasks on WORKER. Also empties
     * androidx FileProvider's static cache of roots, which would otherwise keep the data folder of the test
     * that ran first.
     */
    static void install(String... granted) throws ReflectiveOperationException {
        // Reaches the private static sCache map by reflection; being static, it outlives each
        // test's application unless it is cleared here.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Replaces the executor for every AsyncTask the screens start from now on.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is handed over, so running is never 0 while a task still
            // waits in WORKER's queue.
            running.incrementAndGet();
            WORKER.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Done in finally, so a task that throws still lowers the count and a waiting
                    // test does not hang until its deadline.
                    running.decrementAndGet();
                }
            });
        });
        // With no arguments this grants nothing, and the screens see their permission as missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // A database left by an earlier install is closed before it is replaced, so each install
        // starts empty.
        if (db != null) db.close();
        // A null path makes an in-memory database that lives only as long as this handle.
        db = SQLiteDatabase.create(null);
        // data1 holds the number and data2 its type, and each phone row repeats the contact's name
        // and starred flag.
        db.execSQL("create table phones(_id integer primary key, contact_id integer, display_name text, data1 text, data2 text, starred text, photo_uri text)");
        db.execSQL("create table emails(_id integer primary key, contact_id integer, data1 text)");
        db.execSQL("create table contacts(_id integer primary key, display_name text, has_phone_number text)");
        db.execSQL("create table calls(_id integer primary key, number text, date integer, type integer, duration integer)");
        // read and seen default to 1, so rows from addSms count as read and seen.
        db.execSQL("create table sms(_id integer primary key, thread_id integer, address text, body text, date integer, type integer,"
                + " read integer default 1, person integer, seen integer default 1, service_center text)");
        for (String authority : new String[]{"com.android.contacts", "call_log", "sms"}) {
            // One registration per authority; each creates its own provider instance, all backed
            // by the static db.
            Robolectric.setupContentProvider(PhoneDataProvider.class, authority);
        }
    }

    /**
     * Alice (one mobile number, an email, starred), Bob (home and work numbers), Carol (an email only) and
     * Dave (a UK number stored in national form); calls of every type and SMS both ways.
     */
    static void addSamplePeople() {
        addContact("Alice Smith", "1", "alice@example.com", ALICE, "2");
        addContact("Bob Jones", "0", null, BOB_HOME, "1", BOB_WORK, "3");
        addContact("Carol White", "0", "carol@example.com");
        addContact("Dave Brown", "0", null, DAVE, "2");
        // The sample calls and messages are 60000 ms (one minute) apart, starting from this fixed
        // moment, so their order by date is known.
        long t = 1700000000000L;
        addCall("+12015550123", OUTGOING, t, 65);
        // 3725 seconds is 1 h 2 min 5 s, a duration past one hour; the missed and rejected calls
        // last 0.
        addCall("+12015550123", INCOMING, t + 60000, 3725);
        addCall("+12015550123", MISSED, t + 120000, 0);
        addCall("+12015550123", REJECTED, t + 180000, 0);
        // These call numbers are written without the spaces and dashes of the contacts' own
        // numbers.
        addCall("2015550145", INCOMING, t + 240000, 30);
        addCall("+442079460018", OUTGOING, t + 300000, 42);
        // Thread 1, Alice's, holds one received and one sent message; thread 2, Bob's, holds one
        // received.
        addSms(1, "+12015550123", "Hi from Alice", t, 1);
        addSms(1, "+12015550123", "Hello Alice", t + 60000, 2);
        addSms(2, "2015550145", "Bob here", t + 120000, 1);
    }

    /** A contact with its phones, given as number, type (1 home, 2 mobile, 3 work), number, type ... */
    static void addContact(String name, String starred, String email, String... phones) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // A contact with only an email, like Carol, gets has_phone_number "0" and no phone rows.
        contact.put("has_phone_number", phones.length > 0 ? "1" : "0");
        // The new contacts row id, counting from 1, becomes the contact_id of the contact's email
        // and phones.
        long id = db.insert("contacts", null, contact);
        if (email != null) db.execSQL("insert into emails(contact_id, data1) values(?,?)", new Object[]{id, email});
        // phones is read in pairs, so its length must be even; an odd length throws
        // ArrayIndexOutOfBoundsException at phones[i + 1].
        for (int i = 0; i < phones.length; i += 2) {
            db.execSQL("insert into phones(contact_id, display_name, data1, data2, starred) values(?,?,?,?,?)",
                    new Object[]{id, name, phones[i], phones[i + 1], starred});
        }
    }

    static void addCall(String number, int type, long date, long durationSeconds) {
        // date is in milliseconds and duration in seconds.
        db.execSQL("insert into calls(number, date, type, duration) values(?,?,?,?)", new Object[]{number, date, type, durationSeconds});
    }

    /** type 1 = received, 2 = sent. */
    static void addSms(int thread, String address, String body, long date, int type) {
        db.execSQL("insert into sms(thread_id, address, body, date, type) values(?,?,?,?,?)", new Object[]{thread, address, body, date, type});
    }

    private static String table(Uri uri) {
        // A URI without a path is treated as path "", which falls through to phones.
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Call log and SMS are chosen by authority alone, whatever the path; under
        // com.android.contacts the path decides.
        if ("call_log".equals(uri.getAuthority())) return "calls";
        if ("sms".equals(uri.getAuthority())) return "sms";
        if (path.startsWith("/data/emails")) return "emails";
        if (path.startsWith("/contacts")) return "contacts";
        // Every other path, such as /data/phones or /phone_lookup/<number>, maps to the phones
        // table.
        return "phones";
    }

    /** The platform providers refuse a caller without their permission. */
    private void enforce(String permission) {
        // In tests the caller is the app itself, so the permissions granted by install or by the
        // test decide.
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        // Reading needs READ_CALL_LOG, READ_SMS or READ_CONTACTS according to the table; emails
        // and contacts both fall under READ_CONTACTS.
        enforce(table.equals("calls") ? Manifest.permission.READ_CALL_LOG
                : table.equals("sms") ? Manifest.permission.READ_SMS : Manifest.permission.READ_CONTACTS);
        if (uri.getPath().startsWith("/phone_lookup/")) {
            // A lookup replaces the caller's selection and arguments with an exact match on the
            // stored number: /phone_lookup/ with "+1 201-555-0123" finds Alice, but the
            // digits-only form of her number finds nothing.
            selection = "data1 = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // There is no grouping and no having clause; the caller's sort order passes through
        // unchanged.
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).equals("calls")) enforce(Manifest.permission.WRITE_CALL_LOG);
        // Works on a copy of the values, so setting type below leaves the caller's object
        // untouched.
        ContentValues row = new ContentValues(values);
        if ("inbox".equals(uri.getLastPathSegment())) {
            row.put("type", 1);
        } else if ("sent".equals(uri.getLastPathSegment())) {
            row.put("type", 2);
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Only call log deletions need a write permission; SMS and contacts rows are deleted
        // without a check.
        if (table(uri).equals("calls")) enforce(Manifest.permission.WRITE_CALL_LOG);
        // Returns how many rows matched; a null selection deletes every row of the table.
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    /**
     * Lets the AsyncTasks the screen started finish on WORKER, the main looper still meanwhile (Robolectric's
     * resources and started-activity list are not made for two threads), then runs their onPostExecute; again
     * while that starts more.
     */
    static void waitForTasks() {
        // Fails after two minutes rather than hanging the run.
        long end = System.currentTimeMillis() + 120_000;
        do {
            // Waits without idling the main looper while WORKER is busy.
            while (running.get() > 0) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the screen's task did not finish");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Runs the onPostExecute calls that the finished tasks posted; if those start new
            // tasks, running rises above 0 again and the loop waits for them too.
            shadowOf(Looper.getMainLooper()).idle();
        } while (running.get() > 0);
    }

    /** Waits until the screen's tasks have run on WORKER, leaving their onPostExecute still queued on the main looper. */
    static void awaitWorker() throws InterruptedException {
        // Unlike waitForTasks, this gives up silently after two minutes and never idles the
        // looper, so the test must check the state itself.
        long end = System.currentTimeMillis() + 120_000;
        while (running.get() > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** Waits for the screen's tasks, then returns what the screen started, in order, which ends with PDFViewer. */
    static List<Intent> awaitViewer(Activity activity) {
        waitForTasks();
        List<Intent> started = new ArrayList<>();
        // Robolectric hands the started intents back newest first
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Inserting at the front turns newest-first into the order in which the screen started
            // them.
            started.add(0, next);
        }
        Intent last = started.isEmpty() ? null : started.get(started.size() - 1);
        // The last started intent must name PDFViewer explicitly; an empty list or an intent
        // without a component fails the same way, listing everything that was started.
        if (last == null || last.getComponent() == null || !last.getComponent().getClassName().equals(PDFViewer.class.getName())) {
            throw new AssertionError("PDFViewer was not opened; started: " + started);
        }
        return started;
    }

    /** The report the last started screen, PDFViewer, was given. */
    static String viewerFile(List<Intent> started) {
        // An empty list throws IndexOutOfBoundsException here rather than failing an assertion.
        Intent viewer = started.get(started.size() - 1);
        assertEquals(PDFViewer.class.getName(), viewer.getComponent().getClassName());
        return viewer.getStringExtra("filePath");
    }

    /** The text of every page of the PDF. */
    static String pdfText(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        StringBuilder text = new StringBuilder();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        // Pages are numbered from 1, and each page's text ends with a newline, so the pages stay
        // apart.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(extractor.getTextFromPage(page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    /** The text of every page of the PDF that the viewer intent names. */
    static String pdfText(Intent viewer) throws Exception {
        return pdfText(viewer.getStringExtra("filePath"));
    }

    /** The pixel sizes ("WxH") of the images in the PDF. */
    static List<String> pdfImageSizes(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        List<String> sizes = new ArrayList<>();
        // Walks every indirect object by number; object 0 is the cross-reference table's free
        // entry and is skipped.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            // Only streams whose /Subtype is /Image are counted, so fonts and page content are
            // left out.
            if (object instanceof PdfStream && PdfName.IMAGE.equals(((PdfStream) object).get(PdfName.SUBTYPE))) {
                PdfStream image = (PdfStream) object;
                // Width and height print as their numbers, giving e.g. "640x480", listed in
                // object-number order.
                sizes.add(image.get(PdfName.WIDTH) + "x" + image.get(PdfName.HEIGHT));
            }
        }
        reader.close();
        return sizes;
    }

    /** How many PDF files the folder holds. */
    static int pdfsIn(File dir) {
        // The suffix test is case-sensitive, and subfolders are not searched.
        File[] pdfs = dir.listFiles((d, name) -> name.endsWith(".pdf"));
        // listFiles returns null for a missing folder or for a path that is not a folder, and that
        // counts as 0.
        return pdfs == null ? 0 : pdfs.length;
    }

    /** The text's lines, trimmed. */
    static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        // split drops trailing empty strings, so text ending in newlines gives no empty last
        // lines, but blank lines in the middle stay as "".
        for (String line : text.split("\n")) lines.add(line.trim());
        return lines;
    }

    /** The text without white space: the extractor spaces table cells by their gaps, which this ignores. */
    static String flat(String text) {
        // Removes spaces, tabs and line breaks alike, e.g. "Bob  Jones\n" becomes "BobJones".
        return text.replaceAll("\\s", "");
    }

    /** The moment daysAgo days before today at hour:minute, local time. */
    static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // add rolls over month and year boundaries, so any daysAgo gives a valid day.
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The moment given, month 1 to 12, local time. */
    static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, milliseconds included, so equal arguments always give equal
        // times.
        calendar.clear();
        // Calendar months run from 0 to 11, hence month - 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /** The day as the screens' date fields show it ("dd-MMM-yyyy"). */
    static String day(int daysAgo) {
        // Only the day part is formatted, so the hour passed to at does not change the result.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(at(daysAgo, 12, 0));
    }

    /** The screens' default start date: this day one year ago. */
    static String yearAgo() {
        Calendar c = Calendar.getInstance();
        // add keeps the day in range, so a leap day maps to the last day of February one year
        // earlier.
        c.add(Calendar.YEAR, -1);
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(c.getTime());
    }

    /** Taps the date field and chooses the day daysAgo days before today in the picker it opens. */
    static void pickDate(Activity activity, int field, int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Calendar.MONTH is 0-based; adding 1 gives the 1-to-12 month the other overload expects,
        // and that overload subtracts it again.
        pickDate(activity, field, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** Taps the date field and chooses the day (month 1 to 12) in the picker it opens. */
    static void pickDate(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        // Lets the click's work run, so the picker is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The field must open a DatePickerDialog; any other dialog throws ClassCastException here.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        // Confirming with the positive button hands the date to the screen's listener, and the
        // final idle runs whatever that posts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
