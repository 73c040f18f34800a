/*
 * A static message screen with a toolbar; it reads no extras, and its up arrow closes it.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belrofen.pdfexporter.R;


/**
 * Shown instead of the converter when a shared chat holds audio or video, which cannot be
 * converted.
 */
public class W2PDF_Media_NotSupported extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w2pdf_media_not_supported);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.mediaNotSupportedTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen and reports the item as not handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
