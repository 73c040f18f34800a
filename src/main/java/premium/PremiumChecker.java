/*
 * Reads and writes one boolean through static methods that need only a Context, so any screen can
 * check the flag without holding state. The key is the running app's package name, so both sides
 * must run in the same app to agree on the key.
 */
package premium;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The premium (subscribed) flag. It lives where Subscription_Activity writes it and W2PDF_Activity reads it:
 * preferences file "e2pdf_w2pdf", key = the app's package name.
 */
public class PremiumChecker {

    public static final String PREFS_NAME = "e2pdf_w2pdf";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPremium(Context context) {
        // Returns false when the key was never written, so a fresh install is not premium.
        return preferences(context).getBoolean(context.getApplicationInfo().packageName, false);
    }

    public static void setPremium(Context context, boolean premium) {
        // commit() writes the file synchronously before returning, so a following isPremium
        // already sees the new value.
        preferences(context).edit().putBoolean(context.getApplicationInfo().packageName, premium).commit();
    }
}
