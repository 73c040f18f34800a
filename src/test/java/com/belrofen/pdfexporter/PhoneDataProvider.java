package com.belrofen.pdfexporter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test fake of the platform's contacts, call log and SMS providers: one in-memory SQLite database
 * whose tables have the columns those providers answer with, filled with a few people: Alice (one
 * mobile number, an email, starred), Bob (home and work numbers), Carol (an email only) and Dave
 * (a UK number stored in national form); calls of every type and SMS both ways.
 */
public class PhoneDataProvider extends ContentProvider {

    static SQLiteDatabase db;

    static final String ALICE = "+1 201-555-0123";
    static final String BOB_HOME = "201-555-0145";
    static final String BOB_WORK = "+1 201 555 0177";
    static final String DAVE = "020 7946 0018";

    static void install() throws ReflectiveOperationException {
        // FileProvider keeps each authority's roots in a static cache, while each test gets new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("create table phones(_id integer primary key, contact_id integer, display_name text, data1 text, data2 text, starred text, photo_uri text)");
        db.execSQL("create table emails(_id integer primary key, contact_id integer, data1 text)");
        db.execSQL("create table contacts(_id integer primary key, display_name text, has_phone_number text)");
        db.execSQL("create table calls(_id integer primary key, number text, date text, type text, duration text)");
        db.execSQL("create table sms(_id integer primary key, thread_id text, address text, date text, body text, type text)");
        contact(1, "Alice Smith", "1", "alice@example.com", new String[]{ALICE, "2"});
        contact(2, "Bob Jones", "0", null, new String[]{BOB_HOME, "1"}, new String[]{BOB_WORK, "3"});
        contact(3, "Carol White", "0", "carol@example.com");
        contact(4, "Dave Brown", "0", null, new String[]{DAVE, "2"});
        long t = 1700000000000L;
        call("+12015550123", t, 2, 65);
        call("+12015550123", t + 60000, 1, 3725);
        call("+12015550123", t + 120000, 3, 0);
        call("+12015550123", t + 180000, 5, 0);
        call("2015550145", t + 240000, 1, 30);
        call("+442079460018", t + 300000, 2, 42);
        sms("1", "+12015550123", t, "Hi from Alice", 1);
        sms("1", "+12015550123", t + 60000, "Hello Alice", 2);
        sms("2", "2015550145", t + 120000, "Bob here", 1);
        for (String authority : new String[]{"com.android.contacts", "call_log", "sms"}) {
            Robolectric.setupContentProvider(PhoneDataProvider.class, authority);
        }
    }

    private static void contact(int id, String name, String starred, String email, String[]... phones) {
        db.execSQL("insert into contacts values(?,?,?)", new Object[]{id, name, phones.length > 0 ? "1" : "0"});
        if (email != null) db.execSQL("insert into emails(contact_id, data1) values(?,?)", new Object[]{id, email});
        for (String[] phone : phones) {
            db.execSQL("insert into phones(contact_id, display_name, data1, data2, starred) values(?,?,?,?,?)",
                    new Object[]{id, name, phone[0], phone[1], starred});
        }
    }

    private static void call(String number, long date, int type, int duration) {
        db.execSQL("insert into calls(number, date, type, duration) values(?,?,?,?)", new Object[]{number, date, type, duration});
    }

    private static void sms(String thread, String address, long date, String body, int type) {
        db.execSQL("insert into sms(thread_id, address, date, body, type) values(?,?,?,?,?)", new Object[]{thread, address, date, body, type});
    }

    private static String table(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/data/phones")) return "phones";
        if (path.startsWith("/data/emails")) return "emails";
        if (path.startsWith("/contacts")) return "contacts";
        if (path.startsWith("/calls")) return "calls";
        return "sms";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    /**
     * Waits until the screen's AsyncTask has dismissed the loading dialog shown at the tap, then returns
     * what the screen started, in order, which ends with PDFViewer.
     */
    static List<Intent> awaitViewer(Activity activity) throws InterruptedException {
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && loading.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        Intent last = started.isEmpty() ? null : started.get(started.size() - 1);
        if (last == null || last.getComponent() == null || !last.getComponent().getClassName().equals(PDFViewer.class.getName())) {
            throw new AssertionError("PDFViewer was not opened; started: " + started);
        }
        return started;
    }

    /** The text of every page of the PDF that the viewer intent names. */
    static String pdfText(Intent viewer) throws Exception {
        PdfReader reader = new PdfReader(viewer.getStringExtra("filePath"));
        StringBuilder text = new StringBuilder();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(extractor.getTextFromPage(page)).append('\n');
        }
        reader.close();
        return text.toString();
    }
}
