/*
 * Writes into an open iText Document supplied by the caller: addFrontPage comes first, then the
 * report, then addSignature, since the cover ends with a page break and the signature is appended
 * wherever the document stands. Images and fonts are read from app resources and assets into byte
 * arrays by readStream before iText sees them. A failure while loading the cover image or the
 * signature is printed and skipped, and a font failure falls back to the caller's font, so an
 * export still completes with whatever could be drawn.
 */
package utils;

import android.content.Context;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import themes.ThemeModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The PDF sections every export shares: the cover page drawn from the chosen ThemeModel, and the
 * stored e-signature (see ExportStorage) added after the report.
 */
public class SignatureHelper {

    /** True when a signature has been saved. */
    public static boolean hasSignature(Context context) {
        // A plain existence check on the fixed path; a file that exists but cannot be decoded
        // still counts as a signature.
        return new File(ExportStorage.getSignatureFilePath(context)).exists();
    }

    /** Adds the stored signature image, right-aligned, when the box is ticked and the file exists. */
    public static void addSignature(Context context, boolean include, Document document) {
        // Returns quietly on an unticked box or a missing file, so callers can call it without
        // checking first.
        if (!include || !hasSignature(context)) {
            return;
        }
        try {
            Image image = Image.getInstance(ExportStorage.getSignatureFilePath(context));
            // Forced to 120 x 120 points whatever the image's aspect ratio, so a wide signature is
            // squeezed.
            image.scaleAbsolute(120f, 120f);
            image.setAlignment(Element.ALIGN_RIGHT);
            Paragraph paragraph = new Paragraph();
            // The image rides in a Chunk with offsets 0,0 and changeLeading true, so the line
            // grows to the image's height instead of overlapping the text above.
            paragraph.add(new Chunk(image, 0, 0, true));
            paragraph.setAlignment(Element.ALIGN_RIGHT);
            document.add(new Chunk());
            document.add(paragraph);
        } catch (IOException e) {
            // A failed read is printed and the document carries on without a signature.
            e.printStackTrace();
        }
    }

    public static void addFrontPage(Document document, ThemeModel model, Context context, Font font) {
        // With no writer, a Full Page Background image is added to the document flow with
        // document.add instead of being drawn under the content.
        addFrontPage(document, model, context, font, null);
    }

    /**
     * Draws the cover page and starts a new page after it. "Full Page Background" themes lay the
     * image under the whole page; "Centered Theme" themes place it, width x height, centred and
     * "top" points below the top margin. The title follows in the theme's font (fontPath,
     * fontSize), then the description in the given font.
     */
    public static void addFrontPage(Document document, ThemeModel model, Context context, Font font, PdfWriter writer) {
        try {
            // The drawable's bytes are read first because Image.getInstance takes bytes, not a
            // resource id.
            Image image = Image.getInstance(readResource(context, model.getImageRes()));
            if ("Full Page Background".equals(model.getThemeType())) {
                // Takes the full page size, margins included, and pins the image to the
                // bottom-left corner 0,0 so it covers the whole sheet.
                image.scaleAbsolute(document.getPageSize().getWidth(), document.getPageSize().getHeight());
                image.setAbsolutePosition(0, 0);
                if (writer != null) {
                    // Drawing under the page content keeps the title and description on top of the
                    // image and out of the text flow.
                    writer.getDirectContentUnder().addImage(image);
                } else {
                    document.add(image);
                }
            } else {
                image.scaleAbsolute(model.getWidth(), model.getHeight());
                image.setAlignment(Element.ALIGN_CENTER);
                Paragraph space = new Paragraph(" ");
                // The theme's top value becomes the gap above the image; for example, top 200
                // places the image 200 points below the top margin.
                space.setSpacingBefore(model.getTop());
                // spacing before is dropped on an empty page: the empty chunk starts it
                document.add(new Chunk());
                document.add(space);
                document.add(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null title becomes an empty paragraph, so the cover keeps its layout.
        Paragraph title = new Paragraph(model.getTitle() == null ? "" : model.getTitle(), titleFont(context, model, font));
        title.setAlignment(Element.ALIGN_CENTER);
        // 1.2 x the title font's size: the default 1.5 x ends the page after a wrapped title's line
        title.setLeading(0, 1.2f);
        document.add(title);
        Paragraph description = new Paragraph(model.getDescription() == null ? "" : model.getDescription(), font);
        description.setAlignment(Element.ALIGN_CENTER);
        document.add(description);
        // Closes the cover, so the report that follows starts on a fresh page.
        document.newPage();
    }

    /** The theme's font, read from the app's assets ("assets/fonts/X.ttf" is the asset "fonts/X.ttf"). */
    private static Font titleFont(Context context, ThemeModel model, Font font) {
        try {
            // Only a leading "assets/" is removed; a path without it is opened as it is.
            String path = model.getFontPath().replaceFirst("^assets/", "");
            byte[] bytes = readStream(context.getAssets().open(path));
            // IDENTITY_H with embedding lets any Unicode character of the title render, and
            // handing the bytes over means iText needs no font file on disk.
            BaseFont baseFont = BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, bytes, null);
            // Keeps the given font's colour, or no colour when no font was given.
            return new Font(baseFont, model.getFontSize(), Font.NORMAL, font == null ? null : font.getColor());
        } catch (Exception e) {
            // Any failure, a null fontPath or a missing asset included, falls back to the passed
            // font, which may itself be null.
            return font;
        }
    }

    private static byte[] readResource(Context context, int resId) throws IOException {
        // The resource's stored bytes are read whole, so the image is decoded by iText, not by
        // Android.
        return readStream(context.getResources().openRawResource(resId));
    }

    /**
     * Copies in 8 KB pieces until read returns -1; the stream is closed in finally even when
     * reading throws, so callers must not reuse it.
     */
    private static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
