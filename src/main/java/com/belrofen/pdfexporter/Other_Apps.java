/*
 * Shows one button. A tap first tries the store app's market link for the premium app, and falls
 * back to the same listing in a browser when no app handles that scheme.
 */
package com.belrofen.pdfexporter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * "Our other apps", opened from LandingScreen's menu: a link to the store page of the premium app.
 */
public class Other_Apps extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_apps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.otherApps_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppCompatButton premiumApp = (AppCompatButton) findViewById(R.id.otherApps_premiumApp);
        // The activity itself is the listener, and onClick never checks which view was tapped, so
        // it serves this one button only.
        premiumApp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // ActivityNotFoundException comes when no installed app handles market links; the second
        // attempt opens the same listing over http. If that also finds no handler, the exception
        // is not caught.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporterpremium")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belrofen.pdfexporterpremium")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
