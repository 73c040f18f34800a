/*
 * Builds a PDF report for one contact from the device call log and SMS store, using the number and
 * name passed in the starting intent. A generate click checks the file name and the optional front
 * page, then requests the runtime permissions one at a time. Once all are granted it starts
 * ReportTask, which fills callLogEntries and smsEntries on a worker thread and passes them to
 * generatePdf. generatePdf writes the front page, header, call-log section, conversation section,
 * optional signature and footer into a file in the cache directory, then may offer it by email and
 * opens it in PDFViewer. reportType, set from the radio buttons, decides which loaders and which
 * sections run. Non-premium users may also get a native ad, whose lifetime the activity tracks in
 * nativeAd.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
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

import model.CallLogEntry2;
import themes.ThemeModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import helpers.AppPreferenceHelper;
import premium.PremiumChecker;
import utils.SignatureHelper;

/**
 * The activity is also the click listener for the generate button, set in onCreate. onClick and
 * buttonClicked share the same two branches: generate, and open the output folder.
 */
public class Specific_Contact extends AppCompatActivity implements View.OnClickListener {
    private TextView contactNameView, contactNumberView;
    private EditText fileNameInput;
    private AppCompatButton generateButton;
    /**
     * Both are set to "" in onCreate and then replaced by the "incommingNumber" and "contactName"
     * extras when the intent has any extras. Bundle.getString gives null for an absent key, so a
     * bundle that lacks one of these keys leaves that field null.
     */
    String phoneNumber, contactName;

    /**
     * Each loader replaces its list with a fresh one before filling it. The same ReportTask worker
     * thread then reads both lists in generatePdf, so the lists are not shared with the UI thread
     * during a run.
     */
    List<CallLogEntry2> callLogEntries = new ArrayList<>();
    List<CallLogEntry2> smsEntries = new ArrayList<>();

    /**
     * The fonts are static, so every instance of the activity shares them. headerFont has a light
     * text colour because the header row of the call table is given a coloured background in
     * addCallLogSection.
     */
    private static Font headerFont = new Font(Font.TIMES_ROMAN, 14, Font.BOLD, java.awt.Color.decode("#FFFFFF"));
    private static Font contactInfoFont = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);
    private static Font titleFont = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);
    private static Font sectionFont = new Font(Font.TIMES_ROMAN, 18, Font.BOLDITALIC, java.awt.Color.decode("#0C88B2"));
    private static Font callLogFont = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
    private static Font dateFont = new Font(Font.TIMES_ROMAN, 9, Font.ITALIC);
    private static Font disclaimerFont = new Font(Font.TIMES_ROMAN, 7, Font.ITALIC);

    /**
     * The "my" fonts style sent messages on the right side of the conversation. The contact fonts
     * below style received messages on the left side.
     */
    private static Font myNameFont = new Font(Font.TIMES_ROMAN, 13, Font.BOLDITALIC, java.awt.Color.decode("#0C88B2"));
    private static Font myMessageFont = new Font(Font.TIMES_ROMAN, 12, Font.ITALIC, java.awt.Color.decode("#0C88B2"));
    private static Font myTimeFont = new Font(Font.TIMES_ROMAN, 07, Font.ITALIC, java.awt.Color.decode("#0C88B2"));

    private static Font contactNameFont = new Font(Font.TIMES_ROMAN, 13, Font.BOLDITALIC, java.awt.Color.decode("#000000"));
    private static Font contactMessageFont = new Font(Font.TIMES_ROMAN, 12, Font.ITALIC, java.awt.Color.decode("#000000"));
    private static Font contactTimeFont = new Font(Font.TIMES_ROMAN, 07, Font.ITALIC, java.awt.Color.decode("#000000"));
    private AppCompatCheckBox sendEmailCheckBox;
    /**
     * loadCallLog resets the four call tallies on every load. The two SMS tallies are zeroed only
     * in onCreate, so they keep adding up over repeated reports within one activity instance.
     */
    int missedCount, receivedCount, dialedCount, rejectedCount, sentSmsCount, receivedSmsCount;

    private CoordinatorLayout coordinatorLayout;
    private String fileName = "";
    private NativeAd nativeAd;
    private Bundle intentExtras;
    private SharedPreferences preferences;
    private Boolean pdfCreated;
    private AppCompatRadioButton allCallsRadio, dialedOnlyRadio, receivedOnlyRadio;
    /**
     * Set to true in checkPermissionsAndGenerate and cleared in onPostExecute. While it is true, a
     * generate click shows the wait message instead of starting a second report.
     */
    private Boolean isGenerating = false;

    /**
     * loadIcons rebuilds these images for each call-log section. Any icon whose decoding fails
     * stays null.
     */
    private Image missedIcon = null, receivedIcon = null, dialedIcon = null, rejectedIcon = null;
    private boolean useToast = false;
    /**
     * 1 means both sections. 2 is picked by dialedOnlyRadio and produces only the call-log
     * section. 3 is picked by receivedOnlyRadio and produces only the conversation section.
     */
    private int reportType = 1;
    private AppCompatCheckBox includeFrontPageCheckBox, eSignatureCheckBox;
    /**
     * Static, so the front page chosen in onActivityResult outlives this activity instance. A
     * later opening of the screen within the same process starts with it already selected.
     */
    private static ThemeModel selectedFrontPage = null;
    /**
     * This instance font is passed to SignatureHelper.addFrontPage when the front page is drawn.
     */
    private Font signatureFont = new Font(Font.TIMES_ROMAN, 20, Font.NORMAL, java.awt.Color.decode("#0A6D8E"));
    private AlertDialog progressDialog;

    /**
     * Receives each loaded native ad from the AdLoader built in loadNativeAd and shows it in the
     * placeholder frame.
     */
    private void showNativeAd(NativeAd ad) {
        // An ad that arrives while the activity is finishing or being recreated is destroyed
        // instead of attached, so it does not hold on to a dead view.
        if (isFinishing() || isChangingConfigurations()) {
            ad.destroy();
            return;
        }

        // The ad shown before is destroyed before being replaced, so nativeAd only ever refers to
        // the ad on screen, which onDestroy then releases.
        NativeAd oldAd = this.nativeAd;
        if (oldAd != null) {
            oldAd.destroy();
        }

        this.nativeAd = ad;

        FrameLayout adContainer = findViewById(R.id.fl_adplaceholder);
        // The view is inflated without a parent and added to the container below, once the old
        // views have been removed.
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_short, null);

        populateNativeAdView(ad, adView);

        adContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);

        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    /**
     * Only checking the box opens the configuration screen; unchecking it does nothing. When
     * validateFrontPage unchecks the box, this listener runs with false and is a no-op.
     */
    private void onFrontPageToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) openFrontPageConfiguration();
    }

    private void onSignatureToggled(CompoundButton buttonView, boolean isChecked) {
        // When SignatureHelper.hasSignature returns false, the box is unchecked again and the
        // signature manager opens instead.
        if (isChecked && !SignatureHelper.hasSignature(getApplicationContext())) {
            // setChecked(false) runs this listener again with false, which skips the branch, so no
            // second screen is opened.
            eSignatureCheckBox.setChecked(false);

            Intent intent = new Intent(getApplicationContext(), Silky_signature_Activity.class);

            startActivity(intent);
        }


    }

    /**
     * Bound to the manage-signature view in onCreate. Unlike onSignatureToggled, it opens the
     * signature screen with no check.
     */
    private void openSignatureManager(View view) {
        Intent intent = new Intent(getApplicationContext(), Silky_signature_Activity.class);

        startActivity(intent);
    }

    /**
     * onCreate posts this call one second after start, and only in the native-ad layout. Each ad
     * that loads goes to showNativeAd.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.app_native_ad));
        builder.forNativeAd(this::showNativeAd);

        // Video ads start muted. The media aspect-ratio option is passed to the loader as it
        // stands.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(1).setVideoOptions(videoOptions).build());

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                String error = String.format("domain: %s, code: %d, message: %s", adError.getDomain(), adError.getCode(), adError.getMessage());
                // On failure the loading image is hidden, so the placeholder does not keep showing
                // a loading state. The formatted error text is not shown to the user.
                findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
            }
        };
        builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * The asset views must be registered with the NativeAdView before setNativeAd is called at the
     * end. That call is what binds clicks and impressions to them.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // Optional assets that the ad does not supply are hidden. INVISIBLE keeps their space in
        // the layout; the icon uses GONE, which removes its space.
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

        adView.setNativeAd(nativeAd);

        VideoController videoController = nativeAd.getMediaContent().getVideoController();

        // Lifecycle callbacks are attached only when the ad has video. onVideoEnd only passes the
        // event to the base callback.
        if (videoController.hasVideoContent()) {
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Appends the call-log title and a five-column table with one row per entry in callLogEntries.
     * The list must already have been filled by loadCallLog.
     */
    private void addCallLogSection(Document document_returned) {


        try {
            // A one-column table at full width is used to centre the section title.
            float[] rw1 = {3f};
            PdfPTable table = new PdfPTable(rw1);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.setWidthPercentage(100f);

            PdfPCell cell = new PdfPCell(new Paragraph(getString(R.string.calllog_specific) + " " + contactName + "( " + phoneNumber + " )", sectionFont));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            document_returned.add(table);
            document_returned.add(Chunk.NEWLINE);

            // The widths are relative. Their total is 11.2, so the number, time and duration
            // columns each get about 27% of the width, type about 13% and the icon about 6%.
            float[] columnWidths2 = {3f, 3f, 3f, 1.5f, .7f};
            table = new PdfPTable(columnWidths2);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.setWidthPercentage(100f);

            table.addCell(new Phrase(getString(R.string.number), headerFont));
            table.addCell(new Phrase(getString(R.string.timeDisplay), headerFont));
            table.addCell(new Phrase(getString(R.string.duration), headerFont));
            table.addCell(new Phrase(getString(R.string.type), headerFont));
            table.addCell(new Phrase(" ", FontFactory.getFont("Courier-Bold", 15)));
            // bagkground tint
            table.setHeaderRows(1);
            PdfPCell[] cells = table.getRow(0).getCells();
            for (int j = 0; j < cells.length; j++) {
                cells[j].setBackgroundColor(java.awt.Color.decode("#0C88B2"));
                cells[j].setBorderColor(java.awt.Color.decode("#A9A9A9"));
                cells[j].setBorderWidth(1.4f);
                cells[j].setVerticalAlignment(Element.ALIGN_CENTER);
            }
            // The icons must be loaded before the first PdfPCell below uses dialedIcon.
            loadIcons();

            PdfPCell iconCell = new PdfPCell(dialedIcon, false);
            for (CallLogEntry2 entry : callLogEntries) {
                table.addCell(entry.getNumber());
                table.addCell(entry.getDate());
                table.addCell(entry.getDuration());
                String callType = "";
                // Call types map to a label and an icon. Any other type gets an empty label and an
                // empty cell, so each row still has exactly five cells and later rows stay in
                // their columns.
                if (entry.getType() == CallLog.Calls.OUTGOING_TYPE) {
                    callType = "Dialed";
                    iconCell = new PdfPCell(dialedIcon, false);
                } else if (entry.getType() == CallLog.Calls.INCOMING_TYPE) {
                    callType = "Received";
                    iconCell = new PdfPCell(receivedIcon, false);
                } else if (entry.getType() == CallLog.Calls.MISSED_TYPE) {
                    callType = "Missed";
                    iconCell = new PdfPCell(missedIcon, false);
                } else if (entry.getType() == CallLog.Calls.REJECTED_TYPE) {
                    callType = "Rejected";
                    iconCell = new PdfPCell(rejectedIcon, false);
                } else {
                    iconCell = new PdfPCell();
                }


                table.addCell(callType);
                iconCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                iconCell.setVerticalAlignment(Element.ALIGN_CENTER);
                table.addCell(iconCell);
            }
            document_returned.add(table);
            document_returned.add(Chunk.NEWLINE);

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Appends the conversation title and a chat-style table from smsEntries. There is no catch
     * here, so an exception propagates to generatePdf, which closes the document and shows a
     * Toast.
     */
    private void addSmsSection(Document document_Returned) {


        float[] rw1 = {3f};
        PdfPTable table = new PdfPTable(rw1);
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table.setWidthPercentage(100f);
        // The blank line only appears in the full report, where it separates this section from the
        // call-log table above.
        if (reportType == 1) {
            document_Returned.add(Chunk.NEWLINE);
        }
        PdfPCell cell = new PdfPCell(new Paragraph(getString(R.string.conversation_detail) + " " + contactName + "( " + phoneNumber + " )", sectionFont));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);

        document_Returned.add(table);
        table = new PdfPTable(1);

        // The one-column conversation table is 90% of the page width. Each message adds three
        // rows: sender, body and time.
        table.setWidthPercentage(90f);
        PdfPCell catCell;
        for (CallLogEntry2 entry : smsEntries) {

            // loadSmsMessages stores received messages as type 1 and sent ones as type 0. Any
            // other type adds nothing.
            if (entry.getType() == 1) {

                catCell = new PdfPCell(new Phrase(contactName, contactNameFont));
                catCell.setPadding(0f);
                catCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                catCell.setBorder(Rectangle.NO_BORDER);
                catCell.setPaddingTop(6f);
                table.addCell(catCell);
                catCell = new PdfPCell(new Phrase(entry.getBody(), contactMessageFont));
                catCell.setPadding(0f);
                catCell.setPaddingTop(4f);
                catCell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
                catCell.setBorder(Rectangle.NO_BORDER);
                // A right padding of 200 points keeps a received body in the left part of the
                // column. Sent bodies use a left padding of 200 and right alignment instead, so
                // the two sides of the conversation face each other.
                catCell.setPaddingRight(200f);
                table.addCell(catCell);
                // getDateTime holds the Date parsed in loadSmsMessages, and toString prints it in
                // Date's default form.
                catCell = new PdfPCell(new Phrase(entry.getDateTime().toString(), contactTimeFont));
                catCell.setPadding(0f);
                catCell.setPaddingTop(4f);
                catCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                catCell.setBorder(Rectangle.NO_BORDER);
                table.addCell(catCell);

            } else if (entry.getType() == 0) {
                catCell = new PdfPCell(new Phrase("Me", myNameFont));
                catCell.setPadding(0f);
                catCell.setPaddingTop(6f);
                catCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                catCell.setBorder(Rectangle.NO_BORDER);
                table.addCell(catCell);

                catCell = new PdfPCell(new Phrase(entry.getBody(), myMessageFont));
                catCell.setPaddingLeft(200f);
                catCell.setPaddingTop(4f);
                catCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                catCell.setBorder(Rectangle.NO_BORDER);
                table.addCell(catCell);

                catCell = new PdfPCell(new Phrase(entry.getDateTime().toString(), myTimeFont));
                catCell.setPadding(0f);
                catCell.setPaddingTop(4f);
                catCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                catCell.setBorder(Rectangle.NO_BORDER);
                table.addCell(catCell);

            }
        }


        document_Returned.add(table);


    }

    /**
     * Builds a content URI for the file through FileProvider, with the package name plus
     * ".provider" as the authority. The read-grant flag lets the chosen mail app open the file.
     */
    private void emailPdf(File f) {
        Uri u = FileProvider.getUriForFile(this, getPackageName() + ".provider", f);
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("application/pdf");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String to[] = {"recipient@mail.example"};
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        sendIntent.putExtra(Intent.EXTRA_STREAM, u);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        startActivity(Intent.createChooser(sendIntent, "Send email..."));
    }

    /**
     * Request code 25 is the one onActivityResult checks. The current model is passed along so the
     * configuration screen can start from it.
     */
    private void openFrontPageConfiguration() {
        Intent intent = new Intent(this, FrontPageConfigurationActivity.class);
        try {
            if (selectedFrontPage != null) intent.putExtra("userSelectedModel", selectedFrontPage);

            startActivityForResult(intent, 25);
        } catch (ActivityNotFoundException e) {
            // The Toast shows only when no activity can handle the intent.
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onCreate sets useToast from isFeatureEnabled, which returns true, so messages go out as
     * Toasts. The Snackbar branch needs coordinatorLayout and colours the text background by
     * isError.
     */
    private void showMessage(String message, boolean isError) {
        if (useToast) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setPadding(0, 0, 0, 0);

        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(isError ? ContextCompat.getColor(getApplicationContext(), R.color.colorRed) : ContextCompat.getColor(getApplicationContext(), R.color.buttonSelection));
        snackbar.show();
    }

    /**
     * Returns false and unchecks the box when a front page is requested but none has been chosen.
     * Otherwise it replaces a null title or description with "", so later code gets non-null
     * strings. This changes the shared static model.
     */
    private boolean validateFrontPage() {
        if (includeFrontPageCheckBox.isChecked()) {
            if (selectedFrontPage == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.setupFrontPageErrorMessage), Toast.LENGTH_LONG).show();
                includeFrontPageCheckBox.setChecked(false);
                return false;
            } else {
                if (selectedFrontPage.getTitle() == null) {
                    selectedFrontPage.setTitle("");
                }

                if (selectedFrontPage.getDescription() == null) {
                    selectedFrontPage.setDescription("");
                }
            }
        }

        return true;
    }

    /**
     * Example: the input " my report.v2 " is trimmed, and removing every \W character drops the
     * space and the dot, giving "myreportv2". An input made only of punctuation becomes empty and
     * gets the field error.
     */
    private void startReport() {
        String name = fileNameInput.getText().toString().trim();
        name = name.replace("\\.", "");
        name = name.replaceAll("\\W", "");

        // The front page is checked before the name, so an invalid front page stops the report
        // even when the name is fine.
        if (!validateFrontPage()) return;
        if (name.length() > 0) {
            this.fileName = name;
            // reportType is reset to 1 each time. A checked dialed-only radio wins over
            // received-only, and checking the all-calls radio only confirms the default.
            reportType = 1;
            if (allCallsRadio.isChecked()) {
                reportType = 1;
            }
            if (dialedOnlyRadio.isChecked()) {
                reportType = 2;
            } else if (receivedOnlyRadio.isChecked()) {
                reportType = 3;
            }

            checkPermissionsAndGenerate();
        } else {
            fileNameInput.requestFocus();
            fileNameInput.setError(getString(R.string.incorrect_fileName), ContextCompat.getDrawable(getApplicationContext(), R.drawable.error_icon));
        }
    }

    /**
     * Asks for READ_SMS, READ_CALL_LOG and READ_CONTACTS in that order, one at a time. It returns
     * after each request; onRequestPermissionsResult calls startReport again, which comes back
     * here for the next permission still missing.
     */
    @SuppressLint("RestrictedApi")
    private void checkPermissionsAndGenerate() {
        // Before Android M, permissions are granted at install time, so all three checks are
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadSMSPermission = checkSelfPermission(Manifest.permission.READ_SMS);
            if (hasReadSMSPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_SMS},
                        1);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactPermission = checkSelfPermission(Manifest.permission.READ_CALL_LOG);
            if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG},
                        2);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        3);
                return;
            }
        }
        // Reached only when every permission is held. The steps lock the email checkbox, mark the
        // button busy, show the progress dialog and run ReportTask on the thread pool executor.
        this.isGenerating = true;

        sendEmailCheckBox.setClickable(false);
        generateButton.setBackgroundResource(R.drawable.round_shape_selected);
        showGeneratingDialog("");
        new Specific_Contact.ReportTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each blank line is a nested Paragraph holding one space.
     */
    private static void addBlankLines(Paragraph paragraph, int numberOfLines) {
        for (int i = 0; i < numberOfLines; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * The title and keywords come from the app name and the subject from the report title. Author
     * and creator are fixed strings.
     */
    private void setDocumentMetadata(Document document) {
        document.addTitle(getString(R.string.app_name));
        document.addSubject(getString(R.string.report_title));
        document.addKeywords(getString(R.string.app_name));
        document.addAuthor("Acme Apps");
        document.addCreator("Acme Apps");
    }

    /**
     * Adds the branded block for non-premium users, then adds the current date and a blank line
     * for everyone.
     */
    private void addHeader(Document document) {

        float[] rw1 = {3f};
        PdfPTable table = new PdfPTable(rw1);
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            Image image = null;
            try {
                Bitmap myLogo = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.contact_pdf1)).getBitmap();
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                myLogo.compress(Bitmap.CompressFormat.PNG, 100, stream1);
                image = Image.getInstance(stream1.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The logo is drawn at a fixed 65 by 75 points and centred above the title table.
            image.scaleAbsolute(65F, 75F);
            image.setAlignment(Element.ALIGN_CENTER);
            document.add(image);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.setWidthPercentage(100f);


            PdfPCell cell = new PdfPCell(new Paragraph(getString(R.string.report_title), titleFont));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);

            PdfPCell cell1 = new PdfPCell(new Paragraph(getString(R.string.disclaimer), disclaimerFont));
            cell1.setBorder(Rectangle.NO_BORDER);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell1);


            document.add(table);
        }


        Paragraph prHead1 = new Paragraph();
        // Concatenating with "" prints the Date in its default toString form, with the device time
        // zone.
        prHead1.add(new Paragraph("" + (new Date()), dateFont));
        addBlankLines(prHead1, 1);
        document.add(prHead1);
    }

    /**
     * Adds a blank line, then three fixed disclaimer lines in the small italic font.
     */
    private void addFooter(Document document) {
        document.add(Chunk.NEWLINE);
        Paragraph paraph = new Paragraph("* Error and omission expected", disclaimerFont);
        document.add(paraph);
        paraph = new Paragraph("** Sample Labs is not responsible for any kind of data loss", disclaimerFont);
        document.add(paraph);
        paraph = new Paragraph("** User is full and only owner of his data", disclaimerFont);
        document.add(paraph);
    }

    /**
     * Used when no app handles the folder intent. It shows the cache-directory path, where
     * generatePdf writes the reports, and OK only closes the dialog.
     */
    private void showSavedPathDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View messageView = getLayoutInflater().inflate(R.layout.where_output_file, null);
        ((TextView) messageView.findViewById(R.id.filePathTemp)).setText(getCacheDir().getAbsolutePath());
        builder.setView(messageView);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.savedFilePath));
        builder.setIcon(R.drawable.ic_info);

        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {

        });
        builder.show();
    }

    private Boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Runs on the ReportTask worker thread, after the loaders chosen by reportType have filled
     * their lists. The sections are written in a fixed order, then the file is closed before
     * anything reads it.
     */
    private void generatePdf() {
        Document document = new Document();
        try {

            // The button text must change on the UI thread because this method runs on the worker
            // thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UI code goes here
                    generateButton.setText(getString(R.string.generating));
                }
            });
            // The millisecond clock value is appended to the sanitised name, so each run writes a
            // new file. For example "myreportv2" becomes "myreportv2" followed by the millisecond
            // value and ".pdf".
            File pdfPath = new File(getApplicationContext().getCacheDir(), fileName.trim() + String.valueOf(System.currentTimeMillis()) + ".pdf");
            // step 1: creation of a document-object
            document = new Document();

            // The writer must be bound to the document before open so the content goes into the
            // file.
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfPath));

            document.open();

            setDocumentMetadata(document);

            // The front page is added only when the box is checked and a model has been chosen,
            // and it comes before the header.
            if (includeFrontPageCheckBox.isChecked() && selectedFrontPage != null)
                SignatureHelper.addFrontPage(document, selectedFrontPage, getApplicationContext(), signatureFont);

            addHeader(document);

            // reportType 1 writes both sections, 2 only the call log and 3 only the conversation,
            // matching the loaders that ReportTask ran.
            if (reportType == 1 || reportType == 2) {
                addCallLogSection(document);
            }
            if (reportType == 1 || reportType == 3) {
                addSmsSection(document);
            }
            if (eSignatureCheckBox.isChecked()) {
                SignatureHelper.addSignature(getApplicationContext(), eSignatureCheckBox.isChecked(), document);
            }
            addFooter(document);
            // step 5: we close the document

            document.close();


            // When the email box is checked, the mail chooser is started before the viewer, and
            // both receive the finished file.
            if (sendEmailCheckBox.isChecked()) emailPdf(pdfPath);

            Intent intent = new Intent(this, PDFViewer.class);
            intent.putExtra("filePath", pdfPath.toString());

            startActivity(intent);

        } catch (Exception e) {
            // On any failure the document is closed so the writer is released, and the message is
            // shown as a Toast on the UI thread.
            document.close();
            runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * The message argument is not displayed; the dialog shows the animation from
     * generic_alert_dialogue.
     */
    private void showGeneratingDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.generic_alert_dialogue, null);
        LottieAnimationView progressBar = dialogLayout.findViewById(R.id.genericAlertAnimation);

        builder.setView(dialogLayout);
        // The dialog can be dismissed by the user, but that does not stop ReportTask or clear
        // isGenerating. onPostExecute dismisses it if it is still referenced.
        builder.setCancelable(true);

        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * Decodes four drawables into PDF images for the call table. Each drawable is compressed to
     * PNG bytes, read back with Image.getInstance and scaled to 15 by 15 points.
     */
    private void loadIcons() {
        // The fields are cleared first, so when decoding throws, every icon from the failing one
        // onward stays null.
        missedIcon = null;
        receivedIcon = null;
        dialedIcon = null;
        rejectedIcon = null;

        try {
            Bitmap myLogo = (((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.missed)).getBitmap());
            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
            myLogo.compress(Bitmap.CompressFormat.PNG, 100, stream1);
            missedIcon = Image.getInstance(stream1.toByteArray());
            missedIcon.scaleAbsolute(15f, 15f);

            myLogo = (((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.received)).getBitmap());
            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
            myLogo.compress(Bitmap.CompressFormat.PNG, 100, stream2);
            receivedIcon = Image.getInstance(stream2.toByteArray());
            receivedIcon.scaleAbsolute(15f, 15f);

            myLogo = (((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.dailed)).getBitmap());
            ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
            myLogo.compress(Bitmap.CompressFormat.PNG, 100, stream3);
            dialedIcon = Image.getInstance(stream3.toByteArray());
            dialedIcon.scaleAbsolute(15f, 15f);

            myLogo = (((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.missed)).getBitmap());
            ByteArrayOutputStream stream4 = new ByteArrayOutputStream();
            myLogo.compress(Bitmap.CompressFormat.PNG, 100, stream4);
            rejectedIcon = Image.getInstance(stream4.toByteArray());
            rejectedIcon.scaleAbsolute(15f, 15f);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.generatePDF:
                // A click during a running report only shows the wait message.
                if (isGenerating) {
                    showMessage(getString(R.string.wait), true);
                    return;
                }
                startReport();
                break;
            case R.id.openDefaultFolder:

                // Tries to open the cache directory with the "resource/folder" type. When no
                // installed app resolves that intent, the path dialog is shown instead.
                Uri folderUri = Uri.parse(getCacheDir() + "/");
                Intent folderIntent = new Intent(Intent.ACTION_VIEW);
                folderIntent.setDataAndType(folderUri, "resource/folder");

                if (folderIntent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivity(folderIntent);
                } else {
                    showSavedPathDialog();
                    // if you reach this place, it means there is no any file
                    // explorer app installed on your device
                }
                break;
        }
    }

    /**
     * Drops the first three characters, for example "4155550132" becomes "5550132". Input shorter
     * than three characters makes substring throw, and the input is returned unchanged. Null input
     * also lands in the catch and comes back as null.
     */
    public String stripCountryPrefix(String number) {

        String num = "";
        try {
            num = number.substring(3);
        } catch (Exception et) {
            num = number;
        }

        return num;
    }

    /**
     * Parses the number with libphonenumber using a country code, formats it in national form and
     * removes brackets, punctuation and spaces. The result feeds the provider queries in both
     * loaders.
     */
    public String normalizePhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phoneNumberCandidate = phoneNumber;
        String countryCode = "";
        try {
            // The SIM country is a lowercase two-letter ISO code; it is upper-cased before
            // parsing. Any error while reading it leaves the code empty.
            TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            String countryCodeSIM = telephonyManager.getSimCountryIso();

            countryCode = countryCodeSIM;

        } catch (Exception ex) {

        }

        // Without a SIM country the one stored by Contacts_Grid is used, else "us".
        if (countryCode.equalsIgnoreCase("")) {

            // The fallback reads the "2digitCountryCode" preference, which defaults to "us".
            countryCode = preferences.getString("2digitCountryCode", "us");

        }
        try {
            // Example with "us": "+1 (415) 555-0132" formats to "(415) 555-0132". Removing the
            // brackets, then '-', then spaces gives "4155550132".
            phoneNumberCandidate = phoneUtil.format(phoneUtil.parse(phoneNumberCandidate, countryCode.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

            phoneNumberCandidate = phoneNumberCandidate.replaceAll("[\\[\\](){}]", "");
            phoneNumberCandidate = phoneNumberCandidate.replaceAll("[-+.^:,]", "");
            phoneNumberCandidate = phoneNumberCandidate.replaceAll("\\s+", "");

        } catch (NumberParseException ex) {
            // Text that cannot be parsed only loses its whitespace, so a sender name such as "Bank
            // Info" becomes "BankInfo".
            phoneNumberCandidate = phoneNumberCandidate.replaceAll("\\s+", "");
        }

        return phoneNumberCandidate;
    }

    /**
     * Same branches as onClick, so the same wait guard and folder fallback apply.
     */
    public void buttonClicked(View v) {
        switch (v.getId()) {
            case R.id.generatePDF:
                if (isGenerating) {
                    showMessage(getString(R.string.wait), true);
                    return;
                }
                startReport();
                break;
            case R.id.openDefaultFolder:

                Uri folderUri = Uri.parse(getCacheDir() + "/");
                Intent folderIntent = new Intent(Intent.ACTION_VIEW);
                folderIntent.setDataAndType(folderUri, "resource/folder");

                if (folderIntent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivity(folderIntent);
                } else {
                    showSavedPathDialog();
                    // if you reach this place, it means there is no any file
                    // explorer app installed on your device
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the front-page screen, request code 25, is used. Checking
        // the box here does not reopen the configuration, because the listener only runs on a
        // state change.
        if (requestCode == 25 && resultCode == RESULT_OK) {

            // Stored in the static field, so validateFrontPage and generatePdf see it and it
            // outlives this instance.
            selectedFrontPage = (ThemeModel) data.getSerializableExtra("userSelectedModel");
            includeFrontPageCheckBox.setChecked(true);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        boolean showBannerAd = true;
        int activitiesOpened = 0;
        if (PremiumChecker.isPremium(getApplicationContext())) {
            setContentView(R.layout.specific_contact);
        } else {

            // The counter starts at 1 and is raised on every non-premium open. On the first open
            // it reads 1 and stores 2, giving the plain layout; from the second open the ad path
            // is taken.
            activitiesOpened = preferences.getInt("showSpecificContact", 1);
            editor.putInt("showSpecificContact", activitiesOpened + 1).apply();

            if (activitiesOpened != 1) {

                // The skip flag is cleared as soon as it has been honoured, so it spares exactly
                // one open from the ad layout.
                if (AppPreferenceHelper.shouldSkipNativeAd(this)) {
                    try {
                        setContentView(R.layout.specific_contact);

                        AppPreferenceHelper.setSkipNativeAd(this, false);
                    } catch (Exception ex) {
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    setContentView(R.layout.specific_contact_native_ad);
                    if (showBannerAd) {
                        // Loading is posted 1000 ms later on the main looper, after the layout is
                        // in place. showBannerAd is always true here.
                        new Handler(Looper.getMainLooper()).postDelayed(this::loadNativeAd, 1000);
                    }
                }

            } else {
                setContentView(R.layout.specific_contact);
            }
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        generateButton = (AppCompatButton) findViewById(R.id.generatePDF);
        generateButton.setOnClickListener(this);

        FloatingActionButton savedFilesButton = (FloatingActionButton) findViewById(R.id.openDefaultFolder);

        sendEmailCheckBox = (AppCompatCheckBox) findViewById(R.id.sendEmail);

        fileNameInput = (EditText) findViewById(R.id.input_fileName);
        contactNameView = (TextView) findViewById(R.id.specific_contactName);
        contactNumberView = (TextView) findViewById(R.id.specific_contactNumber);

        // The contact fields are reset before the intent is read, so an intent without extras
        // leaves them empty.
        this.fileName = "";

        this.phoneNumber = "";
        this.contactName = "";

        this.includeFrontPageCheckBox = (AppCompatCheckBox) findViewById(R.id.premium_includeFrontPageCheckBox);
        // The listeners are attached after the view lookups; onFrontPageToggled and
        // onSignatureToggled rely on these fields.
        includeFrontPageCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onFrontPageToggled(buttonView, isChecked));

        this.eSignatureCheckBox = (AppCompatCheckBox) findViewById(R.id.premium_screen_eSignature);
        eSignatureCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSignatureToggled(buttonView, isChecked));

        this.findViewById(R.id.premium_screen_manageESignature).setOnClickListener(this::openSignatureManager);

        // useToast decides how showMessage reports, as described there.
        useToast = isFeatureEnabled();

        sentSmsCount = 0;
        receivedSmsCount = 0;
        rejectedCount = 0;
        dialedCount = 0;
        receivedCount = 0;
        missedCount = 0;

        allCallsRadio = findViewById(R.id.printComplete_log);
        dialedOnlyRadio = findViewById(R.id.only_dialedCalls);
        receivedOnlyRadio = findViewById(R.id.only_receivedCalls);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);

        // Any error while setting up the toolbar is swallowed, so the screen still opens without
        // the action bar setup.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } catch (Exception ex) {
        }

        intentExtras = getIntent().getExtras();
        // read values from starting intent
        if (intentExtras != null) {

            this.phoneNumber = intentExtras.getString("incommingNumber");
            this.contactName = intentExtras.getString("contactName");

            contactNameView.setText(contactName);
            contactNumberView.setText(phoneNumber);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The upgrade menu is inflated only for non-premium users; the method returns true in both
        // cases.
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.be_premium_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the ad held since showNativeAd, the only place that sets it.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity and returns false, leaving the event unconsumed.
                finish();
                return false;
            case R.id.feelPremium:
                Intent upgradeIntent = new Intent(this, Subscription_Activity.class);

                startActivity(upgradeIntent);
                return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, such as from a cancelled request, is ignored.
        if (grantResults == null || grantResults.length < 1) {
            return;
        }
        if (requestCode == 2) {
            // A grant restarts the flow through startReport, which checks the name and front page
            // again before asking for the next permission. A fresh install can therefore see three
            // dialogs in a row.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) startReport();
            else
                Toast.makeText(this, getResources().getString(R.string.readContacts_permission), Toast.LENGTH_SHORT).show();

        } else if (requestCode == 3) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) startReport();
            else
                Toast.makeText(this, getResources().getString(R.string.readContacts_permission), Toast.LENGTH_SHORT).show();

        } else if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) startReport();
            else
                Toast.makeText(this, getResources().getString(R.string.read_sms_permission), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Fills callLogEntries with this contact's calls, newest first, and recounts the call tallies.
     */
    public void loadCallLog() {

        receivedCount = 0;
        dialedCount = 0;
        missedCount = 0;
        rejectedCount = 0;

        callLogEntries = new ArrayList<>();

        Cursor cursor = null;
        String whereStatement = null;
        String numberText = this.phoneNumber;
        Uri callLogUri = Uri.parse("content://call_log/calls");
        String normalizedNumber = normalizePhoneNumber(this.phoneNumber);
        // Example: "+1 (415) 555-0132" normalises to "4155550132" and becomes the pattern
        // "%5550132". The LIKE query then matches stored numbers ending in those digits, with or
        // without a country prefix.
        String[] selectionArgs = { "%"+stripCountryPrefix(normalizedNumber)};

        // Numbers of seven digits or fewer, such as short codes, are matched exactly instead, as
        // stored or normalised. Their suffix pattern of four digits or fewer would also match
        // unrelated numbers that happen to end the same way.
        if(normalizedNumber.length() <= 7){
            // For seven or fewer normalised characters, the query matches the number exactly as
            // stored or as normalised, using those two values as arguments.
            whereStatement =  "number in (?, ?)";
            selectionArgs = new String[]{numberText, normalizedNumber};
        }else{
            whereStatement = CallLog.Calls.NUMBER + " like ?";
        }

        try {
            // The projection is null, so all columns come back, sorted by DATE descending.
            cursor = getApplicationContext().getContentResolver().query(callLogUri, null, whereStatement, selectionArgs, CallLog.Calls.DATE + " DESC");

            // A null cursor throws here and is caught below, leaving the list empty.
            while (cursor.moveToNext()) {
                try {
                String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                // The epoch-millisecond date is formatted as hour:minute followed by
                // day-month-year in the default locale.
                String formattedDate = new SimpleDateFormat("HH:mm dd-MMM-yyyy", Locale.getDefault()).format(new Date(Long.parseLong(date)));
                String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
                Long duration = Long.valueOf(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
                // Seconds are split into hours, minutes and seconds: 3725 seconds gives 1 hour, 62
                // % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as "01:02:05".
                String formattedDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.SECONDS.toHours(duration), TimeUnit.SECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1), TimeUnit.SECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));

                    CallLogEntry2 newEntry = new CallLogEntry2();


                    int callType = Integer.parseInt(type);


                    // Call type codes are distinct, so each row raises at most one tally even
                    // though missed and rejected are tested in separate ifs.
                    if (callType == CallLog.Calls.INCOMING_TYPE) {
                        receivedCount += 1;
                    } else if (callType == CallLog.Calls.OUTGOING_TYPE) {
                        dialedCount += 1;
                    }
                    if (callType == CallLog.Calls.MISSED_TYPE) {
                        missedCount += 1;
                    }
                    if (callType == CallLog.Calls.REJECTED_TYPE) {
                        rejectedCount += 1;
                    }

                    newEntry.setType(Integer.parseInt(type));
                    newEntry.setNumber(number);
                    newEntry.setId(id);
                    newEntry.setDate(formattedDate);
                    newEntry.setDuration(formattedDuration);

                    callLogEntries.add(newEntry);
                }catch (Exception ex){

                }
            }
        }catch(Exception ex) {

        }finally {
            // The finally block prints the tallies and closes the cursor, whether or not the query
            // failed.
            System.out.print(dialedCount);
            System.out.print(receivedCount);
            System.out.print(rejectedCount);
            System.out.print(missedCount);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Finds every SMS thread with this contact in two passes and then reads every message of those
     * threads into smsEntries. The messages are sorted at the end.
     */
    public void loadSmsMessages()
    {
        List<CallLogEntry2> messageEntries = new ArrayList<>();
        smsEntries = new ArrayList<>();
        Cursor cursor = null;
        // A set, so a thread id found by both queries is read only once.
        Set<String> threadSet = new HashSet<String>();
        Uri messageUri = Uri.parse("content://sms/conversations/");
        String[] PROJECTION = new String[] {"thread_id"};
        String whereStatement = "";
        String normalizedNumber = normalizePhoneNumber(this.phoneNumber);
        String[] selectionArgs = { "%"+stripCountryPrefix(normalizedNumber)};
        // A number that validates and has more than seven digits is searched by suffix with LIKE.
        // Anything else, such as a short code or an alphanumeric sender name, must match the
        // address exactly, as stored or normalised, as in loadCallLog.
        boolean isPhoneNumberValid  = isValidPhoneNumber(this.phoneNumber);

        // A number longer than seven characters that libphonenumber accepts is matched by suffix.
        // Anything else is matched exactly by address, as stored or normalised.
        if(isPhoneNumberValid && normalizedNumber.length() > 7){
            whereStatement =  " address like ?";
        }else{
            whereStatement = " address in (?, ?)";
            selectionArgs = new String[]{this.phoneNumber, normalizedNumber};
        }

        // The first pass asks the conversations view for thread ids whose address matches.
        cursor = getContentResolver().query(messageUri, PROJECTION,
                whereStatement, selectionArgs,
                null);
        try {

        while(cursor.moveToNext()){
            threadSet.add(cursor.getString(0));
        }
        }catch (Exception ex){

        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            System.out.println(threadSet);
        }


        Uri queryUri = Uri.parse("content://sms");
        // The second pass repeats the same address rule on the sms table, picking up threads that
        // the conversations view did not return.
        selectionArgs = new String[]{ "%"+stripCountryPrefix(normalizedNumber)};
        whereStatement = " address like ?";

        if(!isValidPhoneNumber(this.phoneNumber) || normalizedNumber.length() <= 7){
            whereStatement = " address in (?, ?)";
            selectionArgs = new String[]{this.phoneNumber, normalizedNumber};
        }


        Cursor threads = getContentResolver().query(queryUri, PROJECTION,
                whereStatement, selectionArgs,
                null);

        try {
            while (threads.moveToNext()) {
                threadSet.add(threads.getString(0));
            }
        } catch (Exception ex) {

        } finally {
            if (threads != null && !threads.isClosed()) {
                threads.close();
            }
        }

        for(String threadId : threadSet)
        {
            // Every message in each matched thread is read, not only those whose address matches,
            // newest first.
            whereStatement = " thread_id=" + threadId;
            cursor = getContentResolver().query(queryUri, new String[] {"thread_id", "address", "date", "body", "type"},
                    whereStatement, null,
                    "date DESC");
            System.out.println(cursor.getCount());
            String previousDate = "";
            try {
                while (cursor.moveToNext()) {
                    CallLogEntry2 newEntry = new CallLogEntry2();

                    // Formatting to minutes and parsing back leaves DateTime with whole minutes
                    // only; the seconds of the stored time are lost.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
                    String currentDateandTime = cursor.getString(2);
                    currentDateandTime = sdf.format(new Date(Long.parseLong(currentDateandTime)));

                    newEntry.setDateTime(sdf.parse(currentDateandTime));
                    String messageType = cursor.getString(4);

                    // The comparison uses the raw millisecond date of the last kept message.
                    // Because rows come sorted by date, a duplicate with the same timestamp
                    // directly follows it and is skipped.
                    if (previousDate.equalsIgnoreCase(cursor.getString(2))) {
                        continue;
                    }
                    // Only types "1" and "2" are kept; rows of any other type add nothing and do
                    // not update previousDate.
                    if (messageType.equals("2") || messageType.equals("1")) {
                        if (messageType.equals("2"))
                            sentSmsCount += 1;
                        if (messageType.equals("1"))
                            receivedSmsCount += 1;

                        previousDate = cursor.getString(2);
                        String number = cursor.getString(1);
                        String body = cursor.getString(3);


                        // A sent message ("2") is stored as type 0 and a received one ("1") as
                        // type 1. addSmsSection uses this mapping to pick sides.
                        if (messageType.equals("2")) {
                            newEntry.setType(0);
                            //sent

                        } else {

                            newEntry.setType(1);
                            // received
                        }


                        newEntry.setDate(currentDateandTime);
                        newEntry.setBody(body);
                        newEntry.setNumber(number);
                        smsEntries.add(newEntry);
                    }
                }
            } catch (Exception ex) {

            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Messages from all threads are merged by CallLogEntry2's natural ordering.
        Collections.sort(smsEntries);
    }


    /**
     * Parses the number with libphonenumber under the same country resolution as
     * normalizePhoneNumber, SIM first and then the stored preference, and reports isValidNumber.
     * Input that cannot be parsed returns false.
     */
    public Boolean isValidPhoneNumber(String phoneNumber) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phoneNumberCandidate = phoneNumber;
        String countryCode = "";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            String countryCodeSIM = telephonyManager.getSimCountryIso();
            String countryCodeTelephony = telephonyManager.getNetworkCountryIso();

            countryCode = countryCodeSIM;

        } catch (Exception ex) {

        }

        // Without a SIM country the one stored by Contacts_Grid is used, else "us".
        if (countryCode.equalsIgnoreCase("")) {

            countryCode = preferences.getString("2digitCountryCode", "us");

        }
        try {
            boolean isValid = phoneUtil.isValidNumber(phoneUtil.parse(phoneNumberCandidate, countryCode.toUpperCase()));

            return isValid;

        } catch (NumberParseException ne) {


        }
        return false;
    }

    /**
     * Runs the data loading and PDF writing off the main thread. Results reach the user through
     * generatePdf's own activity starts; onPostExecute only restores the screen.
     */
    private class ReportTask extends AsyncTask<Void, Void, Void> {
        /**
         * The context argument is not kept.
         */
        public ReportTask(Context context) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The button text changes on the UI thread while the loaders run.
            Specific_Contact.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UI code goes here
                    generateButton.setText(getString(R.string.collecting_data));

                }
            });

            // Only the loaders for the sections that generatePdf will write are run, using the
            // same reportType tests.
            if (reportType == 1 || reportType == 2) {
                loadCallLog();
            }
            if (reportType == 1 || reportType == 3) {
                loadSmsMessages();
            }

            try {
                // generatePdf catches its own exceptions, so this catch only sees errors raised
                // outside that handling; it sets pdfCreated to false.
                generatePdf();
            } catch (Exception ex) {

                pdfCreated = false;
                System.out.print("exception");
            }
            System.out.print("");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The button, the email checkbox and the isGenerating flag are restored on the UI
            // thread, and the progress dialog is dismissed if it is still referenced, so a new
            // report can be started.
            Specific_Contact.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UI code goes here
                    generateButton.setBackgroundResource(R.drawable.button_default_theme);
                    generateButton.setText(R.string.generate);
                    generateButton.setClickable(true);
                    isGenerating = false;
                    sendEmailCheckBox.setClickable(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }


    }

}
