/*
 * Serves as the app's home screen: onCreate wires six buttons that each open an export or
 * statistics screen, loads a banner ad, and keeps a launch count in the default shared
 * preferences. That count gates a full-screen ad and a rating prompt. The "rateUs" preference is
 * read in onCreate and written by the rating menu item and the prompt's buttons. The full-screen
 * ad loads asynchronously, and its listener calls showInterstitial once loading finishes.
 */
package com.belrofen.pdfexporter;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class LandingScreen extends AppCompatActivity implements View.OnClickListener {

    /**
     * These buttons are only looked up and given this activity as their click listener; onClick
     * tells them apart by view ID.
     */
    private AppCompatButton contacts, callLog, specificContactLog, sms, smsStatistics, callStatistics;
    private AppCompatButton rateUs;
    /**
     * A new ad object is created on each showFullScreenAd call and read back by showInterstitial
     * from the load callback.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Default preferences hold the launch count under "showInterstitial" and the rating state
     * under "rateUs".
     */
    private SharedPreferences sharedPreference;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_screen);

        contacts = (AppCompatButton) findViewById(R.id.allContacts);
        callLog = (AppCompatButton) findViewById(R.id.callLog);
        smsStatistics=(AppCompatButton)findViewById(R.id.smsStatistics);
        callStatistics=(AppCompatButton)findViewById(R.id.callStatistics);
        specificContactLog = (AppCompatButton) findViewById(R.id.specificContacts);
        specificContactLog.setOnClickListener(this);
        sms = (AppCompatButton) findViewById(R.id.sms);
        sms.setOnClickListener(this);
        contacts.setOnClickListener(this);
        callLog.setOnClickListener(this);
        smsStatistics.setOnClickListener(this);
        callStatistics.setOnClickListener(this);

        sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // Launch counter: even launches show an interstitial, every third launch may ask for a rating
        int launchCount = sharedPreference.getInt("showInterstitial", 0);

        SharedPreferences.Editor prefsEditor = sharedPreference.edit();

        // The count read here is the value before this launch's increment, so stored values 2, 4,
        // 6 and so on trigger the ad; 0 is even but excluded by the greater-than-one test.
        if ((launchCount % 2) == 0 && launchCount > 1) {
            showFullScreenAd();

        }
        // commit writes synchronously, so the next onCreate sees the new value. onCreate also runs
        // again when the activity is recreated, for example on rotation, and each run adds one.
        prefsEditor.putInt("showInterstitial", launchCount + 1).commit();

        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolBar);
        // Any exception from the toolbar setup is swallowed, so the screen still opens without a
        // styled title.
        try {
            mActionBarToolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(mActionBarToolbar);
            getSupportActionBar().setTitle(R.string.app_name);

        } catch (Exception e) {
        }
        // Banner loading failures are likewise swallowed and leave the rest of the screen working.
        try {
            AdView adView = (AdView) findViewById(R.id.add_landingscreen);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } catch (Exception e) {
        }
        // "rateUs" has three states: absent, "1" (prompt allowed), or "done" (never prompt again).
        String rateUsString = sharedPreference.getString("rateUs", null);
        if (rateUsString != null && !rateUsString.equalsIgnoreCase("done")) {

            // With the pre-increment count, values 3, 6, 9 and so on prompt. At 6 the full-screen
            // ad and the prompt can both appear in the same launch.
            if ((launchCount % 3) == 0 && launchCount > 1) {

                showAlertForRate();
            }

        } else if (rateUsString == null) {
            // On the first run the key is absent, so no prompt is shown; storing "1" makes later
            // launches eligible.
            sharedPreference.edit().putString("rateUs", "1").commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.landingscreen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean result = true;
        switch (item.getItemId()) {


            // The market scheme is tried first. If no installed app handles it,
            // ActivityNotFoundException sends the same details page to a web URL instead.
            case R.id.tryPremium: {
                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporterpremium")));

                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.belrofen.pdfexporterpremium")));
                }
                break;
            }

            case R.id.our_appsMenu: {

                startActivity(new Intent(getApplicationContext(), Other_Apps.class));
                break;
            }

            case R.id.rateusmenu: {
                try {

                    // The state is written before the store is opened, so the prompt is suppressed
                    // even if the user backs out of the store.
                    sharedPreference.edit().putString("rateUs", "done").commit();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporter"))); //here we have passed our application package name
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.belrofen.pdfexporter")));
                }
                break;
            }

            default:
                // Items not handled here, such as the home button, go to the default handling and
                // its return value.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public void onClick(View v) {

        // Clicks from views whose IDs match none of these cases do nothing.
        switch (v.getId()) {


            case R.id.sms: {
                startActivity(new Intent(this, SMS_screen.class));
                break;
            }

            case R.id.callLog: {
                startActivity(new Intent(this, CallLog.class));
                break;
            }

            case R.id.allContacts: {
                startActivity(new Intent(this, Contacts.class));
                break;
            }

            case R.id.specificContacts: {
                startActivity(new Intent(this, Contacts_Grid.class));
                break;
            }
            case R.id.smsStatistics:
                startActivity(new Intent(this, SMS_Statistics.class));
                break;
            case R.id.callStatistics:
                startActivity(new Intent(this, Call_Statistics.class));
                break;

        }

    }

    private void showAlertForRate() {

        // "Later" leaves "rateUs" unchanged, so the prompt returns at the next multiple-of-three
        // launch. "Yes" and "Never" both set it to "done", and only "Yes" opens the store.
        AlertDialog.Builder builder = new AlertDialog.Builder(LandingScreen.this, R.style.AlertDialogStyleBlue);
        builder.setTitle(getResources().getString(R.string.rate));
        builder.setIcon(R.drawable.info);
        builder.setMessage(getResources().getString(R.string.five_start_rating));

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                try {

                    sharedPreference.edit().putString("rateUs", "done").commit();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporter"))); //here we have passed our application package name
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.belrofen.pdfexporter")));
                }
            }
        });

        builder.setNeutralButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.never), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                sharedPreference.edit().putString("rateUs", "done").commit();
            }
        });
        builder.show();

    }

    private void showFullScreenAd() {
        // loadAd returns before the ad is ready; the listener's onAdLoaded is what triggers
        // display.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.app_Interstitial));

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                showInterstitial();
            }
        });
    }

    private void showInterstitial() {
        // The isLoaded check keeps show from being called on an ad that has not finished loading.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }


}
