/*
 * Robolectric tests for ChatScreen, which shows one SMS thread and exports it as a PDF.
 * openAlicesThread seeds two threads, opens the screen on thread "1" with the contact's name and
 * number as extras, and waits for the background load. export fills the file name, taps Generate
 * and waits again. The tests check the first-open alert, message order and labels, the
 * drawn-signature round trip into the PDF, loading once SMS permission is granted, and the
 * refusals for a signature not yet drawn and an empty file name.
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
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * ALICE's messages are all in thread 1; UNKNOWN exists only in thread 2, so its text must
     * never reach Alice's export.
     */
    private static final String ALICE = "+15550001", UNKNOWN = "+15550002";

    private ChatScreen screen;

    @Before
    public void openAlicesThread() throws Exception {
        PhoneDataProvider.install(Manifest.permission.READ_SMS);
        // The last argument is the message type: in the list checks below, 1 shows the contact's
        // name and 2 shows "Me".
        addSms(1, ALICE, "Hi there", at(2024, 3, 1, 9, 0, 0), 1);
        addSms(1, ALICE, "Hello Alice", at(2024, 3, 1, 9, 5, 0), 2);
        addSms(2, UNKNOWN, "Your code is 1234", at(2024, 3, 2, 7, 0, 0), 1);
        // The body includes < and &, so the test checks these characters come through unchanged in
        // both the list and the PDF.
        addSms(1, ALICE, "I <3 this & that", at(2024, 3, 2, 8, 0, 0), 1);
        addSms(1, ALICE, "Bye", at(2024, 3, 3, 20, 0, 0), 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatScreen.class)
                .putExtra("threadID", "1").putExtra("name", "Alice").putExtra("number", ALICE);
        screen = Robolectric.buildActivity(ChatScreen.class, intent).setup().get();
        // The thread loads in the background, so the list is empty until pending tasks have run.
        waitForTasks();
    }

    private void export(String fileName) throws Exception {
        ((EditText) screen.findViewById(R.id.input_fileName)).setText(fileName);
        screen.findViewById(R.id.generatePDF).performClick();
        waitForTasks();
    }

    @Test
    public void showsTheThreadInOrderAndExportsItWithTheDrawnSignature() throws Exception {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the first-open alert stores 1 under "smsAlert" in the default preferences.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen).getInt("smsAlert", 0));

        ListView list = screen.findViewById(R.id.message_list);
        String[] labels = {"Alice", "Me", "Alice", "Me"};
        String[] bodies = {"Hi there", "Hello Alice", "I <3 this & that", "Bye"};
        assertEquals(4, list.getAdapter().getCount());
        // The four thread-1 messages appear in time order, alternating the contact's name and
        // "Me".
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.chat_label)).getText().toString());
            assertEquals(bodies[i], ((TextView) row.findViewById(R.id.chat_message_messageBody)).getText().toString());
        }

        screen.findViewById(R.id.add_signature).performClick();
        Intent draw = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateDigitalSignature.class.getName(), draw.getComponent().getClassName());
        // The test plays the signature screen: it writes a 37 by 23 PNG and returns its path under
        // "imagePath".
        File signature = new File(screen.getCacheDir(), "digitalSignature/eSignature.png");
        signature.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", signature);
        shadowOf(screen).receiveResult(draw, Activity.RESULT_OK, new Intent().putExtra("imagePath", signature.getPath()));
        CheckBox include = screen.findViewById(R.id.include_signature);
        // With a signature now drawn, the include box stays ticked.
        include.performClick();
        assertTrue(include.isChecked());
        screen.findViewById(R.id.sendEmail).performClick();

        export("chat with alice");

        // Two activities are started: the viewer, whose "filePath" extra is the written PDF, and
        // the email chooser.
        String path = shadowOf(screen).getNextStartedActivity().getStringExtra("filePath");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Uri attached = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(path).getName().startsWith("chatwithalice"));
        // The attachment must be the FileProvider Uri for exactly the file the viewer opens.
        assertEquals(FileProvider.getUriForFile(screen, "com.belrofen.pdfexporter.provider", new File(path)), attached);
        String text = PhoneDataProvider.pdfText(path);
        assertTrue(text.contains("Conversation with Alice( " + ALICE + " )"));
        // (?s) lets . cross line breaks, so this checks that all four bodies appear in the PDF in
        // thread order.
        assertTrue(text.matches("(?s).*Hi there.*Hello Alice.*I <3 this & that.*Bye.*"));
        assertFalse(text.contains("Your code"));
        // A 37x23 image in the PDF shows that the drawn signature was embedded.
        assertTrue(PhoneDataProvider.pdfImageSizes(path).contains("37x23"));
    }

    @Test
    public void loadsTheThreadOnceSmsPermissionIsGranted() throws Exception {
        // SMS access is denied before this screen opens, so it asks for READ_SMS instead of
        // loading.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatScreen.class)
                .putExtra("threadID", "1").putExtra("name", "Alice").putExtra("number", ALICE);
        ChatScreen fresh = Robolectric.buildActivity(ChatScreen.class, intent).setup().get();
        waitForTasks();
        assertEquals(Manifest.permission.READ_SMS, shadowOf(fresh).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        // Granting and then delivering the result with request code 1 loads the same four
        // messages.
        fresh.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForTasks();
        assertEquals(4, ((ListView) fresh.findViewById(R.id.message_list)).getAdapter().getCount());
    }

    @Test
    public void refusesAnEmptyFileNameAndASignatureNotYetDrawn() throws Exception {
        CheckBox include = screen.findViewById(R.id.include_signature);
        // Before any signature is drawn, the box will not stay ticked and a toast says why.
        include.performClick();
        assertFalse(include.isChecked());
        assertEquals("Add Signature First", ShadowToast.getTextOfLatestToast());

        // Punctuation and spaces only: the name is refused, and no PDF reaches the cache folder.
        export(" .!? ");
        assertEquals(screen.getString(R.string.incorrect_fileName), ((EditText) screen.findViewById(R.id.input_fileName)).getError().toString());
        assertEquals(0, PhoneDataProvider.pdfsIn(screen.getCacheDir()));
    }
}
