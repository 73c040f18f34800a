/*
 * Shares WhatsApp chat exports with the converter as content URIs served by WhatsAppShareProvider.
 * Each test waits for the activity's background scan, then checks what the screen shows or which
 * activity it starts. The parsed messages are read from the activity's private fields by
 * reflection. generate() types a file name, taps Generate and follows the PDFViewer intent to the
 * written file. It reads the file back with the com.lowagie PdfReader and text extractor, checking
 * the text order and finding embedded images by pixel size. Scanning and generating run off the
 * main thread, so every wait pairs real sleeps with main-looper idling.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.belrofen.pdfexporter.PDFViewer;
import com.belrofen.pdfexporter.R;
import com.belrofen.pdfexporter.Silky_signature_Activity;
import com.belrofen.pdfexporter.coverPage.FrontPageConfigurationActivity;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import model.ChatMessage;
import themes.ThemeModel;
import utils.ExportStorage;

@RunWith(RobolectricTestRunner.class)
public class W2PDF_ActivityTest {
    /** A WhatsApp "Export chat" text (Android, 12-hour clock): two senders, a two-line message, a link, a photo. */
    private static final String CHAT =
            "12/03/21, 10:15 am - Messages and calls are end-to-end encrypted. No one outside of this chat can read them.\n"
                    + "12/03/21, 10:16 am - Alice: Hi Bob, are we still on for tomorrow?\n"
                    + "12/03/21, 10:17 am - Bob: Yes! Let me check the route\n"
                    + "and I will call you back.\n"
                    + "12/03/21, 10:18 am - Bob: https://maps.example.com/route/42\n"
                    + "12/03/21, 10:19 am - Alice: IMG-20210312-WA0001.jpg (file attached)\n"
                    + "12/03/21, 10:20 am - Alice: See you there\n";

    private Application app;
    /**
     * The directory WhatsAppShareProvider.add writes the shared files into.
     */
    private File dir;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        dir = app.getCacheDir();
        // Registers the provider under its authority so the URIs returned by add resolve when the
        // activity opens them.
        Robolectric.setupContentProvider(WhatsAppShareProvider.class, WhatsAppShareProvider.AUTHORITY);
    }

    /**
     * Always named "WhatsApp Chat with Bob.txt". The screen shows this name without ".txt", as
     * checked at the first test.
     */
    private Uri text(String chat) throws Exception {
        return WhatsAppShareProvider.add(dir, "WhatsApp Chat with Bob.txt", "text/plain", chat.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encodes a blank RGB JPEG. Only its size matters, because hasImage finds embedded images by
     * width and height alone.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Shares the URIs to the converter as WhatsApp does and waits for the scan to finish. */
    private W2PDF_Activity share(Uri... uris) {
        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list of URIs is the form of a multi-file
        // share.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        W2PDF_Activity activity = Robolectric.buildActivity(W2PDF_Activity.class, intent).setup().get();
        // The wait ends when the private intentScanTask field is null (no scan was started) or its
        // AsyncTask status is FINISHED.
        waitUntil(() -> {
            AsyncTask<?, ?, ?> scan = (AsyncTask<?, ?, ?>) field(activity, "intentScanTask");
            return scan == null || scan.getStatus() == AsyncTask.Status.FINISHED;
        });
        return activity;
    }

    /**
     * getDeclaredField looks only at fields declared on the runtime class itself. A misspelt or
     * inherited name fails the test as an AssertionError.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types a name, taps Generate PDF and returns the text of the PDF the viewer is opened on. */
    private String generate(W2PDF_Activity activity, PdfReader[] readerOut) throws Exception {
        ((EditText) activity.findViewById(R.id.input_fileName)).setText("Chat with Bob");
        // Generation runs in the background, so the test waits until a started activity is queued.
        // It then takes that activity's intent, which also removes it from the queue.
        activity.findViewById(R.id.generatePDF).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), viewer.getComponent().getClassName());
        // The file path comes from the viewer intent's "filePath" extra. The reader goes out
        // through readerOut so callers can inspect embedded images after the text is returned.
        PdfReader reader = new PdfReader(viewer.getStringExtra("filePath"));
        readerOut[0] = reader;
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1, so the loop runs from 1 to getNumberOfPages inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }

    private static String text(W2PDF_Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs up to 300 rounds of idle plus a 50 ms sleep, about 15 seconds. On timeout it returns
     * quietly and the next assertion reports the failure. The final idle runs callbacks posted by
     * work that has just finished.
     */
    private static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each part is searched from the end of the previous match, so the parts must appear in the
     * given order without overlap. For example, "Bob" listed twice needs two separate occurrences.
     * In "a b a" with parts "a" and "a", the first is found at 0, from becomes 1, and the second
     * is found at 4.
     */
    private static void assertInOrder(String text, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue("missing in order: " + part, at >= 0);
            from = at + part.length();
        }
    }

    private static boolean hasImage(PdfReader reader, int width, int height) {
        // Object number 0 heads the free list, so the walk starts at 1. It matches image XObject
        // streams whose WIDTH and HEIGHT equal the requested size.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            if (object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE))
                    && ((PdfNumber) ((PRStream) object).get(PdfName.WIDTH)).intValue() == width
                    && ((PdfNumber) ((PRStream) object).get(PdfName.HEIGHT)).intValue() == height) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sharedChatExport_showsNameAndCount_andGeneratesPdfWithSendersMessagesAndPhoto() throws Exception {
        // The photo's file name matches the "IMG-20210312-WA0001.jpg (file attached)" line in
        // CHAT, which is how the message and the picture belong together.
        Uri photo = WhatsAppShareProvider.add(dir, "IMG-20210312-WA0001.jpg", "image/jpeg", jpeg(40, 30));
        W2PDF_Activity activity = share(text(CHAT), photo);

        assertEquals("WhatsApp Chat with Bob", text(activity, R.id.whatsAppFileName));
        // CHAT has six timestamped lines, but the screen's count is 5.
        assertEquals("5", text(activity, R.id.whatsAppMessageCount));

        PdfReader[] reader = new PdfReader[1];
        String pdf = generate(activity, reader);
        System.out.println("---- W2PDF text ----\n" + pdf);
        // Each message shows its sender before the text and its time after it. The two lines of
        // Bob's message stay together, and the photo message shows Alice and 10:19 am with no file
        // name.
        assertInOrder(pdf, "WhatsApp Chat with Bob",
                "Alice", "Hi Bob, are we still on for tomorrow?", "10:16 am",
                "Bob", "Yes! Let me check the route", "and I will call you back.",
                "Bob", "https://maps.example.com/route/42",
                "Alice", "10:19 am", "Alice", "See you there", "10:20 am");
        assertFalse("the photo replaces its file name", pdf.contains("WA0001"));
        assertTrue("the shared photo is embedded", hasImage(reader[0], 40, 30));
        assertTrue("non-premium header carries the disclaimer", pdf.contains(app.getString(R.string.disclaimer)));
    }

    @Test
    public void parserBranches_continuationLinkMissedCallAndTitle() throws Exception {
        // Seven timestamped lines cover these cases: three alternating senders, a message
        // continued over two untimestamped lines (one of them a link), a missed call, a timestamp
        // carrying seconds, and a closing message.
        W2PDF_Activity activity = share(text(
                "12/03/21, 10:15 am - Alice: first\n"
                        + "12/03/21, 10:16 am - Bob: second\n"
                        + "12/03/21, 10:17 am - Alice: third\n"
                        + "12/03/21, 10:18 am - Bob: Here is the place\n"
                        + "https://maps.example.com/place/7\n"
                        + "and the time\n"
                        + "12/03/21, 10:19 am - Alice: Missed voice call\n"
                        + "12/03/21, 10:20:05 am - Alice: Trip plan\n"
                        + "12/03/21, 10:21 am - Bob: done\n"));
        @SuppressWarnings("unchecked") List<ChatMessage> messages = (List<ChatMessage>) field(activity, "messages");

        // Seven messages from seven timestamped lines, because the two continuation lines join the
        // 10:18 message.
        assertEquals(7, messages.size());
        assertEquals("Here is the place\nhttps://maps.example.com/place/7\nand the time", messages.get(3).getMessage());
        // The time is kept as the date and clock text exactly as written, not converted.
        assertEquals("12/03/21, 10:18 am", messages.get(3).getTime());
        assertEquals("Bob", messages.get(3).getSender().trim());
        // The type value decides which side of the page a message sits on, so two different
        // senders must get different values.
        assertNotEquals("senders get opposite sides", messages.get(0).getType(), messages.get(1).getType());
        assertEquals("Missed voice call", messages.get(4).getMessage());
        // The line whose timestamp has seconds, "10:20:05", is kept with type -999, and its
        // "Alice:" prefix stays inside the message text.
        assertEquals(-999, messages.get(5).getType());
        assertEquals("Alice: Trip plan", messages.get(5).getMessage());
        assertEquals("done", messages.get(6).getMessage());

        String pdf = generate(activity, new PdfReader[1]);
        List<String> lines = new ArrayList<>();
        for (String line : pdf.split("\n")) {
            lines.add(line.trim());
        }
        // Lines are trimmed before matching. The line just before "Missed voice call" must not be
        // "Alice", which shows missed calls are drawn without a sender row.
        int missed = lines.indexOf("Missed voice call");
        assertNotEquals("a missed call has no sender row", "Alice", lines.get(missed - 1));
        assertInOrder(pdf, "and the time", "Missed voice call", "Alice: Trip plan", "Bob", "done");
    }

    @Test
    public void shareWithoutChatText_showsErrorDialog_thatClosesOrOpensTheGuide() throws Exception {
        Uri photo = WhatsAppShareProvider.add(dir, "IMG-20210312-WA0009.jpg", "image/jpeg", jpeg(10, 10));
        // A share holding only a photo has no chat text, so the scan ends in an error dialog. Its
        // negative button, labelled with R.string.ok, just dismisses it.
        W2PDF_Activity activity = share(photo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A fresh share brings up the dialog again. This time the positive button starts
        // AppStepByStepGuide.
        activity = share(WhatsAppShareProvider.add(dir, "IMG-20210312-WA0010.jpg", "image/jpeg", jpeg(10, 10)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppStepByStepGuide.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareWithVideo_goesToNotSupportedScreen() throws Exception {
        Uri video = WhatsAppShareProvider.add(dir, "VID-20210312-WA0002.mp4", "video/mp4", new byte[]{0, 0, 0, 24});
        // The chat gains a line attaching the shared video. The converter then starts
        // W2PDF_Media_NotSupported and relabels the generate button "Unable to Process".
        W2PDF_Activity activity = share(text(CHAT + "12/03/21, 10:21 am - Bob: VID-20210312-WA0002.mp4 (file attached)\n"), video);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(W2PDF_Media_NotSupported.class.getName(), next.getComponent().getClassName());
        assertEquals("Unable to Process", text(activity, R.id.generatePDF));
        // Builds the not-supported screen from the intent that was actually started, then checks
        // its action bar title.
        W2PDF_Media_NotSupported screen = Robolectric.buildActivity(W2PDF_Media_NotSupported.class, next).setup().get();
        assertEquals(app.getString(R.string.mediaNotSupportedTitle), screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void openWhatsApp_opensItsStorePageWhenNotInstalled() throws Exception {
        // No com.whatsapp package is registered in this test, so the button falls back to the
        // WhatsApp Play Store page.
        W2PDF_Activity activity = share(text(CHAT));
        activity.findViewById(R.id.openWhatsApp).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", intent.getDataString());
    }
    @Test
    public void coverPageAndESignature_areAddedToThePdf() throws Exception {
        W2PDF_Activity activity = share(text(CHAT));
        CheckBox signature = activity.findViewById(R.id.premium_screen_eSignature);
        // With no signature file saved yet, tapping the box starts Silky_signature_Activity and
        // leaves the box clear.
        signature.performClick();
        assertFalse("no signature saved yet: the box stays clear", signature.isChecked());
        assertEquals(Silky_signature_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Writes a 30x20 PNG where ExportStorage expects the signature. mkdirs creates the parent
        // directory first, because ImageIO.write does not. The next tap then checks the box.
        File saved = new File(ExportStorage.getSignatureFilePath(app));
        saved.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", saved);
        signature.performClick();
        assertTrue(signature.isChecked());

        // Ticking the front-page box starts FrontPageConfigurationActivity. receiveResult delivers
        // RESULT_OK with the theme under "userSelectedModel", the same key the picker returns.
        activity.findViewById(R.id.premium_includeFrontPageCheckBox).performClick();
        Intent configure = shadowOf(activity).getNextStartedActivity();
        assertEquals(FrontPageConfigurationActivity.class.getName(), configure.getComponent().getClassName());
        ThemeModel theme = new ThemeModel();
        theme.setTitle("Trip to Rome");
        theme.setImageRes(R.drawable.contact_pdf1);
        shadowOf(activity).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra("userSelectedModel", theme));

        PdfReader[] reader = new PdfReader[1];
        String pdf = generate(activity, reader);
        // The cover title comes before the chat title, and the 30x20 signature image is embedded
        // in the file.
        assertInOrder(pdf, "Trip to Rome", "WhatsApp Chat with Bob", "See you there");
        assertTrue("the signature image is embedded", hasImage(reader[0], 30, 20));
    }
}
