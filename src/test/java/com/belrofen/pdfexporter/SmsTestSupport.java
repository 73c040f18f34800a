package com.belrofen.pdfexporter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** Test providers for content://sms and the contacts phone lookup, and waits and PDF reading. */
class SmsTestSupport {

    static final String ALICE = "+15550001", UNKNOWN = "+15550002", BOB = "+15550003";

    /** content://sms over SQLite. SQLiteQueryBuilder wraps the selection in parentheses, as the real provider does. */
    public static class FakeSmsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = new SQLiteOpenHelper(getContext(), null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase d) {
                    d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                            + " date INTEGER, type INTEGER, read INTEGER DEFAULT 1, person INTEGER, seen INTEGER DEFAULT 1,"
                            + " service_center TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase d, int o, int n) {
                }
            }.getWritableDatabase();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            enforce(getContext(), Manifest.permission.READ_SMS);
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("sms");
            return builder.query(db, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** PhoneLookup: names the numbers put in NAMES. */
    public static class FakeContactsProvider extends ContentProvider {
        static final Map<String, String> NAMES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            enforce(getContext(), Manifest.permission.READ_CONTACTS);
            MatrixCursor cursor = new MatrixCursor(projection);
            String name = NAMES.get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[]{name, null});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The platform providers refuse a caller without their permission. */
    static void enforce(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    static FakeSmsProvider sms;

    /** Registers both providers; Alice and Bob are contacts, UNKNOWN is not. */
    static void installProviders() {
        sms = Robolectric.setupContentProvider(FakeSmsProvider.class, "sms");
        FakeContactsProvider.NAMES.put(ALICE, "Alice");
        FakeContactsProvider.NAMES.put(BOB, "Bob");
        Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
    }

    /** type 1 = received, 2 = sent. */
    static void addSms(int thread, String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("thread_id", thread);
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        sms.insert(Uri.parse("content://sms"), values);
    }

    static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /** Lets the AsyncTasks on the thread pool finish, running the main looper meanwhile. */
    static void waitForTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String pdfText(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        StringBuilder text = new StringBuilder();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(extractor.getTextFromPage(page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    static int pdfImages(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        int images = 0;
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            if (object instanceof PdfStream && PdfName.IMAGE.equals(((PdfStream) object).get(PdfName.SUBTYPE))) {
                images++;
            }
        }
        reader.close();
        return images;
    }
}
