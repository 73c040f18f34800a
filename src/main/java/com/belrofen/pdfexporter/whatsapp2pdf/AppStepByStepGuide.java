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
    private int currentStep = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w2pdf_step_step_guide);
        Toolbar toolbar = findViewById(R.id.toolBar);
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ignored) {

        }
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
                if (currentStep > 1) {
                    currentStep--;
                }
                showStep();
            }
        });
    }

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
                    Intent intent = pm.getLaunchIntentForPackage(appPackageName);
                    startActivity(intent);

                }
            } catch (Exception ignored) {

            }
        }
    }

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
            SpannableStringBuilder finalDesc = new SpannableStringBuilder();
            String str1 = getString(R.string.app_step_step_guide_process_step2_description);
            SpannableString str3 = new SpannableString(str1);
            ForegroundColorSpan fSpannablestart1 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            str3.setSpan(fSpannablestart1, 0, str3.length(), 0);
            finalDesc.append(str3);


            String str2 = " " + getString(R.string.more) + " ";
            SpannableString str4 = new SpannableString(str2);
            ForegroundColorSpan fSpannablestart2 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            str4.setSpan(fSpannablestart2, 0, str4.length(), 0);
            finalDesc.append(str4);
            descriptionText.setText(finalDesc,
                    TextView.BufferType.SPANNABLE);
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step2));
        } else if (currentStep == 3) {
            SpannableStringBuilder finalDesc = new SpannableStringBuilder();
            String str1 = getString(R.string.app_step_step_guide_process_step3_description);
            SpannableString str3 = new SpannableString(str1);
            ForegroundColorSpan fSpannablestart1 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            str3.setSpan(fSpannablestart1, 0, str3.length(), 0);
            finalDesc.append(str3);


            String str2 = " " + getString(R.string.export);
            SpannableString str4 = new SpannableString(str2);
            ForegroundColorSpan fSpannablestart2 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            str4.setSpan(fSpannablestart2, 0, str4.length(), 0);
            finalDesc.append(str4);
            descriptionText.setText(finalDesc,
                    TextView.BufferType.SPANNABLE);
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step3));
        } else if (currentStep == 4) {
            nextButton.setText("NEXT");
            descriptionText.setText(getString(R.string.app_step_step_guide_process_step4_description));
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step4));
        } else if (currentStep == 5) {
            SpannableStringBuilder finalDesc = new SpannableStringBuilder();
            String str1 = getString(R.string.select);
            SpannableString str3 = new SpannableString(str1);
            ForegroundColorSpan fSpannablestart1 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            str3.setSpan(fSpannablestart1, 0, str3.length(), 0);
            finalDesc.append(str3);


            String str2 = " " + getString(R.string.app_name);
            SpannableString str4 = new SpannableString(str2);
            ForegroundColorSpan fSpannablestart2 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            str4.setSpan(fSpannablestart2, 0, str4.length(), 0);
            finalDesc.append(str4);


            SpannableStringBuilder finalDesc2 = new SpannableStringBuilder();
            String str11 = getString(R.string.select);
            SpannableString str31 = new SpannableString(str11);
            ForegroundColorSpan fSpannablestar11t1 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));
            str31.setSpan(fSpannablestar11t1, 0, str31.length(), 0);
            finalDesc2.append(str31);


            String str21 = " " + getString(R.string.app_name);
            SpannableString str41 = new SpannableString(str21);
            ForegroundColorSpan fSpannablestar11t2 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.red));
            str41.setSpan(fSpannablestar11t2, 0, str41.length(), 0);
            finalDesc2.append(str41);


            String str211 = " " + getString(R.string.fromShareMenu);
            SpannableString str411 = new SpannableString(str211);
            ForegroundColorSpan fSpannablestart2111 = new ForegroundColorSpan(
                    ContextCompat.getColor(getApplicationContext(), R.color.testBlack));

            str411.setSpan(fSpannablestart2111, 0, str411.length(), 0);
            finalDesc2.append(str411);
            descriptionText.setText(finalDesc2,
                    TextView.BufferType.SPANNABLE);

            nextButton.setText("Open WhatsAPP");
            stepImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.w2pdf_step5));
        }
    }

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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

}
