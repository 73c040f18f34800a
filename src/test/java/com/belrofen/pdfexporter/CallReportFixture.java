package com.belrofen.pdfexporter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.test.core.app.ApplicationProvider;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fakes of the platform's call-log and contacts providers, and the waits and reads the call report tests share. */
final class CallReportFixture {

    /** content://call_log/calls: keeps inserted rows and answers selections of the form "(type= 3 OR type= 5) AND date >= F AND date <= T". */
    public static class CallsProvider extends ContentProvider {
        static final String[] COLUMNS = {"_id", "number", "date", "type", "duration"};
        final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new Object[]{rows.size() + 1L, values.getAsString("number"), values.getAsLong("date"),
                    values.getAsInteger("type"), values.getAsLong("duration")});
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> hits = new ArrayList<>();
            for (Object[] row : rows) {
                if (selection == null || new Where(selection, row).expr()) hits.add(row);
            }
            if (sortOrder != null && sortOrder.trim().equalsIgnoreCase("date DESC")) {
                hits.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
            }
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] row : hits) cursor.addRow(row);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /** A small SQL WHERE evaluator: OR of ANDs of "column op number" and parentheses, as SQLite reads them. */
        static final class Where {
            final List<String> tokens = new ArrayList<>();
            final Object[] row;
            int at;

            Where(String sql, Object[] row) {
                Matcher m = Pattern.compile("\\(|\\)|>=|<=|=|<|>|\\w+").matcher(sql);
                while (m.find()) tokens.add(m.group());
                this.row = row;
            }

            boolean expr() {
                boolean value = term();
                while (at < tokens.size() && tokens.get(at).equalsIgnoreCase("OR")) { at++; value |= term(); }
                return value;
            }

            boolean term() {
                boolean value = factor();
                while (at < tokens.size() && tokens.get(at).equalsIgnoreCase("AND")) { at++; value &= factor(); }
                return value;
            }

            boolean factor() {
                if (tokens.get(at).equals("(")) { at++; boolean v = expr(); at++; return v; }
                long left = ((Number) row[java.util.Arrays.asList(COLUMNS).indexOf(tokens.get(at++))]).longValue();
                String op = tokens.get(at++);
                long right = Long.parseLong(tokens.get(at++));
                switch (op) {
                    case "=": return left == right;
                    case ">=": return left >= right;
                    case "<=": return left <= right;
                    case "<": return left < right;
                    default: return left > right;
                }
            }
        }
    }

    /** content://com.android.contacts/phone_lookup/NUMBER: the display name of the contacts the test named. */
    public static class ContactsProvider extends ContentProvider {
        static final Map<String, String> NAMES = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "_id"});
            String name = NAMES.get(uri.getLastPathSegment());
            if (name != null) cursor.addRow(new Object[]{name, 7});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static final int INCOMING = 1, OUTGOING = 2, MISSED = 3, REJECTED = 5;

    /** Registers both providers; one contact, "Alice Example", owns +15550001. */
    static void install() {
        Robolectric.setupContentProvider(CallsProvider.class, "call_log");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsProvider.NAMES.clear();
        ContactsProvider.NAMES.put("+15550001", "Alice Example");
    }

    static void putCall(String number, int type, long date, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        values.put("duration", durationSeconds);
        ApplicationProvider.getApplicationContext().getContentResolver().insert(Uri.parse("content://call_log/calls"), values);
    }

    /** The moment daysAgo days before today at hour:minute, local time. */
    static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The day as the screens' date fields show it ("dd-MMM-yyyy"). */
    static String day(int daysAgo) {
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(at(daysAgo, 12, 0));
    }

    /** The screens' default start date: this day one year ago. */
    static String yearAgo() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(c.getTime());
    }

    /** Idles the main looper until the activity has started one of the given class; earlier starts are returned too, in order. */
    static List<Intent> waitForStart(Activity activity, Class<?> target) {
        List<Intent> started = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                started.add(intent);
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                    return started;
                }
            }
            sleep();
        }
        fail("no " + target.getSimpleName() + " started; started: " + started);
        return started;
    }

    /** Idles the main looper until the condition holds (the screens' AsyncTasks run on worker threads). */
    static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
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

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private CallReportFixture() {
    }
}
