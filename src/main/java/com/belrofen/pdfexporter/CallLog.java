/*
 * Collects the device's call log between two chosen dates, optionally narrowed to one call type,
 * writes it as a PDF table in the app's cache folder, and opens the result in a viewer, optionally
 * offering it for email first. On start the activity shows a loading shimmer, then picks a plain
 * form layout or one with a native ad, based on premium status and a launch counter kept in shared
 * preferences. A press of the generate button runs startSearch, which checks the input and the
 * cover page settings, then checkPermissionsAndLoad, which asks for call log and contacts access
 * one at a time before starting LoadCallLogTask. That task calls loadCallLogs on a worker thread.
 * loadCallLogs fills callLogEntries, resolves contact names through a cache, and calls
 * generatePdf. The task then restores the form controls. isLoading blocks a second run while one
 * is active, and the static selectedModel holds the cover page settings for every instance in the
 * process.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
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
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.facebook.shimmer.ShimmerFrameLayout;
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
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.belrofen.pdfexporter.coverPage.FrontPageConfigurationActivity;
import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import helpers.AppPreferenceHelper;

import collection.ContactMap;
import collection.ContactMapFactory;

import model.CallLogEntry;
import themes.ThemeModel;

import utils.AnalyticsEvents;
import utils.AnalyticsInitializer;
import utils.SignatureHelper;

import premium.PremiumChecker;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Handles clicks from the two date fields, the generate button and the open-folder view through
 * onClick. Its fields carry the user's choices from the UI thread to the background task that
 * builds the report.
 */
public class CallLog extends AppCompatActivity implements View.OnClickListener {
    private TextView fromDateView;
    private TextView toDateView;
    private AppCompatCheckBox emailCheckBox;
    private AlertDialog progressDialog;
    /**
     * White bold text for the table header row, which addCallLogTable draws on a teal background.
     */
    private static Font headerFont = new Font(Font.TIMES_ROMAN, 14, Font.BOLD, Color.decode("#FFFFFF"));
    /**
     * Set in the constructor and passed only to SignatureHelper.addFrontPage for the cover page.
     */
    private Font headingFont;
    /**
     * Used for the centred date-range line in the report header.
     */
    static private Font darkTealItalicFont = new Font(Font.TIMES_ROMAN, 13, Font.BOLDITALIC, Color.decode("#006D8E"));
    private EditText numberEditText;
    private AppCompatRadioButton allCallsRadio;
    private AppCompatRadioButton dialedRadio;
    private AppCompatRadioButton missedRadio;
    private AppCompatRadioButton receivedRadio;
    private String phoneNumber;
    private AppCompatButton submitButton;
    private String fileName;
    private CoordinatorLayout rootLayout;
    /**
     * True from the moment checkPermissionsAndLoad starts the task until restoreUi clears it. The
     * click handlers check it to refuse a second run.
     */
    private Boolean isLoading;
    /**
     * Caches resolved contact details by phone number, so numbers that repeat in the log are
     * looked up in contacts only once. It lives as long as the activity, so the cache is kept
     * between runs.
     */
    private ContactMap contactNameCache;
    /**
     * Replaced with a new list at the start of each loadCallLogs run and then read by
     * addCallLogTable for the same run.
     */
    private List<CallLogEntry> callLogEntries;
    private AppCompatCheckBox signatureCheckBox;
    private AppCompatCheckBox optionCheckBox;
    private NativeAd nativeAd;
    private SharedPreferences preferences;
    /**
     * Holds one of the markers "null", "missedCall", "dailedCall" or "receivedCall", as set by
     * startSearch. loadCallLogs compares it by exact text, so the spellings in both places must
     * stay the same.
     */
    private String callTypeFilter;
    /**
     * The four type icons are filled by loadIcons while the table is built. Each one stays null if
     * its drawable cannot be turned into an image.
     */
    private Image missedIcon;
    private Image receivedIcon;
    private Image dialedIcon;
    private Image rejectedIcon;
    private static Font largeFont = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);
    private static Font titleFont = new Font(Font.TIMES_ROMAN, 19, Font.BOLD);
    private static Font subtitleFont = new Font(Font.TIMES_ROMAN, 17, Font.BOLD);
    private static Font boldFont = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
    private static Font footerFont = new Font(Font.TIMES_ROMAN, 9, Font.ITALIC);
    private static Font tinyFont = new Font(Font.TIMES_ROMAN, 7, Font.ITALIC);
    static private Font tealItalicFont = new Font(Font.TIMES_ROMAN, 13, Font.BOLDITALIC, Color.decode("#00979D"));
    static private Font tealFont = new Font(Font.TIMES_ROMAN, 12, Font.ITALIC, Color.decode("#00979D"));
    static private Font tealTinyFont = new Font(Font.TIMES_ROMAN, 7, Font.ITALIC, Color.decode("#00979D"));
    static private Font blackItalicFont = new Font(Font.TIMES_ROMAN, 13, Font.BOLDITALIC, Color.decode("#000000"));
    static private Font blackFont = new Font(Font.TIMES_ROMAN, 12, Font.ITALIC, Color.decode("#000000"));
    static private Font blackTinyFont = new Font(Font.TIMES_ROMAN, 7, Font.ITALIC, Color.decode("#000000"));
    /**
     * Chained assignment that sets both flags to false. Field initializers run in the order they
     * are written, so isLoading, declared earlier without a value, gets false before any click
     * handler unboxes it. Unboxing a null Boolean would throw a NullPointerException.
     */
    private Boolean isBusy = isLoading = false;
    /**
     * Static, so the cover page model chosen in the configuration screen is kept across instances
     * of this activity in the same process. onActivityResult writes it; validateSignature,
     * generatePdf and openFrontPageConfig read it.
     */
    private static ThemeModel selectedModel = null;
    private AppCompatCheckBox frontPageCheckBox;
    private Boolean signatureEnabled;
    /**
     * The shimmer in the loading layout shown by onCreate. showInitialLayout stops it before it
     * swaps in the real layout.
     */
    private ShimmerFrameLayout loadingShimmer;

    /**
     * Adds count paragraphs, each holding a single space, to make vertical gaps. A count of zero
     * or less adds nothing.
     */
    private static void addBlankLines(Paragraph paragraph, int count) {
        for (int i = 0; i < count; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }


    /**
     * Runs before onCreate, so every view field is still null here. Only non-view defaults are
     * set, and the string fields start as empty strings rather than null.
     */
    public CallLog() {
        headingFont = new Font(Font.TIMES_ROMAN, 20, Font.NORMAL, Color.decode("#0A6D8E"));
        phoneNumber = "";
        fileName = "";
        contactNameCache = ContactMapFactory.create();
        callLogEntries = new ArrayList<>();
        callTypeFilter = "";
        missedIcon = null;
        receivedIcon = null;
        dialedIcon = null;
        rejectedIcon = null;
        signatureEnabled = true;
    }

    /**
     * Fills the PDF metadata from string resources. The keywords reuse the app name.
     */
    private void setDocumentInfo(Document document) {
        document.addTitle(getString(R.string.app_name));
        document.addSubject(getString(R.string.pdf_subject));
        document.addKeywords(getString(R.string.app_name));
        document.addAuthor("Brightleafpack");
        document.addCreator("Brightleafpack");
    }

    /**
     * Writes the top of the report. Non-premium users first get the app logo and a branded title
     * and tagline. Every user then gets the call log title and the chosen date range in a
     * one-column table, followed by a generation timestamp. Only IOException is caught here; any
     * other failure goes up to generatePdf's catch.
     */
    private void addHeader(Document document) throws DocumentException, IOException {
        Image logoImage;
        // With a single column, the weight only tells the table to give that column its whole
        // width.
        float[] headerWidths = new float[]{3.0F};
        PdfPTable headerTable = new PdfPTable(headerWidths);

            // Branding is added only for non-premium users. The centring and 100 percent width set
            // inside this branch are therefore skipped for premium users, whose table keeps the
            // library's default width and cell alignment.
            if (!PremiumChecker.isPremium(getApplicationContext())) {
                logoImage = null;
                try {
                    // The logo resource is cast to a BitmapDrawable so its pixels can be
                    // re-encoded as PNG bytes, which Image.getInstance can read.
                    BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.app_logo);
                    Bitmap bitmap = drawable.getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    logoImage = Image.getInstance(stream.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If the logo could not be read, the header is built without it and is otherwise
                // unchanged.
                if (logoImage != null) {
                    // Logo size is 67 by 70 points, centred.
                    logoImage.scaleAbsolute(67.0F, 70.0F);
                    logoImage.setAlignment(Element.ALIGN_CENTER);
                    document.add(logoImage);
                }

                headerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                headerTable.setWidthPercentage(100.0F);

                // Title
                PdfPCell titleCell = new PdfPCell(new Paragraph("E2PDF Call Log Report", titleFont));
                titleCell.setBorder(Rectangle.NO_BORDER);
                titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerTable.addCell(titleCell);

                // Subtitle
                PdfPCell subtitleCell = new PdfPCell(new Paragraph(getString(R.string.report_tagline), tinyFont));
                subtitleCell.setBorder(Rectangle.NO_BORDER);
                subtitleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerTable.addCell(subtitleCell);

                // Added to the document, not the table, so this blank line comes between the logo
                // and the header table, which is added later.
                document.add(Chunk.NEWLINE);
            }

            PdfPCell sectionCell = new PdfPCell(new Paragraph(getString(R.string.call_log_title), subtitleFont));
            sectionCell.setBorder(Rectangle.NO_BORDER);
            sectionCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerTable.addCell(sectionCell);
            document.add(Chunk.NEWLINE);

            // Date range of the report
            PdfPCell dateRangeCell = new PdfPCell(new Paragraph(this.fromDateView.getText().toString() + " " + getString(R.string.date_range_separator) + " " + this.toDateView.getText().toString(), darkTealItalicFont));
            dateRangeCell.setBorder(Rectangle.NO_BORDER);
            dateRangeCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerTable.addCell(dateRangeCell);

            // Adding the table renders all its cells at once: the optional title and tagline, the
            // call log title, then the date range.
            document.add(headerTable);
            Paragraph paragraph = new Paragraph();
            // Concatenating with an empty string uses Date.toString, so the timestamp has the
            // JVM's default format and time zone rather than the dd-MMM-yyyy format used
            // elsewhere.
            paragraph.add(new Paragraph(new Date() + "", footerFont));
            addBlankLines(paragraph, 1);
            document.add(paragraph);

    }

    /**
     * Appends fixed disclaimer lines in small italic text. generatePdf calls it last, after the
     * table and the optional signature and before the document is closed.
     */
    private void addFooter(Document document) throws DocumentException {
        document.add(Chunk.NEWLINE);
        document.add(new Paragraph("* Error and omission expected", tinyFont));
        document.add(new Paragraph("** Brightleaf is not responsible for any kind of data loss", tinyFont));
        document.add(new Paragraph("** User is full and only owner of his data", tinyFont));
    }

    /**
     * Used by onClick when no app can open the cache folder. It shows the folder path in a dialog
     * that cannot be cancelled.
     */
    private void showSaveLocationDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_save_location, null);
        TextView pathText = (TextView) dialogView.findViewById(R.id.save_path_text);
        // Shows the cache folder the reports are written to.
        pathText.setText(getCacheDir().getAbsolutePath());
        // Since setCancelable(false), back presses and outside taps do not close the dialog; only
        // the OK button does.
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.save_location_title));
        builder.setIcon(R.drawable.ic_folder);
        // The listener is empty because a builder dialog closes itself when a button is clicked.
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Runs on the task's worker thread, through loadCallLogs, so every UI change is posted with
     * runOnUiThread. The order of steps is open, metadata, optional cover page, header, table,
     * optional signature, footer, close. Only after that is the finished file offered by email and
     * opened in PDFViewer.
     */
    private void generatePdf() {
        Document document = new Document();

        try {
            // Changes the button label while the report is written; it was set to the loading text
            // earlier.
            runOnUiThread(new Runnable() {
                public void run() {
                    submitButton.setText(getString(R.string.creating_pdf));
                }
            });
            Date now = new Date();
            // The name is the trimmed input followed by the current epoch milliseconds, which
            // keeps repeated runs from overwriting each other. For example, fileName "abc" at
            // millisecond 1234 gives "abc1234.pdf" in the cache directory.
            File output = new File(this.getApplicationContext().getCacheDir(), this.fileName.trim() + String.valueOf(System.currentTimeMillis()) + ".pdf");
            document = new Document();
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(output));
            document.open();
            setDocumentInfo(document);
            // Both checks are needed: validateSignature has already unchecked the box when no
            // model exists, and this test stops the cover page call from getting a null model.
            if (this.frontPageCheckBox.isChecked() && selectedModel != null) {
                SignatureHelper.addFrontPage(document, selectedModel, getApplicationContext(), this.headingFont, writer);
            }

            addHeader(document);
            addCallLogTable(document);
            // bindCheckBoxes keeps this box unchecked until a stored signature exists, so the call
            // runs only once a signature has been saved.
            if (this.signatureCheckBox.isChecked()) {
                SignatureHelper.addSignature(this.getApplicationContext(), this.signatureCheckBox.isChecked(), document);
            }

            addFooter(document);
            document.close();
            // The email chooser starts before the viewer, and both receive the same file from the
            // cache folder.
            if (this.emailCheckBox.isChecked()) {
                sendEmail(output);
            }

            // The viewer gets the absolute path of the new file as the "filePath" extra.
            Intent pdfIntent = new Intent(this, PDFViewer.class);
            pdfIntent.putExtra("filePath", output.toString());
            startActivity(pdfIntent);
        } catch (Exception e) {
            // Any failure is shown as a toast, using the exception message. isLoading stays true
            // until restoreUi runs, which happens after the task's background work returns.
            runOnUiThread(() -> Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show());
            isBusy = false;
            document.close();
        }

    }

    /**
     * Builds a progress dialog that holds a Lottie animation and keeps it in progressDialog so
     * restoreUi can dismiss it. The message argument is not shown anywhere in the dialog.
     */
    private void showProgressDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ProgressDialogTheme);
        View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        LottieAnimationView animationView = dialogView.findViewById(R.id.progress_animation);
        builder.setView(dialogView);
        // Because the dialog can be cancelled, back can close it. Loading goes on regardless, and
        // restoreUi skips the dismiss when the dialog is no longer showing.
        builder.setCancelable(true);
        this.progressDialog = builder.create();
        // Showing a dialog on a finishing or destroyed activity throws a window error, so the
        // dialog is only shown while the activity is alive.
        if (!isFinishing() && !isDestroyed()) {
            this.progressDialog.show();
        }
    }

    /**
     * Turns a drawable resource into a 15 by 15 point PDF image by encoding its bitmap as PNG. It
     * returns null if the resource is missing or cannot be cast to a BitmapDrawable, since the
     * catch covers every exception.
     */
    private Image loadIconImage(int iconResId) {
        try {
            Drawable drawable = ContextCompat.getDrawable(this, iconResId);
            if (drawable == null) {
                return null;
            }

            // mutate gives a drawable whose state is not shared with other users of the same
            // resource. The cast needs a bitmap-backed drawable.
            Bitmap bitmap = ((BitmapDrawable) drawable.mutate()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            image.scaleAbsolute(15.0F, 15.0F);
            stream.close();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reloads the icons for each table build. All four are cleared first, so a failure leaves
     * nulls rather than images from an earlier run.
     */
    private void loadIcons() {
        this.missedIcon = null;
        this.receivedIcon = null;
        this.dialedIcon = null;
        this.rejectedIcon = null;

        try {
            this.missedIcon = loadIconImage(R.drawable.ic_call_missed);
            this.receivedIcon = loadIconImage(R.drawable.ic_call_received);
            this.dialedIcon = loadIconImage(R.drawable.ic_call_dialed);
            // Rejected calls reuse the missed-call image, so both types show the same icon in the
            // table.
            this.rejectedIcon = this.missedIcon;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the screen layout. Premium users get the form directly. Other users add one to the
     * "showCallLog" counter on every visit: the first visit (stored value 1, now 2) shows the
     * plain form, and later visits show the ad layout unless AppPreferenceHelper's skip flag is
     * set. The flag lasts for one visit only, since it is cleared once used.
     */
    private void showInitialLayout() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = this.preferences.edit();
        if (PremiumChecker.isPremium(this.getApplicationContext())) {
            this.setContentView(R.layout.activity_call_log);

        } else {
            // The default of 1 means a fresh install takes the first-visit branch. On the second
            // visit count is 2, and the ad or skip rules apply.
            int count = this.preferences.getInt("showCallLog", 1);
            editor.putInt("showCallLog", count + 1).apply();
            // Every branch swaps in a layout that holds the form ids initViews looks up, so
            // initViews works whichever one is chosen.
            if (count == 1) {
                this.loadingShimmer.stopShimmer();
                this.setContentView(R.layout.activity_call_log);
                AnalyticsInitializer.initialize(this, AnalyticsEvents.AnalyticsScreen.CALL_LOG);
            } else if (AppPreferenceHelper.shouldSkipNativeAd(this)) {
                try {
                    this.loadingShimmer.stopShimmer();
                    this.setContentView(R.layout.activity_call_log);
                    AnalyticsInitializer.initialize(this, AnalyticsEvents.AnalyticsScreen.CALL_LOG);
                    AppPreferenceHelper.setSkipNativeAd(this, false);
                } catch (Exception ex) {
                    ;
                }
            } else {
                // The ad layout shows a loading placeholder in place of the ad until loadNativeAd
                // fills the frame or hides the placeholder on failure.
                this.loadingShimmer.stopShimmer();
                this.setContentView(R.layout.activity_call_log_ad);
                Handler handler = new Handler(Looper.getMainLooper());
                // A zero delay still defers the ad request until the current main-thread message
                // ends, so it starts after onCreate has run initViews.
                handler.postDelayed(this::loadNativeAd, 0L);
            }
        }
    }

    /**
     * Binds the form views and listeners. It must run after showInitialLayout has set a form
     * layout, because every lookup expects those ids. setDefaultDates is called only after both
     * date views are assigned, because it writes into them.
     */
    private void initViews() {
        this.bindCheckBoxes();
        this.rootLayout = findViewById(R.id.root_layout);
        this.fromDateView = findViewById(R.id.from_date);
        this.fromDateView.setOnClickListener(this);
        this.toDateView = findViewById(R.id.to_date);
        this.toDateView.setOnClickListener(this);
        // Fills the default one-year range before the user touches the pickers, so loadCallLogs
        // always has text to parse.
        this.setDefaultDates();
        this.submitButton = findViewById(R.id.generate_button);
        this.submitButton.setOnClickListener(this);
        this.emailCheckBox = findViewById(R.id.email_check_box);
        this.optionCheckBox = findViewById(R.id.option_check_box);
        this.numberEditText = findViewById(R.id.name_edit_text);
        this.allCallsRadio = findViewById(R.id.radio_all_calls);
        this.dialedRadio = findViewById(R.id.radio_dialed);
        this.receivedRadio = findViewById(R.id.radio_received);
        this.missedRadio = findViewById(R.id.radio_missed);
        this.phoneNumber = "";
        this.fileName = "";
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Toolbar set-up errors are ignored, so the form still works without an action bar.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.toolbar_title_color));
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setTitle(R.string.app_name);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Requests one native ad. When it loads, the callback keeps it in nativeAd, which onDestroy
     * releases, and shows it in the ad frame. If the activity is going away, the ad is destroyed
     * at once instead. On failure the loading placeholder is hidden and the frame is left as it
     * was.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_ad_unit_id));
        builder.forNativeAd(ad -> {
            // A loaded ad is destroyed when the activity is finishing, destroyed or recreating for
            // a configuration change, so no ad view is attached to a dead window.
            if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                // The previous ad is destroyed before the reference is replaced, so an ad is never
                // left held without a release.
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                nativeAd = ad;
                FrameLayout adFrame = findViewById(R.id.native_ad_frame);
                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad_view, null);
                populateAdView(ad, adView);
                adFrame.setVisibility(View.VISIBLE);
                // The placeholder is hidden and the frame is shown before the new view is added.
                // removeAllViews keeps the frame holding a single ad view.
                findViewById(R.id.ad_loading_view).setVisibility(View.GONE);
                adFrame.removeAllViews();
                adFrame.addView(adView);
            } else {
                ad.destroy();
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(1).setVideoOptions(videoOptions).build());
        // The listener only handles failure, and hides the placeholder so the spinner does not
        // stay on screen.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                String message = String.format("domain: %s, code: %d, message: %s", error.getDomain(), error.getCode(), error.getMessage());
                findViewById(R.id.ad_loading_view).setVisibility(View.GONE);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Registers each asset view with the NativeAdView, then fills it from the ad. Text assets that
     * are missing become INVISIBLE, which keeps their space in the layout; a missing icon becomes
     * GONE, which collapses it.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {

        adView.setMediaView((MediaView) adView.findViewById(R.id.dialog_media_root_view));

        adView.setHeadlineView(adView.findViewById(R.id.adplaceholder));
        adView.setBodyView(adView.findViewById(R.id.tv_dialog_body));
        adView.setCallToActionView(adView.findViewById(R.id.call_to_action));
        adView.setIconView(adView.findViewById(R.id.iv_dialog_icon));
        adView.setPriceView(adView.findViewById(R.id.price));
        adView.setStarRatingView(adView.findViewById(R.id.rating_bar));
        adView.setStoreView(adView.findViewById(R.id.store));
        adView.setAdvertiserView(adView.findViewById(R.id.iv_dialog_creative));


        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // The body, call to action, price, store, rating and advertiser are optional in a native
        // ad, so each is checked for null before it is shown.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after every asset is filled, so the SDK binds the finished view.
        adView.setNativeAd(nativeAd);

        VideoController vc = nativeAd.getMediaContent().getVideoController();

        // Video callbacks are set only when the media content has video. The end callback just
        // defers to the default behaviour.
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
     * Wires the signature and cover page options. Checking the signature box when no signature is
     * stored unchecks it at once and opens the signature screen, so the user has to check it again
     * after saving one. Checking the cover page box opens its configuration screen.
     */
    private void bindCheckBoxes() {
        this.signatureCheckBox = findViewById(R.id.signature_check_box);
        // The listener fires on every change, including programmatic ones. The setChecked(false)
        // call below therefore fires it again with false, and that call does nothing.
        this.signatureCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!SignatureHelper.hasSignature(this.getApplicationContext())) {
                    this.signatureCheckBox.setChecked(false);
                    signatureEnabled = false;
                    this.startActivity(new Intent(this.getApplicationContext(), Silky_signature_Activity.class));
                }
            }
        });
        findViewById(R.id.manage_signature).setOnClickListener(v -> {
            this.startActivity(new Intent(this.getApplicationContext(), Silky_signature_Activity.class));
        });
        this.frontPageCheckBox = findViewById(R.id.front_page_check_box);
        // onActivityResult calls setChecked(true) on this box. If the user had already checked it
        // to open the configuration, the state does not change, so the listener does not fire
        // again and the screen does not reopen.
        this.frontPageCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                openFrontPageConfig();
            }
        });
    }

    /**
     * Builds the call table from callLogEntries, which loadCallLogs has just filled. Any exception
     * discards the whole table: the rest of the document is still written, and a toast reports the
     * error.
     */
    private void addCallLogTable(Document document) {
        try {
            // The column weights are 3, 3, 3, 3, 1.5 and 0.7, which total 14.2. The name column
            // gets about 21 percent of the width (3 of 14.2), and the icon column about 5 percent
            // (0.7 of 14.2).
            PdfPTable callsTable = new PdfPTable(new float[]{3.0F, 3.0F, 3.0F, 3.0F, 1.5F, 0.7F});
            callsTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            callsTable.setWidthPercentage(100.0F);
            callsTable.addCell(new Phrase(getString(R.string.column_name), headerFont));
            callsTable.addCell(new Phrase(getString(R.string.column_number), headerFont));
            callsTable.addCell(new Phrase(getString(R.string.column_date), headerFont));
            callsTable.addCell(new Phrase(getString(R.string.column_duration), headerFont));
            callsTable.addCell(new Phrase(getString(R.string.column_type), headerFont));
            // The icon column needs a header cell too, so a blank one is added here to fill the
            // sixth position of row 0.
            callsTable.addCell(new Phrase(" ", FontFactory.getFont("Courier-Bold", 15)));

            // The first row is marked as a header, so it repeats at the top of each page the table
            // runs onto.
            callsTable.setHeaderRows(1);


            // Row 0 exists only after all six header cells are added, so this styling must come
            // after them and before any data rows.
            for (PdfPCell headerCell : callsTable.getRow(0).getCells()) {
                headerCell.setBackgroundColor(Color.decode("#0C88B2"));
                headerCell.setBorderColor(Color.decode("#696969"));
                headerCell.setBorderWidth(1.4F);
                headerCell.setVerticalAlignment(Element.ALIGN_CENTER);
            }

            // The icons are loaded here for each report, and each shared cell below is built once
            // and reused for every row of its type.
            loadIcons();
            PdfPCell dialedCell = new PdfPCell(dialedIcon, false);
            PdfPCell receivedCell = new PdfPCell(receivedIcon, false);
            PdfPCell missedCell = new PdfPCell(missedIcon, false);
            PdfPCell rejectedCell = new PdfPCell(rejectedIcon, false);

            // With no entries, the loops do not run, and the table holds only the header row.
            int entryCount = callLogEntries.size();


            // Entries are added in batches of ten
            int batchSize = 10;
            // With 23 entries the batches are [0, 10), [10, 20) and [20, 23). The batches are
            // walked in order, so the rows are the same as one pass over the whole list.
            for (int start = 0; start < entryCount; start += batchSize) {


                int end = Math.min(start + batchSize, entryCount);
                // subList is a view of callLogEntries, so the list must not change during the
                // loop; loadCallLogs builds it completely before generatePdf is called.
                List<CallLogEntry> batch = callLogEntries.subList(start, end);


                for (CallLogEntry entry : batch) {
                    String typeLabel;
                    PdfPCell iconCell;

                    callsTable.addCell(entry.getName());
                    callsTable.addCell(entry.getNumber());
                    callsTable.addCell(entry.getDate());
                    callsTable.addCell(entry.getDuration());

                    // The codes match Android's CallLog.Calls type values: 1 incoming, 2 outgoing,
                    // 3 missed and 5 rejected. Any other code, such as voicemail, gets the
                    // "Unknown" label.
                    if (entry.getType() == 2) {
                        typeLabel = "Dialed";
                        iconCell = dialedCell;
                    } else if (entry.getType() == 1) {
                        typeLabel = "Received";
                        iconCell = receivedCell;
                    } else if (entry.getType() == 3) {
                        typeLabel = "Missed";
                        iconCell = missedCell;
                    } else if (entry.getType() == 5) {
                        typeLabel = "Rejected";
                        iconCell = rejectedCell;
                    } else {
                        // Unknown types get a fresh empty cell, which keeps each row at six cells
                        // so the columns stay aligned.
                        typeLabel = "Unknown";
                        iconCell = new PdfPCell();
                    }

                    callsTable.addCell(typeLabel);
                    // The alignment is set on the shared cell for every row of its type. Each
                    // addCell call takes the cell's settings as they are at that moment.
                    iconCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    iconCell.setVerticalAlignment(Element.ALIGN_CENTER);
                    callsTable.addCell(iconCell);
                }


            }

            // The table is added to the document once, after every row is in place.
            document.add(callsTable);
        } catch (Exception e) {
            // If anything fails, the call table is left out and the user is told. The rest of the
            // document is still written.
            System.out.println(e.getMessage());
            // The toast is posted to the UI thread, since this method runs on the task's worker
            // thread.
            runOnUiThread(() -> Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show());
        }

    }

    /**
     * Offers the PDF through the share chooser as an email attachment. The recipient and subject
     * are fixed strings.
     */
    private void sendEmail(File output) {
        // The authority must match the FileProvider declared for the app, and the file must sit in
        // a path that provider exposes, here the cache folder.
        Uri fileUri = FileProvider.getUriForFile(this, "com.belrofen.pdfexporter.provider", output);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content URI without holding storage
        // permission.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@example.com"});
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Opens the cover page configuration screen with request code 2, which onActivityResult
     * listens for. If the device has no activity to handle the intent, nothing happens.
     */
    private void openFrontPageConfig() {
        Intent configIntent = new Intent(this, FrontPageConfigurationActivity.class);

        try {
            // An existing model is passed in as "userSelectedModel" so the screen opens with the
            // current settings. Without one, it starts empty.
            if (selectedModel != null) {
                configIntent.putExtra("userSelectedModel", selectedModel);
                this.startActivityForResult(configIntent, 2);
            } else {
                this.startActivityForResult(configIntent, 2);
            }
        } catch (ActivityNotFoundException e) {
            ;
        }

    }

    /**
     * Sets the default range to run from the same day one year ago up to today. On 29 February,
     * the lenient calendar turns the start into 1 March of the year before.
     */
    private void setDefaultDates() {
        Calendar lastYear = Calendar.getInstance();
        // The default range runs from this day one year ago up to today.
        lastYear.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 1);
        // This pattern must match the one loadCallLogs uses to parse the fields. Both use the
        // default locale, so the month abbreviations agree.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        String fromText = dateFormat.format(lastYear.getTime());
        this.fromDateView.setText(fromText);
        String toText = dateFormat.format(Calendar.getInstance().getTime());
        this.toDateView.setText(toText);
    }

    /**
     * Shows a toast: true gives the long duration and false the short one.
     */
    private void showToast(String message, boolean longDuration) {
        Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Despite its name, this checks the cover page option. If the box is checked without a
     * configured model, it shows a toast, unchecks the box and returns false, which stops the run.
     * Otherwise it replaces a null subtitle or description with an empty string, changing the
     * shared static model, so the cover page code gets text in both fields.
     */
    private boolean validateSignature() {
        if (this.frontPageCheckBox.isChecked()) {
            if (selectedModel == null) {
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.cover_page_not_configured), Toast.LENGTH_LONG).show();
                this.frontPageCheckBox.setChecked(false);
                return false;
            }

            if (selectedModel.getSubtitle() == null) {
                selectedModel.setSubtitle("");
            }

            if (selectedModel.getDescription() == null) {
                selectedModel.setDescription("");
            }
        }

        return true;
    }

    /**
     * Starts a run when the button is pressed, and runs again after each permission grant. It
     * cleans the text input, checks the cover page, stores the chosen call type and hands over to
     * the permission check. An input that is empty after cleaning puts an error on the field
     * instead.
     */
    private void startSearch() {
        this.phoneNumber = "";
        // replaceAll("\\W", "") keeps only letters, digits and underscores. For example, "+1 (555)
        // 123-4567" becomes "15551234567".
        String input = this.numberEditText.getText().toString().trim().replace("\\.", "").replaceAll("\\W", "");
        if (!this.validateSignature()) {
            return;
        }

        // The cleaned input becomes both phoneNumber and the PDF file name prefix. The call log
        // query in loadCallLogs does not filter by it.
        if (input.length() > 0) {
            this.phoneNumber = input;
            this.fileName = input;
            // "null" is the text marker for all call types. It stays in place when no radio button
            // is checked.
            this.callTypeFilter = "null";
            if (this.allCallsRadio.isChecked()) {
                this.callTypeFilter = "null";
            } else if (this.missedRadio.isChecked()) {
                this.callTypeFilter = "missedCall";
            } else if (this.dialedRadio.isChecked()) {
                this.callTypeFilter = "dailedCall";
            } else if (this.receivedRadio.isChecked()) {
                this.callTypeFilter = "receivedCall";
            }

            this.checkPermissionsAndLoad();
        } else {
            // The field gets focus and an error icon, so the user sees which input is missing.
            this.numberEditText.requestFocus();
            this.numberEditText.setError(this.getString(R.string.error_empty_name), ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_error));
        }

    }

    private void checkPermissionsAndLoad() {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Permissions are asked for one at a time: call log first (request 3), then contacts
        // (request 1). When a grant arrives, onRequestPermissionsResult runs startSearch again,
        // which moves on to the next check.
        if (sdkVersion >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 3);
        } else if (sdkVersion >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        } else {
            // isLoading is set before the task starts, so a second press made while permissions
            // are being requested still runs startSearch. Once loading begins, every later press
            // is refused.
            this.isBusy = this.isLoading = true;
            this.allCallsRadio.setClickable(false);
            this.dialedRadio.setClickable(false);
            this.missedRadio.setClickable(false);
            this.receivedRadio.setClickable(false);
            this.fromDateView.setClickable(false);
            this.toDateView.setClickable(false);
            this.emailCheckBox.setClickable(false);
            this.submitButton.setBackgroundResource(R.drawable.button_background_disabled);
            // The type radios, date fields and email box are disabled here; the signature and
            // cover page boxes stay usable. restoreUi enables the same controls again afterwards.
            this.showProgressDialog("");
            (new LoadCallLogTask(this.getApplicationContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Runs on the task's worker thread. It turns the two date texts into a millisecond range,
     * queries the call log provider for that range and the chosen type, maps each row to a
     * CallLogEntry, and then writes the PDF. Unreadable rows are skipped rather than ending the
     * run.
     */
    public void loadCallLogs(String callType) {
        // A new list is used for each run, so entries from an earlier report never carry over.
        this.callLogEntries = new ArrayList<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Calendar fromCalendar = Calendar.getInstance();

        try {
            // The parsed date starts at midnight. Setting the 12-hour HOUR to 0 keeps that AM
            // time, so the lower bound is the start of the from day.
            fromCalendar.setTime(dayFormat.parse(this.fromDateView.getText().toString()));
            fromCalendar.set(Calendar.HOUR, 0);
            fromCalendar.set(Calendar.MINUTE, 0);
            fromCalendar.set(Calendar.SECOND, 0);
        } catch (ParseException e) {
            // If the text cannot be parsed, the range falls back to start at midnight on the same
            // day one year ago.
            fromCalendar = Calendar.getInstance();
            fromCalendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 1);
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
            fromCalendar.set(Calendar.MINUTE, 0);
            fromCalendar.set(Calendar.SECOND, 0);
            e.printStackTrace();
        }

        // The bounds are passed as epoch milliseconds, because the provider's date column stores
        // call times that way.
        String fromMillis = String.valueOf(fromCalendar.getTimeInMillis());
        Calendar toCalendar = Calendar.getInstance();

        try {
            toCalendar.setTime(dayFormat.parse(this.toDateView.getText().toString()));
            // After parsing, AM_PM is AM, and the lenient calendar reads HOUR 23 as 23:00. The
            // upper bound is therefore 23:59:59 on the to day, so calls made on that day are
            // included.
            toCalendar.set(Calendar.HOUR, 23);
            toCalendar.set(Calendar.MINUTE, 59);
            toCalendar.set(Calendar.SECOND, 59);
        } catch (ParseException e) {
            // An unparsable to date falls back to the end of today.
            toCalendar = Calendar.getInstance();
            toCalendar.set(Calendar.HOUR_OF_DAY, 23);
            toCalendar.set(Calendar.MINUTE, 59);
            toCalendar.set(Calendar.SECOND, 59);
            e.printStackTrace();
        }

        // The upper bound is inclusive, because the selection below uses <=.
        String toMillis = String.valueOf(toCalendar.getTimeInMillis());
        // The call log provider URI. Reading it needs the READ_CALL_LOG permission checked
        // earlier.
        Uri callsUri = Uri.parse("content://call_log/calls");
        String firstDate = null;
        String typeFilter;
        // For example, "missedCall" produces the selection "(type= 3 OR type= 5) AND date  >= F
        // AND date <= T", where F and T are the two millisecond bounds. "null" or any unknown
        // marker leaves out the type clause, so every type is included.
        if (!callType.equalsIgnoreCase("null")) {
            if (callType.equalsIgnoreCase("missedCall")) {
                typeFilter = "type= 3 OR type= 5";
            } else if (callType.equalsIgnoreCase("dailedCall")) {
                typeFilter = "type= 2 ";
            } else if (callType.equalsIgnoreCase("receivedCall")) {
                typeFilter = "type= 1 ";
            } else {
                typeFilter = null;
            }
        } else {
            typeFilter = null;
        }

        // The type filter is grouped so that the date range applies to every type in it
        String selection = (typeFilter != null ? "(" + typeFilter + ") AND " : "") + "date  >= " + fromMillis + " AND date <= " + toMillis;
        // A null projection returns every column. Sorting by date descending puts the newest calls
        // first in the PDF.
        Cursor cursor = this.getApplicationContext().getContentResolver().query(callsUri, null, selection, null, "date DESC");

        try {
            // If the query returns null, moveToNext throws, the outer catch ends the scan, and the
            // report is still written with no rows.
            while (cursor.moveToNext()) {
                try {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String dateMillis = cursor.getString(cursor.getColumnIndex("date"));
                    // The table shows time before day, e.g. "14:05 03-07-2024" style hour:minute
                    // then day-month-year, which differs from the dd-MMM-yyyy form the date fields
                    // use.
                    String dateTime = (new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault())).format(new Date(Long.parseLong(dateMillis)));
                    String day = dayFormat.format(new Date(Long.parseLong(dateMillis)));
                    // firstDate records the day of the first row, which with descending order is
                    // the newest call.
                    if (firstDate == null) {
                        firstDate = day;
                    }


                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    // The provider stores duration as whole seconds in text form. A non-numeric
                    // value throws, and the row is skipped.
                    Long durationSeconds = Long.valueOf(cursor.getString(cursor.getColumnIndex("duration")));
                    // Seconds become hh:mm:ss. For 3725 seconds: 3725 / 3600 = 1 hour, 62 minutes
                    // % 60 = 2, and 3725 % 60 = 5, giving "01:02:05". Hours are not limited to two
                    // digits, so 360000 seconds gives "100:00:00".
                    String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.SECONDS.toHours(durationSeconds), TimeUnit.SECONDS.toMinutes(durationSeconds) % TimeUnit.HOURS.toMinutes(1L), TimeUnit.SECONDS.toSeconds(durationSeconds) % TimeUnit.MINUTES.toSeconds(1L));
                    CallLogEntry entry = new CallLogEntry();
                    entry.setType(Integer.parseInt(type));
                    Boolean cached = false;
                    // A cached number uses the first value stored for it as the name. An empty
                    // cached list falls through to a new lookup.
                    if (this.contactNameCache.containsKey(number)) {
                        List<String> names = this.contactNameCache.get(number);
                        if (names.size() > 0) {
                            entry.setName(names.get(0));
                            cached = true;
                        }
                    }

                    if (!cached) {
                        // queryContactName returns either the display name and contact id, or the
                        // number and null. Both parts are stored under the number, so its next
                        // appearance skips the contacts query.
                        List<String> contact = this.queryContactName(number);
                        entry.setName(contact.get(0));
                        entry.setContactId(contact.get(1));
                        this.contactNameCache.put(number, contact.get(0));
                        this.contactNameCache.put(number, contact.get(1));
                    }

                    // The raw provider number is kept for the Number column even when a contact
                    // name was found.
                    entry.setNumber(number);
                    entry.setId(id);
                    entry.setDate(dateTime);
                    entry.setDuration(duration);
                    this.callLogEntries.add(entry);
                } catch (Exception e) {
                    // Rows that cannot be read are skipped
                }
            }
        } catch (Exception e) {
            // A missing or failing cursor ends the scan; the report is still generated
        } finally {
            // The cursor is closed in finally, so it is released whether the scan finishes or
            // fails.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        try {
            // The PDF is written even when no rows matched, which gives a table holding only its
            // header.
            this.generatePdf();
        } catch (Exception e) {
            this.isBusy = false;
            System.out.print("exception");
        }
    }

    /**
     * Looks up a phone number through the contacts PhoneLookup filter URI and returns a two-item
     * list: the display name and contact id of the first match. If there is no match or the cursor
     * is null, the list holds the number itself and null. An exception while reading a matched row
     * is caught and leaves the list with fewer items.
     */
    public List<String> queryContactName(String number) {
        ArrayList<String> result = new ArrayList<>();
        // The number is URI-encoded before it is appended to the path, so characters such as '+'
        // or '#' are escaped.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        ContentResolver resolver = this.getApplicationContext().getContentResolver();
        String[] projection = new String[]{"display_name", "_id"};
        Cursor cursor = resolver.query(lookupUri, projection, null, null, null);
        // A null cursor is treated as no match, so the caller still gets two items.
        if (cursor == null) {
            result.add(number);
            result.add(null);
            return result;
        } else {
            try {
                // Only the first match is used when several contacts share a number.
                if (cursor.moveToFirst()) {
                    String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    result.add(displayName);
                    result.add(cursor.getString(cursor.getColumnIndex("_id")));
                } else {
                    result.add(number);
                    result.add(null);
                }
            } catch (Exception e) {
                ;
            } finally {
                // The cursor is closed in finally, even when reading a column throws.
                if (!cursor.isClosed()) {
                    cursor.close();
                }

            }

            return result;
        }
    }

    /**
     * Applies the same guard as the generate branch of onClick: while a run is active, it shows a
     * toast instead of starting another.
     */
    public void buttonClicked(View view) {
        if (view.getId() == R.id.generate_button) {
            if (this.isLoading) {
                this.showToast(this.getString(R.string.already_processing), true);
            } else {
                this.startSearch();
            }
        }
    }

    /**
     * Receives the cover page configuration result for request code 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled configuration leaves the previous model unchanged.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // On RESULT_OK the returned intent is expected to carry the model as a serializable
            // "userSelectedModel" extra. Since the field is static, the choice carries over to
            // later instances.
            selectedModel = (ThemeModel) data.getSerializableExtra("userSelectedModel");
            // The box may not exist yet if this arrives before initViews has run, so the null
            // check comes first.
            if (this.frontPageCheckBox != null) {
                this.frontPageCheckBox.setChecked(true);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * The date pickers write their result back as dd-MMM-yyyy text, the same pattern loadCallLogs
     * parses, so any chosen day becomes a valid bound. The open-folder view tries to show the
     * cache directory in another app and falls back to a dialog that shows its path.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.from_date) {
            CalendarDatePickerDialogFragment fromPicker = new CalendarDatePickerDialogFragment().setOnDateSetListener(null).setFirstDayOfWeek(1).setThemeDark().setDoneText(this.getString(R.string.date_picker_done)).setCancelText(this.getString(R.string.date_picker_cancel)).setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                    Calendar selected = Calendar.getInstance();
                    // Only the day matters, because loadCallLogs resets the time of day after
                    // parsing the text.
                    selected.set(year, monthOfYear, dayOfMonth);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                    String text = dateFormat.format(selected.getTime());
                    CallLog.this.fromDateView.setText(text);
                }
            });
            fromPicker.setThemeDark();
            // Both pickers are shown with the same fragment tag, "1".
            fromPicker.show(this.getSupportFragmentManager(), "1");
        } else if (view.getId() == R.id.to_date) {
            CalendarDatePickerDialogFragment toPicker = new CalendarDatePickerDialogFragment().setOnDateSetListener(null).setFirstDayOfWeek(1).setThemeDark().setDoneText(this.getString(R.string.date_picker_done)).setCancelText(this.getString(R.string.date_picker_cancel)).setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                    Calendar selected = Calendar.getInstance();
                    selected.set(year, monthOfYear, dayOfMonth);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                    String text = dateFormat.format(selected.getTime());
                    CallLog.this.toDateView.setText(text);
                }
            });
            toPicker.setThemeDark();
            toPicker.show(this.getSupportFragmentManager(), "1");
        } else if (view.getId() == R.id.generate_button) {
            if (this.isLoading) {
                this.showToast(this.getString(R.string.already_processing), true);
            } else {
                this.startSearch();
            }
        } else if (view.getId() == R.id.open_folder) {
            // The URI is the bare cache directory path with a trailing slash, given to any app
            // that handles the "resource/folder" type.
            Uri folderUri = Uri.parse(this.getCacheDir() + "/");
            Intent folderIntent = new Intent("android.intent.action.VIEW");
            folderIntent.setDataAndType(folderUri, "resource/folder");
            // The intent is started only if some app resolves it; otherwise the path is shown in a
            // dialog.
            if (folderIntent.resolveActivityInfo(this.getPackageManager(), 0) != null) {
                this.startActivity(folderIntent);
            } else {
                this.showSaveLocationDialog();
            }
        }

    }

    /**
     * Shows a shimmer layout first, then lets showInitialLayout replace it and binds the form.
     * This order matters, because initViews needs the form layout in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shimmer must be found in this loading layout before showInitialLayout stops it and
        // swaps the content.
        this.setContentView(R.layout.activity_loading);
        this.loadingShimmer = findViewById(R.id.shimmer_layout);
        this.loadingShimmer.startShimmer();
        this.showInitialLayout();
        // Both possible layouts define the ids used here, so binding works whichever layout was
        // chosen.
        this.initViews();
    }

    /**
     * Adds the premium menu only for non-premium users. Returning true shows the options menu,
     * even when it is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!PremiumChecker.isPremium(this.getApplicationContext())) {
            this.getMenuInflater().inflate(R.menu.menu_premium, menu);
        }

        return true;
    }

    /**
     * Releases the current native ad, if any, so its resources end with the activity.
     */
    @Override
    protected void onDestroy() {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * The up arrow closes the activity, and the premium item opens the subscription screen. Other
     * items return false, so the default handling applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else if (itemId == R.id.action_premium) {
            this.startActivity(new Intent(this, Subscription_Activity.class));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both permission request codes repeat startSearch after a grant, which goes through
     * validation again and moves on to the next missing permission or starts loading. A denial
     * shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android delivers when the request is interrupted, is
        // ignored.
        if (grantResults != null && grantResults.length >= 1) {
            if (requestCode == 3) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSearch();
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
            }

            if (requestCode == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSearch();
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Runs loadCallLogs, which also writes the PDF, off the main thread. It then restores the form
     * on completion: doInBackground passes to loadCallLogsInBackground, and onPostExecute passes
     * to restoreUi.
     */
    private class LoadCallLogTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public LoadCallLogTask(Context context) {
            this.context = context;
        }

        /**
         * Reads callTypeFilter, which startSearch set on the UI thread before the task started.
         */
        protected Void loadCallLogsInBackground(Void... params) {
            CallLog.this.runOnUiThread(new Runnable() {
                public void run() {
                    CallLog.this.submitButton.setText(CallLog.this.getString(R.string.loading_call_logs));
                }
            });
            // This call covers the whole query, the table build and the PDF write, so restoreUi
            // runs only after the report is finished or has failed.
            CallLog.this.loadCallLogs(CallLog.this.callTypeFilter);
            return null;
        }

        /**
         * Enables the controls that checkPermissionsAndLoad disabled, clears isLoading so a new
         * run can start, and dismisses the progress dialog. onPostExecute already runs on the main
         * thread, so runOnUiThread runs this block at once.
         */
        protected void restoreUi(Void result) {
            CallLog.this.runOnUiThread(new Runnable() {
                public void run() {
                    CallLog.this.submitButton.setBackgroundResource(R.drawable.button_background);
                    CallLog.this.submitButton.setText(R.string.generate_pdf);
                    CallLog.this.submitButton.setClickable(true);
                    CallLog.this.isLoading = false;
                    CallLog.this.allCallsRadio.setClickable(true);
                    CallLog.this.dialedRadio.setClickable(true);
                    CallLog.this.missedRadio.setClickable(true);
                    CallLog.this.receivedRadio.setClickable(true);
                    CallLog.this.fromDateView.setClickable(true);
                    CallLog.this.toDateView.setClickable(true);
                    CallLog.this.emailCheckBox.setClickable(true);
                    // Dismissing can throw if the window is gone. The error is ignored, and the
                    // reference is cleared anyway.
                    if (CallLog.this.progressDialog != null && CallLog.this.progressDialog.isShowing()) {
                        try {
                            CallLog.this.progressDialog.dismiss();
                        } catch (Exception e) {

                        }

                        // progressDialog is set to null so the next run creates a fresh dialog.
                        CallLog.this.progressDialog = null;
                    }

                }
            });
        }

        /**
         * Passes progress updates on to the base class unchanged.
         */
        protected void updateProgress(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The background work is forwarded to loadCallLogsInBackground.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            return loadCallLogsInBackground(voids);
        }

        /**
         * Called on the main thread after doInBackground returns, whether or not the report was
         * written.
         */
        @Override
        protected void onPostExecute(Void unused) {
            restoreUi(unused);
        }

        /**
         * Progress updates are forwarded to updateProgress.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }
}
