/*
 * A five-step illustrated guide that ends by opening WhatsApp. currentStep, kept within 1 to 5 by
 * the two button handlers, is the only state. Every change is followed by showStep, which sets the
 * text, image and labels for that step and calls updateButtonStyles for the button looks. On the
 * last step the next button opens WhatsApp when it is installed, or its Play Store page otherwise.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belrofen.pdfexporter.R;

import java.util.Objects;

public class AppStepByStepGuide extends AppCompatActivity {


    private TextView descriptionText;
    private ImageView stepImage;
    private Button nextButton;
    private Button backButton;
    /**
     * Step being shown, from 1 to 5; showStep and updateButtonStyles both branch on it.
     */
    private int currentStep = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w2pdf_step_step_guide);
        Toolbar toolbar = findViewById(R.id.toolBar);
        // Toolbar setup failures are swallowed so the guide still opens.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ignored) {

        }
        // Reset and drawn before the listeners are attached, so the first screen is always step 1.
        currentStep = 1;
        nextButton = (AppCompatButton) findViewById(R.id.w2pdf_step_step_guide_next);
        backButton = (AppCompatButton) findViewById(R.id.w2pdf_step_step_guide_back);
        descriptionText = findViewById(R.id.app_step_step_guide_process);
        stepImage = findViewById(R.id.app_step_step_guide_Image);

        showStep();
        nextButton.setOnClickListener(v -> onNextClicked(v));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back stops at step 1 but still redraws, so pressing it on the first step just
                // repaints step 1.
                if (currentStep > 1) {
                    currentStep--;
                }
                showStep();
            }
        });
    }

    /**
     * Steps 1 to 4 advance, while step 5 stays put and opens WhatsApp instead. From step 4 one
     * press shows step 5 with the Open WhatsAPP label, and the next press launches the app.
     */
    private void onNextClicked(View v) {
        if (currentStep < 5) {
            currentStep++;
            showStep();
        } else {
            try {
                final String appPackageName = "com.whatsapp";
                PackageManager pm = getPackageManager();
                ApplicationInfo info = null;
                try {
                    // A missing package throws NameNotFoundException, which leaves info null and
                    // sends the user to the store listing instead.
                    info = pm.getApplicationInfo(appPackageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (info == null) {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                    );

                } else {
                    // Any failure to start either activity is caught by the outer handler, and the
                    // press then does nothing.
                    Intent intent = pm.getLaunchIntentForPackage(appPackageName);
                    startActivity(intent);

                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Starts by resetting the next label and both button colours, so a label set by another step,
     * such as Open WhatsAPP, does not stay after moving back from step 5. The drawables set in
     * updateButtonStyles then replace those background colours.
     */
    private void showStep() {
        nextButton.setText(getString(R.string.btn_next));
        backButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.title_gray));
        nextButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.list_serial_no));
        backButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.list_serial_no));
        updateButtonStyles(currentStep);

        if (currentStep == 1) {
            nextButton.setText("NEXT");
            descriptionText.setText(getString(R.string.app_step_step_guide_process_step1_description));
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step1));
        } else if (currentStep == 2) {
            // Steps 2, 3 and 5 build their text from spans: a description in black followed by a
            // word in red. Step 2 pads its red word with a space on both sides, step 3 only before
            // it.
            SpannableStringBuilder finalDesc = new SpannableStringBuilder();
            String description = getString(R.string.app_step_step_guide_process_step2_description);
            SpannableString descriptionSpan = new SpannableString(description);
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            descriptionSpan.setSpan(blackSpan, 0, descriptionSpan.length(), 0);
            finalDesc.append(descriptionSpan);


            String highlight = " " + getString(R.string.more) + " ";
            SpannableString highlightSpan = new SpannableString(highlight);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            highlightSpan.setSpan(redSpan, 0, highlightSpan.length(), 0);
            finalDesc.append(highlightSpan);
            descriptionText.setText(finalDesc,
                    TextView.BufferType.SPANNABLE);
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step2));
        } else if (currentStep == 3) {
            SpannableStringBuilder finalDesc = new SpannableStringBuilder();
            String description = getString(R.string.app_step_step_guide_process_step3_description);
            SpannableString descriptionSpan = new SpannableString(description);
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            descriptionSpan.setSpan(blackSpan, 0, descriptionSpan.length(), 0);
            finalDesc.append(descriptionSpan);


            String highlight = " " + getString(R.string.export);
            SpannableString highlightSpan = new SpannableString(highlight);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            highlightSpan.setSpan(redSpan, 0, highlightSpan.length(), 0);
            finalDesc.append(highlightSpan);
            descriptionText.setText(finalDesc,
                    TextView.BufferType.SPANNABLE);
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step3));
        } else if (currentStep == 4) {
            // Steps 1 and 4 use plain text with no highlighting.
            nextButton.setText("NEXT");
            descriptionText.setText(getString(R.string.app_step_step_guide_process_step4_description));
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step4));
        } else if (currentStep == 5) {
            SpannableStringBuilder finalDesc = new SpannableStringBuilder();
            String description = getString(R.string.select);
            SpannableString descriptionSpan = new SpannableString(description);
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            descriptionSpan.setSpan(blackSpan, 0, descriptionSpan.length(), 0);
            finalDesc.append(descriptionSpan);


            String highlight = " " + getString(R.string.app_name);
            SpannableString highlightSpan = new SpannableString(highlight);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            highlightSpan.setSpan(redSpan, 0, highlightSpan.length(), 0);
            finalDesc.append(highlightSpan);


            // The text shown on step 5 comes from this second builder: the select string in black,
            // the app name in red, then the share-menu text in black.
            SpannableStringBuilder finalDesc2 = new SpannableStringBuilder();
            String selectText = getString(R.string.select);
            SpannableString selectSpan = new SpannableString(selectText);
            ForegroundColorSpan selectColor = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            selectSpan.setSpan(selectColor, 0, selectSpan.length(), 0);
            finalDesc2.append(selectSpan);


            String appNameText = " " + getString(R.string.app_name);
            SpannableString appNameSpan = new SpannableString(appNameText);
            ForegroundColorSpan appNameColor = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            appNameSpan.setSpan(appNameColor, 0, appNameSpan.length(), 0);
            finalDesc2.append(appNameSpan);


            String shareMenuText = " " + getString(R.string.fromShareMenu);
            SpannableString shareMenuSpan = new SpannableString(shareMenuText);
            ForegroundColorSpan shareMenuColor = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));

            shareMenuSpan.setSpan(shareMenuColor, 0, shareMenuSpan.length(), 0);
            finalDesc2.append(shareMenuSpan);
            descriptionText.setText(finalDesc2,
                    TextView.BufferType.SPANNABLE);

            // The label matches what onNextClicked does on this step, which is opening WhatsApp
            // instead of advancing.
            nextButton.setText("Open WhatsAPP");
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step5));
        }
    }

    /**
     * The themed light background goes to the button the step leads with. On step 1 back gets the
     * plain style with black text, on step 5 next does, and in between both are themed with white
     * text. The parameter shadows the field and always gets its value.
     */
    private void updateButtonStyles(int currentStep) {
        if (currentStep == 1) {
            nextButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_default_theme_light));
            backButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_buttontemp));
            backButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.testBlack));

        } else if (currentStep == 5) {
            backButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_default_theme_light));
            nextButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_buttontemp));
            nextButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            backButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));

        } else {
            nextButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_default_theme_light));
            backButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_default_theme_light));
            nextButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
            backButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the guide and returns false, reporting the item as not consumed here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

}
