/*
 * Reads and writes one boolean in the default shared preferences. A missing value reads as false,
 * so nothing is skipped until init runs.
 */
package helpers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The one-shot "skip the native-ad layout once" flag. init sets it for a new non-premium user; the
 * next screen that would show its ad layout shows its plain layout instead and clears it, and the
 * screens without an ad layout clear it when they open.
 */
public class AppPreferenceHelper {

    private static final String SKIP_NATIVE_AD = "skipNativeAd";

    public static void init(Context context) {
        setSkipNativeAd(context, true);
    }

    public static boolean shouldSkipNativeAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SKIP_NATIVE_AD, false);
    }

    public static void setSkipNativeAd(Context context, boolean skip) {
        // apply saves in the background; a read right after this already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SKIP_NATIVE_AD, skip).apply();
    }
}
