/*
 * Two static lookups on a picked Uri. getPath tries the file scheme, then the external-storage
 * documents provider, then a query for the DATA column. getFileName asks the provider for a
 * display name and falls back to the Uri's path. Both return null when nothing is found, but
 * getFileName passes on a URISyntaxException for a Uri it cannot parse.
 */
package com.belrofen.pdfexporter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns a picked file's Uri into a file-system path and a display name, for the two backup
 * restore screens.
 */
public class UriPathResolver {

    /**
     * The path of a file Uri, of a primary external-storage document, or the DATA column a
     * content provider gives; null when none of them is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // A document id has the form volume:relative path. The limit of 2 keeps any later
            // colons in the path, so primary:Backups/a:b.xml splits into primary and
            // Backups/a:b.xml.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Documents on any volume other than primary give null rather than a guessed path.
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                // For example, primary:Backups/calls.xml becomes the external storage root plus
                // /Backups/calls.xml.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Query errors and a missing DATA column are swallowed and give null;
        // getColumnIndexOrThrow throws inside the try when the column is absent.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The provider's display name for a content Uri, else the last segment of the Uri's path.
     */
    public static String getFileName(Context context, Uri uri) throws URISyntaxException {
        // Only content Uris are asked for a display name; a query that finds nothing or throws
        // IllegalArgumentException falls through to the path.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                }
            } catch (IllegalArgumentException e) {
            }
        }
        // Parsing the Uri's text again with java.net.URI decodes escaped characters in the path,
        // so a%20b.xml yields a b.xml.
        String path = new URI(uri.toString()).getPath();
        if (path == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so the whole path is returned; a path
        // ending in a slash gives an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
