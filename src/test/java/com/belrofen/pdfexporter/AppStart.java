/*
 * Walks the app from its launcher activity: each loop builds the activity named by the last
 * started intent, prints it, optionally taps through the disclosure, then idles the main looper
 * until the screen starts another activity. The shared preferences copied in before the first
 * screen and saved back after the last one are the only state carried between runs. The walk stops
 * when a screen starts nothing within the wait or after ten screens.
 */
package com.belrofen.pdfexporter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does (the Application, then the manifest's MAIN/LAUNCHER activity), lets each
 * screen run and prints every screen reached. The app's preferences are kept in target/app-run between runs, so
 * a later run starts where the last one left off. With -Dagree=true the disclosure box is ticked and Continue tapped.
 * Not part of the test suite: run it with `mvn -q test -Dtest=AppStart` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Relative to the working directory the test process runs in.
     */
    private static final File SAVED = new File("target/app-run/shared_prefs");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Copying before the launcher activity is built means its onCreate already sees the saved
        // preferences.
        File prefs = new File(app.getDataDir(), "shared_prefs");
        copy(SAVED, prefs);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of ten screens stops screens that keep starting one another from looping
        // forever; a screen that starts nothing ends the walk early.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            print(activity);
            // Boolean.getBoolean reads the system property, so the taps happen only when run with
            // -Dagree=true.
            if (activity instanceof New_Data_disclosure_agreement && Boolean.getBoolean("agree")) {
                activity.<CheckBox>findViewById(R.id.agree_checkbox).performClick();
                // Printed again so the output shows the box ticked before Continue is tapped.
                print(activity);
                activity.findViewById(R.id.continue_button).performClick();
            }
            intent = null;
            // Up to 100 steps of 100 ms, 10 seconds of looper time in all, for the screen to start
            // its successor; a null intent at the end stops the outer loop.
            for (int waited = 0; intent == null && waited < 100; waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        // Saved only after the walk ends; an exception earlier skips this, so a failed run leaves
        // the saved preferences unchanged.
        copy(prefs, SAVED);
    }

    private static void print(Activity activity) {
        CharSequence title = activity.getTitle();
        // The action bar's title, when there is one, replaces the window title, since that is what
        // the screen shows.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        List<String> buttons = new ArrayList<>();
        collectButtons(activity.getWindow().getDecorView(), buttons);
        System.out.println("screen: " + activity.getClass().getSimpleName() + " | title: " + title + " | buttons: " + buttons);
    }

    private static void collectButtons(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CheckBox is tested before Button because CheckBox is a Button subclass and would
        // otherwise be listed without its tick mark.
        if (view instanceof CheckBox) {
            out.add((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
        } else if (view instanceof Button) {
            out.add(((Button) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        // listFiles returns null when the folder is missing, as on the first run, so nothing is
        // copied.
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            // Copies top-level files only, replacing same-named ones; files in the target that the
            // source lacks are left in place.
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
