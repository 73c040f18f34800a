/*
 * Captures a handwritten signature on a SignaturePad and saves it as a PNG at the signature path
 * from utils.ExportStorage, creating its directory first. One click listener serves the save,
 * clear and back buttons by view id. A successful save closes the screen; a failed one shows a
 * toast and keeps it open. Opening the screen also clears the shared skip-ad flag that SMS_screen
 * reads.
 */
package com.belrofen.pdfexporter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.williamww.silkysignature.views.SignaturePad;

import helpers.AppPreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;

public class Silky_signature_Activity extends AppCompatActivity implements View.OnClickListener {


    private Bitmap signatureBitmap;

    private SignaturePad signaturePad;
    private Button saveButton, clearButton, goBackButton;

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.saveESignature) {

            // The bitmap is taken from the pad at the moment Save is pressed.
            signatureBitmap = signaturePad.getSignatureBitmap();
            File file;
            try {

                file = new File(utils.ExportStorage.getSignatureDirectory(getApplicationContext()));
                // mkdirs also creates missing parent directories. Its result is not checked, so a
                // failure only shows up when the stream is opened below.
                if (!file.exists()) {

                    file.mkdirs();
                }

                file = new File(utils.ExportStorage.getSignatureFilePath(getApplicationContext()));
                // The stream is closed even when compressing or flushing fails.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }

                // Reached only after the stream is closed. Any failure logs the error, tells the
                // user and leaves the screen open.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Signature could not be saved", Toast.LENGTH_SHORT).show();
            }

        } else if (view.getId() == R.id.clear) {
            signaturePad.clear();
        } else if (view.getId() == R.id.goBackButton) {
            finish();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.silky_signature);

        signaturePad = findViewById(R.id.signature_pad);

        saveButton = findViewById(R.id.saveESignature);
        saveButton.setOnClickListener(this);

        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(this);

        goBackButton = findViewById(R.id.goBackButton);
        goBackButton.setOnClickListener(this);

        // Opening this screen always leaves the shared skip-ad flag cleared.
        if (AppPreferenceHelper.shouldSkipNativeAd(this)) {
            AppPreferenceHelper.setSkipNativeAd(this, false);
        }

        // All three signing callbacks are empty, so the buttons work whatever state the pad is in.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {

            }

            @Override
            public void onClear() {

            }
        });
    }
}
