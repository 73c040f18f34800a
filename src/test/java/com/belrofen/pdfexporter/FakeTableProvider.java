package com.belrofen.pdfexporter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Test fake of a platform table provider (call log, SMS): rows in memory, sorted by "date". */
public class FakeTableProvider extends ContentProvider {

    public final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) {
            columns.addAll(java.util.Arrays.asList(projection));
        } else {
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
        }
        List<ContentValues> sorted = new ArrayList<>(rows);
        if (sortOrder != null && sortOrder.startsWith("date")) {
            sorted.sort(Comparator.comparingLong(row -> row.getAsLong("date")));
            if (sortOrder.endsWith("DESC")) {
                java.util.Collections.reverse(sorted);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : sorted) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) {
                builder.add(row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = rows.size();
        rows.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The SMS provider: an insert into content://sms/inbox or /sent takes that box's type. */
    public static class Sms extends FakeTableProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            if ("inbox".equals(uri.getLastPathSegment())) {
                row.put("type", 1);
            } else if ("sent".equals(uri.getLastPathSegment())) {
                row.put("type", 2);
            }
            return super.insert(uri, row);
        }
    }
}
