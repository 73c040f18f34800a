/*
 * Opens the file read-only with PdfRenderer, renders every page to a bitmap as wide as the screen
 * and adds one ImageView per page to pdf_viewer_pages. Any failure while opening or rendering
 * shows a message that names the file instead. Pages rendered before the failure stay on screen.
 */
package com.belrofen.pdfexporter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Shows the pages of the PDF at the String extra "filePath", titled with the file's name, or says
 * that the file cannot be opened.
 */
public class PDFViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);
        // String.valueOf turns a missing extra into the text null, so a missing path becomes a
        // file named null that fails to open, rather than a null pointer here.
        File file = new File(String.valueOf(getIntent().getStringExtra("filePath")));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(file.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout pages = (LinearLayout) findViewById(R.id.pdf_viewer_pages);
        TextView message = (TextView) findViewById(R.id.pdf_viewer_message);
        // Try-with-resources closes the renderer and then the descriptor when rendering ends or
        // fails.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int width = getResources().getDisplayMetrics().widthPixels;
            // PdfRenderer allows only one open page at a time, so each page is closed by its own
            // try before the next one is opened.
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at screen width: a 595 by 842 page
                    // on a 1080-pixel-wide screen gives 1080 * 842 / 595 = 1528 pixels, with
                    // integer division dropping the fraction.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // A new bitmap starts transparent and render draws only the page content onto
                    // it, so the page is filled with white first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    pages.addView(view);
                }
            }
        } catch (Exception | LinkageError e) {
            message.setText(getString(R.string.pdf_viewer_cannot_open, file.getName()));
            message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
