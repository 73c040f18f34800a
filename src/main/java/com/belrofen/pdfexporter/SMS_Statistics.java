/*
 * Builds a PDF report of how many SMS messages were sent and received per day within a date range
 * the user picks. A tap on the generate button checks the file name and the READ_SMS permission,
 * then starts SmsCollectTask. On a background thread that task queries the SMS content provider,
 * fills the per-day maps and totals, and then calls generatePdf. generatePdf writes the report to
 * the cache directory, optionally hands it to an email chooser, and opens it in PDFViewer. The
 * per-day maps, the totals, fileName and the generating flag are shared between the UI thread and
 * that background run. Non-premium users see a native ad layout from their second visit on.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.belrofen.pdfexporter.coverPage.FrontPageConfigurationActivity;

import helpers.AppPreferenceHelper;
import premium.PremiumChecker;
import themes.ThemeModel;
import utils.SignatureHelper;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class SMS_Statistics extends AppCompatActivity implements View.OnClickListener {
    /**
     * White bold text meant for header cells; addStatisticsTables gives those cells coloured
     * backgrounds so the white text stays readable. Static, so every instance shares it.
     */
    private static Font headerFont = new Font(Font.TIMES_ROMAN, 14, Font.BOLD, Color.decode("#FFFFFF"));
    private static Font subtitleFont = new Font(Font.TIMES_ROMAN, 17,
            Font.BOLDITALIC, Color.decode("#006D8E"));
    private static Font titleFont = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);
    private static Font dateFont = new Font(Font.TIMES_ROMAN, 9, Font.ITALIC);
    private static Font smallFont = new Font(Font.TIMES_ROMAN, 7, Font.ITALIC);
    /**
     * Per-instance font that is only passed to SignatureHelper.addFrontPage for the optional cover
     * page.
     */
    private Font reportTitleFont = new Font(Font.TIMES_ROMAN, 20, Font.NORMAL, Color.decode("#0A6D8E"));
    /**
     * Keyed by day in "dd-MMM-yyyy" form. Insertion order is the order days first appear in the
     * cursor, which is sorted date DESC, so the newest day comes first in the PDF. Whenever
     * collectSmsCounts adds a new day to either map it also puts 0 for that day in the other, so
     * both maps always share one key set.
     */
    LinkedHashMap<String, Integer> sentByDate = new LinkedHashMap<String, Integer>();
    LinkedHashMap<String, Integer> receivedByDate = new LinkedHashMap<String, Integer>();
    /**
     * Boxed totals set to 0 in onCreate and reset at the start of each collectSmsCounts run, so
     * the totals table never prints "null".
     */
    Integer sentTotal;
    Integer receivedTotal;
    private SharedPreferences preferences;
    private CoordinatorLayout coordinatorLayout;
    private TextView startDateView, endDateView;
    private EditText fileNameEditText;

    private AppCompatButton generateButton;
    /**
     * Set in startGeneration and cleared in onPostExecute. While it is TRUE, further generate
     * clicks only show the wait message, so two background runs cannot overwrite the shared maps
     * at once.
     */
    private Boolean generating = Boolean.FALSE;

    private AlertDialog loadingDialog;
    private AppCompatCheckBox sendEmailCheckBox;
    private AppCompatCheckBox eSignatureCheckBox;
    private AppCompatCheckBox includeFrontPageCheckBox;


    /**
     * Sanitised base name written by validateFileNameAndGenerate and read later by generatePdf on
     * the background thread.
     */
    private String fileName = "";
    private Boolean useToast = Boolean.FALSE;


    private NativeAd nativeAd;
    /**
     * Static so the chosen cover theme outlives this activity instance. It is filled from the
     * result of FrontPageConfigurationActivity and sent back to that screen as an extra so it can
     * show the earlier choice.
     */
    private static ThemeModel selectedFrontPageModel = null;

    public SMS_Statistics() {
    }


    /**
     * Requests one native ad for the unit id in resources. onNativeAdLoaded receives the result.
     * Video starts muted and a media aspect ratio of 1 is requested.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.app_native_sms_call_stats));
        builder.forNativeAd(ad -> onNativeAdLoaded(ad));
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(1)
                .setVideoOptions(videoOptions)
                .build());

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                String error =
                        String.format(
                                "domain: %s, code: %d, message: %s",
                                adError.getDomain(),
                                adError.getCode(),
                                adError.getMessage());
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Registers each asset view from the ad layout with the NativeAdView, then fills it from the
     * ad. Headline and media are always set. Each optional asset is hidden when the ad lacks it.
     * The icon uses GONE so its space collapses, while the others use INVISIBLE so the layout
     * keeps its shape.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView) {

        // Set the media view.
        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
        nativeAdView.setMediaView(mediaView);

        // Set other ad assets.
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
        nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_price));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
        nativeAdView.setStoreView(nativeAdView.findViewById(R.id.ad_store));
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        nativeAdView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // Optional assets are only shown when the ad provides them.
        if (nativeAd.getBody() == null) {
            nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            nativeAdView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            nativeAdView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            nativeAdView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) nativeAdView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            nativeAdView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Bind the populated view to this native ad.
        nativeAdView.setNativeAd(nativeAd);

        // Lifecycle callbacks are only attached when the media actually contains video; onVideoEnd
        // just defers to the default.
        VideoController vc = nativeAd.getMediaContent().getVideoController();

        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Must run after the final setContentView in onCreate, because both checkboxes and the manage
     * link are looked up in whichever layout is active.
     */
    private void setupCheckBoxListeners() {
        this.eSignatureCheckBox = findViewById(R.id.premium_screen_eSignature);
        this.eSignatureCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onESignatureChecked(buttonView, isChecked));
        findViewById(R.id.premium_screen_manageESignature).setOnClickListener(view -> openManageSignature(view));
        this.includeFrontPageCheckBox = findViewById(R.id.premium_includeFrontPageCheckBox);
        this.includeFrontPageCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onFrontPageChecked(buttonView, isChecked));
    }

    /**
     * Writes two tables: one row of totals, then one row per day. Any exception is caught and
     * printed here, so a failure skips the remaining tables but generatePdf still goes on to add
     * the signature and footer.
     */
    private void addStatisticsTables(Document document) {
        try {
            PdfPTable table = new PdfPTable(new float[]{3, 3});
            table.getDefaultCell().setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.setWidthPercentage(100);
            table.addCell(new Phrase(getString(R.string.sent_total), this.headerFont));
            table.addCell(new Phrase(getString(R.string.received_total), this.headerFont));
            table.setHeaderRows(1);

            table.addCell(new Phrase(String.valueOf(this.sentTotal)));
            table.addCell(new Phrase(String.valueOf(this.receivedTotal)));


            // The header row is styled after its cells are added, because addCell(Phrase) builds a
            // fresh cell from the default cell. Row 0 is fetched to reach the real cells.
            PdfPCell[] cells = table.getRow(0).getCells();
            for (int j = 0; j < cells.length; ++j) {
                cells[j].setBackgroundColor(Color.decode("#FB8C00"));
                cells[j].setBorderColor(Color.decode("#808080"));
                cells[j].setBorderWidth(1.4f);
                cells[j].setVerticalAlignment(Paragraph.ALIGN_CENTER);
            }
            document.add(table);

            document.add(Chunk.NEWLINE);
            // Statistics Daily table view
            table = new PdfPTable(new float[]{3, 3, 3});
            table.getDefaultCell().setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.setWidthPercentage(100);
            table.addCell(new Phrase(getString(R.string.date), this.headerFont));
            table.addCell(new Phrase(getString(R.string.sms_sent), this.headerFont));
            table.addCell(new Phrase(getString(R.string.sms_received), this.headerFont));

            table.setHeaderRows(1);

            cells = table.getRow(0).getCells();
            for (int j = 0; j < cells.length; ++j) {
                cells[j].setBackgroundColor(Color.decode("#0C88B2"));
                cells[j].setBorderColor(Color.decode("#696969"));
                cells[j].setBorderWidth(1.4f);
                cells[j].setVerticalAlignment(Paragraph.ALIGN_CENTER);
            }
            // Only sentByDate's keys are walked. Because every day added to one map is also added
            // to the other, receivedByDate.get never misses here. For example, a day with 3 sent
            // and none received prints "3" and "-".
            Set<String> keySet = this.sentByDate.keySet();
            System.out.println(keySet);
            for (String key : keySet) {
                table.addCell(key);
                String sent = String.valueOf(this.sentByDate.get(key)).trim();
                String receive = String.valueOf(this.receivedByDate.get(key)).trim();
                // Zero counts are printed as "-" so days with traffic in only one direction stand
                // out.
                if (receive.equalsIgnoreCase("0")) {
                    receive = "-";
                }
                if (sent.equalsIgnoreCase("0")) {
                    sent = "-";
                }
                table.addCell(sent);
                table.addCell(receive);
            }


            document.add(table);
            document.add(Chunk.NEWLINE);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

    }


    /**
     * Picks the layout before any view lookup; the first setContentView is replaced by whichever
     * branch below runs. For non-premium users a visit counter in preferences starts at 1 and is
     * increased on each create. The first open reads 1, stores 2 and gets the plain layout. The
     * second reads 2, stores 3 and gets the ad layout, unless the skip flag is set, in which case
     * the plain layout is used once and the flag is cleared.
     */
    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_statistics);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = preferences.edit();

        if (!PremiumChecker.isPremium(getApplicationContext())) {
            int showSmsStat = preferences.getInt("showSMSStat", 1);
            preferenceEditor.putInt("showSMSStat", showSmsStat + 1).apply();
            if (showSmsStat == 1) {
                setContentView(R.layout.sms_statistics);
            } else {
                if (AppPreferenceHelper.shouldSkipNativeAd(this)) {
                    try {
                        setContentView(R.layout.sms_statistics);
                        AppPreferenceHelper.setSkipNativeAd(this, false);
                    } catch (Exception e) {
                        setContentView(R.layout.sms_statistics_native_ad);
                    }
                } else {
                    setContentView(R.layout.sms_statistics_native_ad);
                    // The ad request is delayed one second on the main looper. If the activity is
                    // closing when the ad arrives, onNativeAdLoaded destroys it.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> loadNativeAd(), 1000);
                }
            }
        } else {
            setContentView(R.layout.sms_statistics);
        }


        // Every lookup below assumes the chosen layout, plain or ad, defines the same ids.
        this.coordinatorLayout = findViewById(R.id.coordinatorLayout);

        startDateView = findViewById(R.id.btn_startdate);
        startDateView.setOnClickListener(this);

        endDateView = findViewById(R.id.btn_endDate);
        endDateView.setOnClickListener(this);

        // Fills both date fields before any generation, so collectSmsCounts always has parseable
        // text unless the locale changes.
        setDefaultDates();

        // shouldUseToast always returns TRUE, so showMessage always uses a Toast.
        useToast = shouldUseToast();


        this.receivedTotal = this.sentTotal = 0;
        generateButton = findViewById(R.id.generatePDF);
        generateButton.setOnClickListener(this);
        this.sendEmailCheckBox = findViewById(R.id.sendEmail);
        fileNameEditText = findViewById(R.id.input_fileName);
        fileName = "";
        Toolbar toolbar = findViewById(R.id.toolBar);
        // Toolbar setup is wrapped so a failure here leaves the screen usable with the default
        // title bar.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("SMS Stats to PDF");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }
        setupCheckBoxListeners();

    }

    /**
     * Request code 2 is what onActivityResult matches to take back the chosen cover theme.
     */
    private void openFrontPageConfiguration() {
        Intent intent = new Intent(this, FrontPageConfigurationActivity.class);
        try {
            if (selectedFrontPageModel != null) {
                intent.putExtra("userSelectedModel", selectedFrontPageModel);
            }
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the same two ids as the generatePDF and openDefaultFolder branches of onClick, with
     * the same busy check before generation.
     */
    public void buttonClicked(View view) {
        int id = view.getId();
        if (id == R.id.generatePDF) {
            if (generating) {
                showMessage(getString(R.string.wait), true);
                return;
            }
            validateFileNameAndGenerate();
        } else if (id == R.id.openDefaultFolder) {
            // Points a VIEW intent with the "resource/folder" type at the app's folder on external
            // storage. When no installed app resolves it, the path is shown in a dialog instead.
            Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedUri, "resource/folder");
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intent);
            } else {
                showSaveLocationDialog();
            }
        }
    }

    /**
     * Each date button opens a dark picker whose listener writes the picked day back into its text
     * view. Later these texts are the only source of the query range.
     */
    @Override
    public void onClick(View v) {
        CalendarDatePickerDialogFragment.OnDateSetListener dateSetListener;
        CalendarDatePickerDialogFragment dpb = null;

        switch (v.getId()) {
            case R.id.btn_startdate:
                // setFirstDayOfWeek(1) is Calendar.SUNDAY. The null listener is replaced once the
                // real listener is built below.
                dpb = new CalendarDatePickerDialogFragment()
                        .setOnDateSetListener(null)
                        .setFirstDayOfWeek(1)
                        .setThemeDark()
                        .setDoneText(getString(R.string.done))
                        .setCancelText(getString(R.string.close));
                dateSetListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        Calendar first = Calendar.getInstance();
                        // monthOfYear is zero-based, as Calendar.set expects, so it is passed
                        // through unchanged.
                        first.set(year, monthOfYear, dayOfMonth);
                        // The pattern and locale must stay the same as in collectSmsCounts and
                        // setDefaultDates; text that does not parse makes the query fall back to
                        // default bounds.
                        String dateFormat = "dd-MMM-yyyy";
                        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
                        String startDate = formatter.format(first.getTime());
                        startDateView.setText(startDate);
                    }
                };
                dpb = dpb.setOnDateSetListener(dateSetListener);
                dpb.setThemeDark();
                // Both pickers share the fragment tag "1".
                dpb.show(getSupportFragmentManager(), "1");
                break;
            case R.id.btn_endDate:
                dpb = new CalendarDatePickerDialogFragment()
                        .setOnDateSetListener(null)
                        .setFirstDayOfWeek(1)
                        .setThemeDark()
                        .setDoneText(getString(R.string.done))
                        .setCancelText(getString(R.string.close));
                dateSetListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        Calendar first = Calendar.getInstance();
                        first.set(year, monthOfYear, dayOfMonth);
                        String dateFormat = "dd-MMM-yyyy";
                        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
                        String endDate = formatter.format(first.getTime());
                        endDateView.setText(endDate);
                    }
                };
                dpb = dpb.setOnDateSetListener(dateSetListener);
                dpb.setThemeDark();
                dpb.show(getSupportFragmentManager(), "1");
                break;
            case R.id.generatePDF:
                if (generating) {
                    showMessage(getString(R.string.wait), true);
                    return;
                }
                validateFileNameAndGenerate();
                break;
            case R.id.openDefaultFolder:
                Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(selectedUri, "resource/folder");
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivity(intent);
                } else {
                    showSaveLocationDialog();
                }
        }
    }

    /**
     * Only a successful result from the cover configuration (request 2) stores the theme and ticks
     * the checkbox, so generatePdf will add the front page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            selectedFrontPageModel = (ThemeModel) data.getSerializableExtra("userSelectedModel");
            includeFrontPageCheckBox.setChecked(true);
        }
    }

    /**
     * Default range is from the same calendar day one year ago up to now, formatted with the
     * pattern collectSmsCounts parses.
     */
    private void setDefaultDates() {
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 1);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        String startDate = sdf.format(firstDay.getTime());
        startDateView.setText(startDate);
        String endDate = sdf.format(Calendar.getInstance().getTime());
        endDateView.setText(endDate);
    }

    /**
     * Toast when useToast is set. Otherwise a long Snackbar in the coordinator layout with a red
     * background for errors and the selection colour for other messages.
     */
    private void showMessage(String message, boolean error) {
        if (this.useToast) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        Snackbar snackbar = Snackbar.make(this.coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setPadding(0, 0, 0, 0);
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(android.graphics.Color.WHITE);
        if (error) {
            textView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
        } else {
            textView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonSelection));
        }
        snackbar.show();
    }

    private Boolean shouldUseToast() {
        return Boolean.TRUE;

    }

    /**
     * Strips every non-word character, so "my report.v2" becomes "myreportv2". An empty result
     * keeps the old fileName, puts focus and an error icon on the field, and starts nothing.
     */
    private void validateFileNameAndGenerate() {
        String tempFileName = fileNameEditText.getText().toString().trim().replace("\\.", "");
        tempFileName = tempFileName.replaceAll("\\W", "");
        if (tempFileName.length() > 0) {
            this.fileName = tempFileName;
            startGeneration();
        } else {
            fileNameEditText.requestFocus();
            fileNameEditText.setError(getString(R.string.incorrect_fileName), ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.error_icon));
        }
    }

    /**
     * On Android 6 and later, a missing READ_SMS permission triggers a request with code 1 and
     * returns. onRequestPermissionsResult then re-enters through validateFileNameAndGenerate.
     * Otherwise inputs are locked, the progress dialog shows, and the task runs on the shared
     * thread pool.
     */
    @SuppressLint("RestrictedApi")
    private void startGeneration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_SMS}, 1);
                return;
            }
        }
        this.generating = Boolean.TRUE;
        this.startDateView.setClickable(false);
        this.endDateView.setClickable(false);
        this.sendEmailCheckBox.setClickable(false);
        this.generateButton.setBackgroundResource(R.drawable.round_shape_selected);
        showProgressDialog("");
        new SmsCollectTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Adds paragraphs holding one space each, which the PDF lays out as blank lines for spacing.
     */
    private static void addEmptyLines(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * Title and keywords both come from the app name; the subject is the report title.
     */
    private void setDocumentMetadata(Document document) {
        document.addTitle(getString(R.string.app_name));
        document.addSubject(getString(R.string.report_title));
        document.addKeywords(getString(R.string.app_name));
        document.addAuthor("Maplebyte Apps");
        document.addCreator("Maplebyte Apps");
    }

    /**
     * Free users get a logo plus a title and disclaimer row. Every user gets the daily statistics
     * title and a row with the start and end dates exactly as shown in the two views. The
     * single-column table is added to the document once, after all its rows exist. A timestamp
     * from Date.toString follows.
     */
    private void addHeader(Document document) throws DocumentException {
        PdfPTable table = new PdfPTable(new float[]{3});
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            Image logo = null;
            try {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.contact_pdf1);
                // The cast requires the logo resource to be a bitmap drawable. Compressing it to
                // PNG bytes lets the PDF library build an Image from memory, and the logo is then
                // scaled to 65 by 75 points.
                BitmapDrawable bitDw = ((BitmapDrawable) drawable);
                Bitmap bmp = bitDw.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                logo = Image.getInstance(stream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
            logo.scaleAbsolute(65f, 75f);
            logo.setAlignment(Image.MIDDLE);
            document.add(logo);
            table.getDefaultCell().setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.setWidthPercentage(100);
            PdfPCell cellData = new PdfPCell(new Paragraph(getString(R.string.report_title), this.titleFont));
            cellData.setBorder(Rectangle.NO_BORDER);
            cellData.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cellData);
            cellData = new PdfPCell(new Paragraph(getString(R.string.disclaimer), this.smallFont));
            cellData.setBorder(Rectangle.NO_BORDER);
            cellData.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cellData);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
        }

        PdfPCell cellData = new PdfPCell(new Paragraph(getString(R.string.sms_statistics_daily), this.titleFont));
        cellData.setBorder(Rectangle.NO_BORDER);
        cellData.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
        table.addCell(cellData);
        document.add(Chunk.NEWLINE);
        cellData = new PdfPCell(new Paragraph((this.startDateView.getText().toString() + " " + getString(R.string.to) + " " + this.endDateView.getText().toString()), this.subtitleFont));
        cellData.setBorder(Rectangle.NO_BORDER);
        cellData.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
        table.addCell(cellData);
        document.add(table);
        // Adding creation date
        Paragraph paragraph = new Paragraph();
        paragraph.add(new Paragraph("" + new Date(), this.dateFont));
        addEmptyLines(paragraph, 1);
        document.add(paragraph);
    }

    /**
     * Appends three small-print notes after a blank line, so they always close the report.
     */
    private void addFooter(Document document) throws DocumentException {
        document.add(Chunk.NEWLINE);
        document.add(new Paragraph("* Error and omission expected", smallFont));
        document.add(new Paragraph("** Maplebyte is not responsible for any kind of data loss", smallFont));
        document.add(new Paragraph("** User is full and only owner of his data", smallFont));
    }

    /**
     * Shows where generated files live. The dialog cannot be dismissed by tapping outside, only
     * with OK.
     */
    private void showSaveLocationDialog() {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.where_output_file, null);
        TextView folderPath = promptsView.findViewById(R.id.filePathTemp);
        folderPath.setText(Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/" + getString(R.string.app_name));
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getResources().getString(R.string.savedFilePath));
        alertDialogBuilder.setIcon(R.drawable.ic_info);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        alertDialogBuilder.show();
    }

    /**
     * Runs on the background thread through collectSmsCounts, so button text and error messages go
     * through runOnUiThread. Content order is: optional cover page, header, tables, optional
     * signature, footer. close() must finish before the file is emailed or opened, because the PDF
     * is only complete then. On success the email chooser, if requested, is started before the
     * viewer.
     */
    private void generatePdf() {
        Document document = new Document();
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    generateButton.setText(getString(R.string.generating));
                }
            });
            // Appending the current milliseconds gives each run its own file, so "report" becomes
            // "report<millis>.pdf" in the cache directory.
            String pdfFileName = fileName.trim() + String.valueOf(System.currentTimeMillis()) + ".pdf";
            File pdfFile = new File(this.getApplicationContext().getCacheDir(), pdfFileName);
            // step 1
            document = new Document();
            // step 2
            PdfWriter writer =
                    PdfWriter.getInstance(document,
                            new FileOutputStream(pdfFile));
            // step 3
            document.open();
            // step 4
            setDocumentMetadata(document);
            // A cover page needs both the checkbox and a theme already returned from the
            // configuration screen; checking the box alone adds nothing.
            if (this.includeFrontPageCheckBox.isChecked()) {
                if (selectedFrontPageModel != null) {
                    SignatureHelper.addFrontPage(document, selectedFrontPageModel, getApplicationContext(), this.reportTitleFont, writer);
                }
            }
            addHeader(document);
            addStatisticsTables(document);
            // The checkbox state is passed on as well, though this branch only runs when it is
            // checked.
            if (this.eSignatureCheckBox.isChecked()) {
                SignatureHelper.addSignature(getApplicationContext(), this.eSignatureCheckBox.isChecked(), document);
            }
            addFooter(document);
            // step 5
            document.close();
            if (sendEmailCheckBox.isChecked())
                sendPdfByEmail(pdfFile);
            Intent i = new Intent(this, PDFViewer.class);
            i.putExtra("filePath", pdfFile.toString());
            startActivity(i);
        } catch (final Exception e) {
            // On any failure the document is still closed, no viewer is started, and the error
            // is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(e.getMessage(), true);
                }
            });
            document.close();
        }
    }

    /**
     * getUriForFile needs a provider registered under this authority whose paths include the cache
     * directory. The read grant lets the chosen mail app open the attachment.
     */
    private void sendPdfByEmail(File pdfFile) {
        Uri pdfUri = FileProvider.getUriForFile(this, "com.belrofen.pdfexporter.provider", pdfFile);
        String[] to_list = {"recipient@mail.example"};
        Intent emailintent = new Intent(Intent.ACTION_SEND);

        emailintent.setType("application/pdf");
        emailintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailintent.putExtra(Intent.EXTRA_EMAIL, to_list);
        emailintent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        emailintent.putExtra(Intent.EXTRA_SUBJECT, "Subject");

        startActivity(Intent.createChooser(emailintent, "Send email..."));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Releases the native ad held by onNativeAdLoaded before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * The home arrow closes the screen; the files item shows the save location dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.whereIsMyFiles:
                showSaveLocationDialog();
                return true;
            case android.R.id.home:
                finish();
            default:
                break;
        }

        return false;
    }


    /**
     * Only request code 1 with at least one result is handled. A grant restarts at
     * validateFileNameAndGenerate, which reads the file name field again; a denial only shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults != null && grantResults.length >= 1) {
            if (requestCode == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    validateFileNameAndGenerate();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.read_sms_permission), Toast.LENGTH_SHORT).show();
                }
            }


        }
    }

    /**
     * The dialog is cancelable and is stored in loadingDialog so onPostExecute can dismiss it and
     * clear the reference.
     */
    private void showProgressDialog(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
        View dialogView = getLayoutInflater().inflate(R.layout.generic_alert_dialogue, null);

        LottieAnimationView animationView = dialogView.findViewById(R.id.genericAlertAnimation);
        builder.setView(dialogView);
        builder.setCancelable(true);
        loadingDialog = builder.create();
        loadingDialog.show();
    }


    /**
     * Drops the ad if the activity is finishing or being recreated. Otherwise it destroys any
     * earlier ad, keeps this one for onDestroy, and replaces the placeholder's contents with a
     * freshly populated ad view, hiding the loading image.
     */
    private void onNativeAdLoaded(NativeAd ad) {
        if (isFinishing() || isChangingConfigurations()) {
            ad.destroy();
            return;
        }

        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_short, null);
        populateNativeAdView(ad, adView);
        frameLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Runs on SmsCollectTask's background thread. It converts the two date texts into a
     * millisecond range, counts inbox and sent messages per day into fresh maps, and then calls
     * generatePdf with those results. Unparseable start text falls back to the current time one
     * year back; unparseable end text falls back to now.
     */
    public void collectSmsCounts() {
        Calendar firstDay = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Date startDate = new Date();
        try {
            startDate = sdf.parse(startDateView.getText().toString());
            firstDay.setTime(startDate);
            firstDay.set(Calendar.HOUR, 00);
            firstDay.set(Calendar.MINUTE, 00);
            firstDay.set(Calendar.SECOND, 00);
        } catch (ParseException e) {
            firstDay = Calendar.getInstance();
            firstDay.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 1);
            firstDay.set(Calendar.HOUR, 00);
            firstDay.set(Calendar.MINUTE, 00);
            firstDay.set(Calendar.SECOND, 00);
            e.printStackTrace();
        }
        // Epoch milliseconds as text, since the provider's date column holds milliseconds and the
        // bounds are concatenated into the selection below.
        String fromDate = String.valueOf(firstDay.getTimeInMillis());
        Calendar lastDay = Calendar.getInstance();
        Date endDate = new Date();
        try {
            endDate = sdf.parse(endDateView.getText().toString());
            lastDay.setTime(endDate);
            lastDay.set(Calendar.HOUR, 23);
            lastDay.set(Calendar.MINUTE, 59);
            lastDay.set(Calendar.SECOND, 59);
        } catch (ParseException e) {
            lastDay = Calendar.getInstance();
            lastDay.set(Calendar.HOUR, 23);
            lastDay.set(Calendar.MINUTE, 59);
            lastDay.set(Calendar.SECOND, 59);
            e.printStackTrace();
        }
        // The formatted end date is only printed; the selection uses the millisecond value
        // assigned next.
        String todate = sdf.format(lastDay.getTime());
        System.out.println(todate);
        todate = String.valueOf(lastDay.getTimeInMillis());

        // Fresh maps and zeroed totals keep a second run from adding onto the counts of the first.
        this.receivedTotal = this.sentTotal = 0;
        this.receivedByDate = new LinkedHashMap<String, Integer>();
        this.sentByDate = new LinkedHashMap<String, Integer>();
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        Uri smsUri = Uri.parse("content://sms");
        ContentResolver cr = getContentResolver();
        int complete = 0;
        int total = 0;
        String prevDate = "";
        // Column indexes used below are 2 for date and 4 for type. Rows come newest first, which
        // sets the day order of the maps.
        Cursor c = cr.query(smsUri, new String[]{"thread_id", "address", "date", "body", "type"}, "date >= " + fromDate + " AND date <= " + todate, null, "date DESC");
        try {
            while (c.moveToNext()) {
                String date = c.getString(2);
                String dateStr = sdf.format(new Date(Long.parseLong(date)));
                String type = c.getString(4);
                // total counts every row read. complete counts rows whose type is neither inbox
                // (1) nor sent (2), such as drafts or outbox entries in the Telephony scheme.
                total++;
                // Skip messages sharing the previous message's timestamp
                if (prevDate.equalsIgnoreCase(date)) continue;
                if (!type.equals("2") && !type.equals("1")) {
                    complete++;
                    continue;
                }
                // A day seen for the first time goes into both maps, with 1 on its own side and 0
                // on the other. Later messages just increment, because the 0 entry is not null.
                if (type.equals("1")) {
                    this.receivedTotal += 1;
                    if (this.receivedByDate.get(dateStr) == null) {
                        this.receivedByDate.put(dateStr, 1);
                        this.sentByDate.put(dateStr, 0);
                    } else {
                        Integer received = this.receivedByDate.get(dateStr) + 1;
                        this.receivedByDate.put(dateStr, received);
                    }
                } else if (type.equals("2")) {
                    this.sentTotal += 1;
                    if (this.sentByDate.get(dateStr) == null) {
                        this.sentByDate.put(dateStr, 1);
                        this.receivedByDate.put(dateStr, 0);
                    } else {
                        Integer sent = this.sentByDate.get(dateStr) + 1;
                        this.sentByDate.put(dateStr, sent);
                    }
                }
                prevDate = date;
            }
        } catch (Exception ex) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        System.out.println(complete);
        System.out.println(total);
        System.out.println(this.receivedTotal);
        System.out.println(this.sentTotal);
        System.out.println(this.sentByDate.size());
        System.out.println(this.receivedByDate.size());

        // PDF generation happens here on the same background thread, directly after counting, so
        // the maps are complete before they are read.
        try {
            this.generatePdf();
        } catch (Exception ex) {
            System.out.print("exception");
        }

    }

    /**
     * Wraps collecting and PDF writing in one background step. onPostExecute runs once generatePdf
     * has returned, whether it succeeded or failed, and restores the UI.
     */
    private class SmsCollectTask extends AsyncTask<Void, Void, Void> {
        public SmsCollectTask(Context context) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the UI thread may change the button, so the label update is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    generateButton.setText(getString(R.string.collecting_data));
                }
            });
            collectSmsCounts();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // Re-enables the locked inputs and clears generating, so the next generate click is
            // accepted, then dismisses the progress dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    generateButton.setBackgroundResource(R.drawable.button_default_theme);
                    generateButton.setText(R.string.generate);
                    generateButton.setClickable(true);
                    generating = Boolean.FALSE;
                    startDateView.setClickable(true);
                    endDateView.setClickable(true);
                    sendEmailCheckBox.setClickable(true);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            });
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

    }

    /**
     * Ticking the box without a stored signature unticks it again and opens the signature screen;
     * the user must tick it again afterwards. The resulting unchecked callback does nothing.
     */
    private void onESignatureChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!SignatureHelper.hasSignature(getApplicationContext())) {
                eSignatureCheckBox.setChecked(false);
                Intent callSignatureActivity = new Intent(getApplicationContext(), Silky_signature_Activity.class);
                startActivity(callSignatureActivity);
            }
        }
    }

    private void openManageSignature(View view) {
        Intent callSignaturePadActivity = new Intent(getApplicationContext(), Silky_signature_Activity.class);
        startActivity(callSignaturePadActivity);
    }

    /**
     * Only ticking opens the cover configuration; unticking just leaves the stored theme unused,
     * because generatePdf checks the box first.
     */
    private void onFrontPageChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            this.openFrontPageConfiguration();
    }
}
