/*
 * Opens PDFViewer on a file named in the "filePath" extra: once on a one-page PDF written here
 * with the com.lowagie library, and once on a path that does not exist. In both cases the screen
 * must stay open and show "Cannot open <name>", where the name is the last part of the path.
 */
package com.belrofen.pdfexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {

    private PDFViewer open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFViewer.class)
                .putExtra("filePath", file.toString());
        return Robolectric.buildActivity(PDFViewer.class, intent).setup().get();
    }

    /** Robolectric has no PdfRenderer: the screen is titled with the file's name and says it cannot open it. */
    @Test
    public void showsTheFileNameAndSaysWhenThePagesCannotBeRendered() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        // Writes a real one-page PDF into the cache folder, so the file exists and is valid and
        // only the rendering can fail.
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("hello"));
        document.close();

        PDFViewer viewer = open(file);

        assertEquals("report.pdf", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        TextView message = viewer.findViewById(R.id.pdf_viewer_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Cannot open report.pdf", message.getText().toString());
    }

    @Test
    public void aMissingFileIsReportedNotACrash() {
        // No such folder exists, so the file cannot be read at all.
        PDFViewer viewer = open(new File("/no/such/gone.pdf"));

        assertEquals("Cannot open gone.pdf", ((TextView) viewer.findViewById(R.id.pdf_viewer_message)).getText().toString());
        // The screen reports the error instead of closing itself.
        assertTrue(!viewer.isFinishing());
    }
}
