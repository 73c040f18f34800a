/*
 * Looks the package up with the PackageManager; a NameNotFoundException leaves info null, and that
 * choice sends the user to the store's details page for that package id. Otherwise the package's
 * own launch intent is started. The outer catch wraps both branches, so any exception thrown by
 * startActivity ends the call without a message.
 */
package utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens an installed app, or its store page when the package is not installed. Any failure to
 * launch is swallowed.
 */
public class WhatsAppLauncher {

    public static void openApp(String appPackage, Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(appPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (info == null) { // not found app
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
            } else {
                // getLaunchIntentForPackage returns null for a package with no launcher activity;
                // that case also ends in the outer catch.
                activity.startActivity(pm.getLaunchIntentForPackage(appPackage));
            }
        } catch (Exception e) {

        }
    }
}
