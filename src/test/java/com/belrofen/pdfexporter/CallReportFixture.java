package com.belrofen.pdfexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.core.content.FileProvider;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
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

    /** The screens' AsyncTasks run here, on a worker thread of their own, so a test knows when they are done. */
    static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "call report task");
        thread.setDaemon(true);
        return thread;
    });

    static final int INCOMING = 1, OUTGOING = 2, MISSED = 3, REJECTED = 5;

    /**
     * Registers both providers; one contact, "Alice Example", owns +15550001. Also empties androidx FileProvider's static
     * cache of roots, which would otherwise keep the data folder of the test that ran first.
     */
    static void install() throws ReflectiveOperationException {
        ShadowPausedAsyncTask.overrideExecutor(WORKER);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://call_log/calls"), values);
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

    /**
     * Taps the button, waits for the screen's AsyncTask (its worker writes the PDF and starts the next screens) and its
     * onPostExecute, and returns every activity the screen started, in order.
     */
    static List<Intent> tapAndFinishTask(Activity activity, View button) {
        long done = WORKER.getCompletedTaskCount();
        button.performClick();
        // the main looper stays still meanwhile: Robolectric's resources and started-activity list are not made for two threads
        long end = System.currentTimeMillis() + 30000;
        while (WORKER.getCompletedTaskCount() <= done) {
            if (System.currentTimeMillis() > end) fail("the screen's task did not finish");
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Robolectric hands the started intents back newest first
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) started.add(0, intent);
        return started;
    }

    /** The report the last started screen, PDFViewer, was given. */
    static String viewerFile(List<Intent> started) {
        Intent viewer = started.get(started.size() - 1);
        assertEquals(PDFViewer.class.getName(), viewer.getComponent().getClassName());
        return viewer.getStringExtra("filePath");
    }

    /** Taps the date field and chooses the day daysAgo days before today in the picker it opens. */
    static void pickDate(Activity activity, int field, int daysAgo) {
        activity.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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

    /** The text's lines, trimmed. */
    static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) lines.add(line.trim());
        return lines;
    }

    /** The text without white space: the extractor spaces table cells by their gaps, which this ignores. */
    static String flat(String text) {
        return text.replaceAll("\\s", "");
    }

    /** The PDF files in the cache folder, where the screens write their reports. */
    static String[] reportsWritten() {
        return RuntimeEnvironment.getApplication().getCacheDir().list((dir, name) -> name.endsWith(".pdf"));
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
