/*
 * Serves test files through a content provider. add writes the bytes into a file in the given
 * folder, gives the file the next numeric id in a static map and returns a content URI ending in
 * that id. query, getType and openFile read that id back from the URI's last path segment. From it
 * they report the display name and size, the MIME type, or a read-only descriptor of the file. The
 * map is static and nothing removes entries, so ids keep counting across every add in one process.
 * The write operations are not supported and return null or 0.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Test fake of WhatsApp's export provider: serves the files of a chat export by content URI. */
public class WhatsAppShareProvider extends ContentProvider {
    static final String AUTHORITY = "com.whatsapp.provider.media";
    private static final Map<String, String[]> FILES = new HashMap<>(); // id -> {name, mime, path}

    /** Puts a file in the export and returns the URI WhatsApp would share for it. */
    static Uri add(File dir, String name, String mime, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Ids count from 1 by map size, so the third file added gets id 3 and a URI ending in
        // /item/3; with no removals, each new id is unused.
        String id = String.valueOf(FILES.size() + 1);
        FILES.put(id, new String[]{name, mime, file.getPath()});
        return Uri.parse("content://" + AUTHORITY + "/item/" + id);
    }

    private static String[] file(Uri uri) {
        // An id that was never added gives null here, so query, getType and openFile then throw a
        // NullPointerException instead of answering empty.
        return FILES.get(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        String[] f = file(uri);
        // One row: the name passed to add and the current length in bytes of the file it wrote.
        cursor.addRow(new Object[]{f[0], new File(f[2]).length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return file(uri)[1];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so the file always opens read-only.
        return ParcelFileDescriptor.open(new File(file(uri)[2]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
