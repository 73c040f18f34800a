/*
 * Shows a data disclosure screen whose continue button is visible only while the agree box is
 * checked. Pressing the button stores firstLogin = 1 in the default shared preferences, then opens
 * Dashboard. SplashScreen reads the same key to choose between this screen and Dashboard, so later
 * launches skip this screen.
 */
package com.belrofen.pdfexporter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class New_Data_disclosure_agreement extends AppCompatActivity {

    private CheckBox agreeCheckBox;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private Button continueButton;

    /**
     * On API 26 and later, sets inter-word justification on the four disclosure text views. Older
     * devices keep the default alignment. Any exception thrown while finding or changing the views
     * is swallowed, so the screen still opens.
     */
    private void applyJustification() {
        try {
            TextView t1 = findViewById(R.id.disclosure_text_1);
            TextView t2 = findViewById(R.id.disclosure_text_2);
            TextView t3 = findViewById(R.id.disclosure_text_3);
            TextView t4 = findViewById(R.id.disclosure_text_4);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                t1.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
                t2.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
                t3.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
                t4.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_data_disclosure_agreement);
        Toolbar mytoolbar = findViewById(R.id.toolbar);
        mytoolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(mytoolbar);
        mytoolbar.setTitle("E2PDF");
        try {
            mytoolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.title_text));
        } catch (Exception ignore) {
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The editor is created once here and reused by the click listener below.
        prefsEditor = prefs.edit();
        agreeCheckBox = findViewById(R.id.agree_checkbox);
        agreeCheckBox.setVisibility(View.VISIBLE);
        continueButton = findViewById(R.id.continue_button);

        // Visibility follows the checkbox both ways, so unchecking hides the button again and the
        // key can only be written after agreeing.
        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                continueButton.setVisibility(View.VISIBLE);
            } else {
                continueButton.setVisibility(View.GONE);
            }
        });

        continueButton.setOnClickListener(view -> {
            // commit() writes synchronously, so the flag is stored before Dashboard starts.
            prefsEditor.putInt("firstLogin", 1).commit();
            startActivity(new Intent(getApplicationContext(), Dashboard.class));
        });
          applyJustification();
    }

}
