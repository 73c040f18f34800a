/*
 * Both paths are rebuilt from getFilesDir() on every call, so nothing is cached. The directory is
 * not created here: whoever writes the PNG must create eSignature first, while readers only check
 * the file path.
 */
package utils;

import android.content.Context;

import java.io.File;

/**
 * Where the stored e-signature lives: a PNG in the app's own files directory, so no storage
 * permission is needed. Silky_signature_Activity writes it; SignatureHelper reads it.
 */
public class ExportStorage {

    public static String getSignatureDirectory(Context context) {
        return new File(context.getFilesDir(), "eSignature").getAbsolutePath();
    }

    public static String getSignatureFilePath(Context context) {
        return new File(getSignatureDirectory(context), "eSignature.png").getAbsolutePath();
    }
}
