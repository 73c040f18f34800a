/*
 * Runs Robolectric tests of SignatureHelper's cover page and signature output. export builds a
 * real PDF with the com.lowagie classes: a cover page, a report line, then addSignature. It is
 * read back with PdfReader and checked by page count, extracted text and the number of image
 * XObjects on each page. theme builds a ThemeModel with fixed placement and font, so only the
 * type, image and title vary between tests. titleStart instead records paragraph start positions
 * through a page event, to measure how far the title moves with the theme's top. Only the first
 * test saves a signature, through the signature pad activity.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belrofen.pdfexporter.R;
import com.belrofen.pdfexporter.SignaturePadsTest;
import com.belrofen.pdfexporter.Silky_signature_Activity;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import themes.ThemeModel;

@RunWith(RobolectricTestRunner.class)
public class SignatureHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ThemeModel theme(String type, int image, String title) {
        ThemeModel theme = new ThemeModel();
        theme.setThemeType(type);
        theme.setImageRes(image);
        // Fixed placement values; only the top is changed, by the tests that measure or stress the
        // title's position.
        theme.setTop(220);
        theme.setWidth(170);
        theme.setHeight(160);
        theme.setFontPath("assets/fonts/LoversQuarrel.ttf");
        theme.setFontSize(55f);
        theme.setTitle(title);
        theme.setDescription("Since 2019");
        return theme;
    }

    /** Writes a cover page, a line of report and the signature; returns the file. */
    private File export(ThemeModel theme, boolean withWriter, boolean signature) throws Exception {
        // Every export overwrites the same cache file, so a returned File only holds the latest
        // export.
        File file = new File(context.getCacheDir(), "cover.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        Font font = new Font(Font.HELVETICA, 14);
        // Covers both addFrontPage overloads; only the full-page background test passes the
        // writer.
        if (withWriter) {
            SignatureHelper.addFrontPage(document, theme, context, font, writer);
        } else {
            SignatureHelper.addFrontPage(document, theme, context, font);
        }
        // The page-2 assertions expect this paragraph on page 2, so they rely on addFrontPage
        // ending the cover page.
        document.add(new Paragraph("Report body"));
        // The signature flag alone does not decide whether an image is added; a stored signature
        // is also needed, as the last test checks.
        SignatureHelper.addSignature(context, signature, document);
        document.close();
        return file;
    }

    private static int images(PdfReader reader, int page) {
        // Counts only XObjects whose subtype is Image, so form XObjects are skipped; a page whose
        // resources hold no XObject dictionary counts 0.
        PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        int count = 0;
        if (xObjects != null) {
            for (PdfName name : xObjects.getKeys()) {
                if (PdfName.IMAGE.equals(xObjects.getAsStream(name).getAsName(PdfName.SUBTYPE))) count++;
            }
        }
        return count;
    }

    @Test
    public void coverPageComesFirstAndTheStoredSignatureLast() throws Exception {
        // Draws on the real signature pad and presses its save button, so hasSignature sees a
        // signature stored as a user would leave it.
        Silky_signature_Activity pad = Robolectric.buildActivity(Silky_signature_Activity.class).setup().get();
        SignaturePadsTest.draw(pad.findViewById(R.id.signature_pad));
        pad.findViewById(R.id.saveESignature).performClick();
        assertTrue(SignatureHelper.hasSignature(context));

        PdfReader reader = new PdfReader(export(theme("Centered Theme", R.drawable.front_pg_couple_love, "Our Story"), false, true).toString());
        PdfTextExtractor text = new PdfTextExtractor(reader);
        // Prints both pages' text to the test log for diagnosis; no assertion depends on it.
        System.out.println("PDF page 1: " + text.getTextFromPage(1) + " | page 2: " + text.getTextFromPage(2));

        assertEquals(2, reader.getNumberOfPages());
        assertTrue(text.getTextFromPage(1).contains("Our Story"));
        assertTrue(text.getTextFromPage(1).contains("Since 2019"));
        // The cover holds one image (the theme's); page 2 holds one image, the stored signature,
        // beside the text-only report line.
        assertEquals(1, images(reader, 1));
        assertTrue(text.getTextFromPage(2).contains("Report body"));
        assertEquals(1, images(reader, 2));
    }

    /** A centred theme's image and title start "top" points below the top margin. */
    @Test
    public void theTitleSitsLowerByTheThemesTop() throws Exception {
        // Measured twice, at top 0 and top 220: if top 0 starts the title at y 600, top 220 must
        // start it at y 380, a 220-point drop, give or take 0.01.
        assertEquals(220f, titleStart(0) - titleStart(220), 0.01f);
    }

    /** Under the largest centred top, a title that wraps to two lines and the description stay on page 1. */
    @Test
    public void aWrappedTitleKeepsTheCoverOnOnePage() throws Exception {
        ThemeModel theme = theme("Centered Theme", R.drawable.front_pg_couple_love, "Kettleby Household Calls");
        theme.setTop(310);
        PdfReader reader = new PdfReader(export(theme, false, false).toString());

        // Two pages means the cover did not spill over: one cover page, then the body; the
        // description found on page 1 shows it stayed with the wrapped title.
        assertEquals(2, reader.getNumberOfPages());
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Since 2019"));
    }

    /** Where the cover page's title paragraph starts, for a centred theme with the given top. */
    private float titleStart(int top) throws Exception {
        List<Float> starts = new ArrayList<>();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());
        // onParagraph reports the vertical position where each paragraph starts, in the order the
        // paragraphs are added.
        writer.setPageEvent(new PdfPageEventHelper() {
            @Override
            public void onParagraph(PdfWriter writer, Document document, float position) {
                starts.add(position);
            }
        });
        document.open();
        ThemeModel theme = theme("Centered Theme", R.drawable.front_pg_couple_love, "Our Story");
        theme.setTop(top);
        SignatureHelper.addFrontPage(document, theme, context, new Font(Font.HELVETICA, 14));
        document.close();
        // Takes the second recorded start as the title's, so the measurement depends on the order
        // of paragraphs that addFrontPage adds.
        return starts.get(1);
    }

    /** A full-page background goes under the page through the writer; without a saved signature none is added. */
    @Test
    public void backgroundThemeAndNoStoredSignature() throws Exception {
        // Each Robolectric test runs with a fresh application, so the signature saved in the first
        // test is not seen here.
        assertFalse(SignatureHelper.hasSignature(context));

        // Passing true for the signature flag with nothing stored checks that addSignature adds no
        // image by itself.
        PdfReader reader = new PdfReader(export(theme("Full Page Background", R.drawable.front_pg_background_rose, ""), true, true).toString());

        assertEquals(2, reader.getNumberOfPages());
        assertEquals(1, images(reader, 1));
        // Only the background image is on the cover, and page 2 has no image because no signature
        // is stored.
        assertEquals(0, images(reader, 2));
    }
}
