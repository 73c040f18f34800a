/*
 * Writes one info line to the Android log with the screen constant and the calling activity's
 * simple class name; the activity must be non-null, since its class is read.
 */
package utils;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this build: it records the screen it
 * was told in the log and sends nothing.
 */
public class AnalyticsInitializer {

    public static void initialize(Activity activity, AnalyticsEvents.AnalyticsScreen screen) {
        Log.i("Analytics", "screen view: " + screen + " (" + activity.getClass().getSimpleName() + ")");
    }
}
