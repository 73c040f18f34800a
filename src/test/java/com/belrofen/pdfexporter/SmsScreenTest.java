/*
 * Exercises the SMS thread list screen against seeded contacts and messages: the @Before method
 * installs the provider and adds two named contacts plus four messages in three threads, one of
 * them from a number with no contact. Tests grant or deny READ_SMS and READ_CONTACTS, drive the
 * activity lifecycle, wait for background tasks, then read the rows back through rowNames. Rows
 * are expected only once both permissions are granted, either up front or through the two
 * permission callbacks in turn. The menu test covers the subscription, rating and premium-app
 * entries.
 */
package com.belrofen.pdfexporter;

import static com.belrofen.pdfexporter.PhoneDataProvider.addSms;
import static com.belrofen.pdfexporter.PhoneDataProvider.at;
import static com.belrofen.pdfexporter.PhoneDataProvider.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsScreenTest {

    private static final String ALICE = "+15550001", UNKNOWN = "+15550002", BOB = "+15550003";

    @Before
    public void messages() throws Exception {
        PhoneDataProvider.install();
        PhoneDataProvider.addContact("Alice", "0", null, ALICE, "2");
        PhoneDataProvider.addContact("Bob", "0", null, BOB, "2");
        addSms(1, ALICE, "Hi there", at(2024, 3, 1, 9, 0, 0), 1);
        addSms(1, ALICE, "Hello Alice", at(2024, 3, 1, 9, 5, 0), 2);
        // Thread 2 uses a number with no matching contact, so its row is expected to show the raw
        // number rather than a name.
        addSms(2, UNKNOWN, "Your code is 1234", at(2024, 3, 2, 10, 0, 0), 1);
        addSms(3, BOB, "See you", at(2024, 3, 3, 18, 0, 0), 2);
    }

    /**
     * RecyclerView only creates and binds child views during layout, so the list is measured and
     * laid out at exactly 1080 by 4000 pixels, tall enough for every row to be attached. The names
     * are then read from each child's userNameNumber text in display order. Rows beyond the
     * laid-out height would be missing from the result.
     */
    private static List<String> rowNames(SMS_screen screen) {
        RecyclerView list = screen.findViewById(R.id.id_ClassesD_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.userNameNumber)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsOneRowPerThreadWithContactNamesAndATapOpensTheChat() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // Only create runs here, and awaitWorker drains background work. The next assertion
        // therefore proves that creation alone shows no rows, even once that work is done.
        ActivityController<SMS_screen> opening = Robolectric.buildActivity(SMS_screen.class).create();
        PhoneDataProvider.awaitWorker();
        RecyclerView shown = opening.get().findViewById(R.id.id_ClassesD_RecyclerView);
        assertEquals(0, shown.getAdapter().getItemCount());
        // The remaining lifecycle steps and waitForTasks are what fill the list.
        SMS_screen screen = opening.start().postCreate(null).resume().visible().get();
        waitForTasks();

        assertEquals(Arrays.asList("Alice", UNKNOWN, "Bob"), rowNames(screen));
        RecyclerView list = screen.findViewById(R.id.id_ClassesD_RecyclerView);
        // The second row holds the unknown thread, and its body text must be that thread's
        // message.
        assertEquals("Your code is 1234", ((TextView) list.getChildAt(1).findViewById(R.id.messageBody)).getText().toString());

        // Tapping the third row must start ChatScreen with the thread id as a string, plus the
        // contact name and number from that row.
        list.getChildAt(2).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("threadID"));
        assertEquals("Bob", chat.getStringExtra("name"));
        assertEquals(BOB, chat.getStringExtra("number"));
    }

    @Test
    public void permissionsGrantedInTurnLoadTheThreadsOnce() throws Exception {
        SMS_screen screen = Robolectric.buildActivity(SMS_screen.class).setup().get();
        // With nothing granted, setup asks for READ_SMS first. Granting it through request code 1
        // must then trigger a separate request for READ_CONTACTS, which is answered with request
        // code 2.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForTasks();

        assertEquals(Arrays.asList("Alice", UNKNOWN, "Bob"), rowNames(screen));
        // Every dialog shown while loading must be dismissed once the threads are in, so the loop
        // checks all shown dialogs, not just the latest.
        for (Dialog loading : ShadowDialog.getShownDialogs()) {
            assertFalse(loading.isShowing());
        }
    }

    @Test
    public void refusedSmsPermissionSaysSoAndListsNothing() throws Exception {
        SMS_screen screen = Robolectric.buildActivity(SMS_screen.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        waitForTasks();

        // A denied READ_SMS answer must toast the permission message, leave the list empty and
        // never show a loading dialog.
        assertEquals(screen.getString(R.string.read_sms_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowNames(screen).size());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void premiumMenuOpensTheSubscriptionAndTheStorePages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        SMS_screen screen = Robolectric.buildActivity(SMS_screen.class).setup().get();
        waitForTasks();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.feelPremium));
        assertEquals(Subscription_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.rateusmenu));
        // The rate entry must open the store page for this package and record done under rateUs in
        // the default preferences.
        assertEquals("market://details?id=com.belrofen.pdfexporter", shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals("done", PreferenceManager.getDefaultSharedPreferences(screen).getString("rateUs", ""));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.tryPremium));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The premium entry only opens a confirmation dialog. Its positive button, once the looper
        // runs the posted click, opens the store page of the premium package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.belrofen.pdfexporterpremium", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
