/*
 * Lets the user pick a start and end day, reads the device call log between those days, and writes
 * a PDF report of call totals, call durations and per-day counts. The report can also carry a
 * front page and a signature, and can be shared by email. A tap on generate runs
 * onGenerateClicked, which checks the file name and then calls startDataCollection. That method
 * asks for the call-log and contacts permissions in turn and then starts CollectDataTask on a
 * thread pool. The task calls queryCallLog, which fills the count, duration and per-day map fields
 * and then calls generatePdf; generatePdf reads those fields through addHeader, addCallTables and
 * addFooter, then opens the viewer. isGenerating blocks a second run until the task's
 * onPostExecute clears it, and users without premium may also see a native ad that is swapped or
 * destroyed as the activity's lifecycle requires.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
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
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener so that the two date fields and the generate button, registered
 * in onCreate, all send their taps to onClick.
 */
public class Call_Statistics extends AppCompatActivity implements View.OnClickListener {
	private TextView startDateView, endDateView;
	private AppCompatButton generateButton;
	private AppCompatCheckBox sendEmailCheckBox;
	private AppCompatCheckBox eSignatureCheckBox;
	private AppCompatCheckBox includeFrontPageCheckBox;
	private EditText fileNameInput;
	/**
	 * Sanitized name stored by onGenerateClicked and read later by generatePdf on the worker
	 * thread, where it becomes the prefix of the output file name.
	 */
	private String fileName = "";
	/**
	 * Set true in startDataCollection before the task starts and reset in
	 * CollectDataTask.onPostExecute; both click handlers check it to reject a second run while one
	 * is in progress.
	 */
	private Boolean isGenerating = false;
	private CoordinatorLayout coordinatorLayout;
	/**
	 * Totals in seconds of incoming and outgoing call durations. They are reset at the start of
	 * every queryCallLog and formatted as hours, minutes and seconds by addCallTables.
	 */
	private Long receivedDuration, dialedDuration;
	/**
	 * Counts per call type over the whole range; onCreate sets them to zero so that they are never
	 * null before the first query runs.
	 */
	private Integer receivedCount, dialedCount, missedCount, rejectedCount;
	/**
	 * Per-day counts keyed by the "dd-MMM-yyyy" day text. Insertion order is kept, so the day
	 * table lists days in the order queryCallLog first met them, which is newest first.
	 */
	private LinkedHashMap<String, Integer> receivedByDate = new LinkedHashMap<>();
	private LinkedHashMap<String, Integer> dialedByDate = new LinkedHashMap<>();
	private LinkedHashMap<String, Integer> missedByDate = new LinkedHashMap<>();
	private LinkedHashMap<String, Integer> rejectedByDate = new LinkedHashMap<>();

	public Call_Statistics() {
	}

	/**
	 * Font for the table header rows: bold and white, so that it reads over the colored header
	 * cells set in addCallTables. These fonts are static and shared by every instance.
	 */
	private static Font titleFont = new Font(Font.TIMES_ROMAN, 14f, Font.BOLD,
			Color.decode("#FFFFFF"));
	private static Font headerFont = new Font(Font.TIMES_ROMAN, 18f, Font.BOLD);
	private static Font subtitleFont = new Font(Font.TIMES_ROMAN, 18f, Font.BOLD);
	private static Font contentFont = new Font(Font.TIMES_ROMAN, 12f, Font.BOLD);
	private static Font dateRangeFont = new Font(Font.TIMES_ROMAN, 17f,
			Font.BOLDITALIC, Color.decode("#006D8E"));
	private static Font timestampFont = new Font(Font.TIMES_ROMAN, 9f, Font.ITALIC);
	private static Font smallFont = new Font(Font.TIMES_ROMAN, 7f, Font.ITALIC);
	/**
	 * Static, so the chosen cover theme outlives this activity instance. It is set only in
	 * onActivityResult and is passed back to the configuration screen so that screen opens with
	 * the current choice.
	 */
	private static ThemeModel selectedFrontPageModel = null;
	/**
	 * Read by showMessage: true sends messages to a Toast, false to a colored Snackbar.
	 */
	private Boolean useToasts = false;
	/**
	 * The single ad currently shown, held so it can be destroyed when a new one replaces it or in
	 * onDestroy.
	 */
	private NativeAd nativeAd;
	private SharedPreferences preferences;
	/**
	 * Loading dialog created by showLoadingDialog; onPostExecute dismisses it and sets the field
	 * back to null.
	 */
	private AlertDialog progressDialog;

	private Font frontPageFont = new Font(Font.TIMES_ROMAN, 20f, Font.NORMAL,
			Color.decode("#0A6D8E"));

	/**
	 * Called by the AdLoader when an ad arrives. isDestroyed() exists only from API 17, hence the
	 * version check before it is called.
	 */
	private void showNativeAd(NativeAd nativeAd) {
		boolean isDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& isDestroyed();
		// An ad that arrives while the activity is finishing, destroyed or being recreated is
		// destroyed at once, instead of being attached to views that will not survive.
		if (isDestroyed || isFinishing() || isChangingConfigurations()) {
			nativeAd.destroy();
			return;
		}
		// Only one ad is held at a time. The earlier one is handed to destroy() before it is replaced.
		if (this.nativeAd != null) {
			this.nativeAd.destroy();
		}
		this.nativeAd = nativeAd;
		FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
		NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(
				R.layout.ad_unified_short, null);
		// Assets are bound before the view is attached. The loading placeholder is hidden and any
		// earlier ad view is removed, so the frame holds exactly one ad view.
		populateNativeAdView(nativeAd, adView);
		frameLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
		frameLayout.removeAllViews();
		frameLayout.addView(adView);
	}

	/**
	 * Handles the date fields, the generate button and the folder button. Both date pickers are
	 * shown under the same fragment tag "1".
	 */
	@Override
	public void onClick(View v) {
		CalendarDatePickerDialogFragment datePickerDialog = null;
		switch (v.getId()) {
		case R.id.btn_startdate:
			datePickerDialog = new CalendarDatePickerDialogFragment()
					.setOnDateSetListener(null)
					.setFirstDayOfWeek(1)
					.setThemeDark()
					.setDoneText(getString(R.string.done))
					.setCancelText(getString(R.string.close));
			// The picker is first built with a null listener and then given this one, which passes
			// the picked day to onStartDateSet.
			datePickerDialog = datePickerDialog.setOnDateSetListener(
					(dialog, year, monthOfYear, dayOfMonth) -> onStartDateSet(dialog, year, monthOfYear, dayOfMonth));
			datePickerDialog.setThemeDark();
			datePickerDialog.show(getSupportFragmentManager(), "1");
			break;

		case R.id.btn_endDate:
			datePickerDialog = new CalendarDatePickerDialogFragment()
					.setOnDateSetListener(null)
					.setFirstDayOfWeek(1)
					.setThemeDark()
					.setDoneText(getString(R.string.done))
					.setCancelText(getString(R.string.close));
			// Same construction as the start picker, but the picked day goes to onEndDateSet.
			datePickerDialog = datePickerDialog.setOnDateSetListener(
					(dialog, year, monthOfYear, dayOfMonth) -> onEndDateSet(dialog, year, monthOfYear, dayOfMonth));
			datePickerDialog.setThemeDark();
			datePickerDialog.show(getSupportFragmentManager(), "1");
			break;

		case R.id.generatePDF:
			// A tap during a run only shows the wait message, styled as an error; otherwise the
			// name check and data collection start.
			if (isGenerating) {
				showMessage(getString(R.string.wait), true);
				return;
			} else {
				onGenerateClicked();
			}
			break;

		// Asks any app that can browse folders to open the cache directory, which is where
		// generatePdf writes its files. When no app resolves the intent, the path is shown in a
		// dialog instead.
		case R.id.openDefaultFolder:
			Uri selectedUri = Uri.parse(getCacheDir() + "/");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(selectedUri, "resource/folder");
			if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
				startActivity(intent);
			} else {
				showSavedFilePathDialog();
			}
		}
	}

	/**
	 * Picker months are zero-based, as Calendar.set expects, so they pass through unchanged. The
	 * text uses "dd-MMM-yyyy" in the default locale, the same pattern and locale that queryCallLog
	 * parses with, so the field's text turns back into a date.
	 */
	private void onStartDateSet(CalendarDatePickerDialogFragment dialog, int year,
                                int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, monthOfYear, dayOfMonth);
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy",
				Locale.getDefault());
		String valueDate = format.format(cal.getTime());
		startDateView.setText(valueDate);
	}

	/**
	 * Mirrors onStartDateSet for the end field. queryCallLog later stretches this day to its last
	 * second.
	 */
	private void onEndDateSet(CalendarDatePickerDialogFragment dialog, int year,
                              int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, monthOfYear, dayOfMonth);
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy",
				Locale.getDefault());
		String valueDate = format.format(cal.getTime());
		endDateView.setText(valueDate);
	}

	/**
	 * The signature box can stay checked only once a signature exists. When none is saved, the box
	 * is unchecked again and the signature screen opens, so the user must check it again after
	 * saving one.
	 */
	private void onSignatureToggled(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && !SignatureHelper.hasSignature(getApplicationContext())) {
			eSignatureCheckBox.setChecked(false);
			startActivity(new Intent(getApplicationContext(),
					Silky_signature_Activity.class));
		}
	}

	/**
	 * Opens the signature screen whether or not a signature already exists, so one can be created
	 * or replaced.
	 */
	private void onManageSignatureClicked(View v) {
		startActivity(new Intent(getApplicationContext(),
				Silky_signature_Activity.class));
	}

	/**
	 * Checking the box opens the cover-page configuration. Unchecking does nothing more here, and
	 * generatePdf then skips the cover.
	 */
	private void onFrontPageToggled(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			openFrontPageConfiguration();
		}
	}

	/**
	 * Builds a loader for this screen's native ad unit; the loaded ad is delivered to
	 * showNativeAd. Any video in it starts muted.
	 */
	private void loadNativeAd() {
		AdLoader.Builder builder = new AdLoader.Builder(this,
				getString(R.string.app_native_sms_call_stats));
		builder.forNativeAd(nativeAd -> showNativeAd(nativeAd));

		VideoOptions videoOptions = new VideoOptions.Builder()
				.setStartMuted(true)
				.build();

		NativeAdOptions adOptions = new NativeAdOptions.Builder()
				.setMediaAspectRatio(1)
				.setVideoOptions(videoOptions)
				.build();

		builder.withNativeAdOptions(adOptions);

		// On failure only the loading placeholder is hidden. The ad frame keeps its inflated state
		// and no retry is made.
		AdListener adLoadListener = new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				String error =
						String.format(
								"domain: %s, code: %d, message: %s",
								loadAdError.getDomain(),
								loadAdError.getCode(),
								loadAdError.getMessage());
				findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
			}
		};

		AdLoader adLoader = builder.withAdListener(adLoadListener).build();
		adLoader.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Registers each asset view with the NativeAdView so the SDK can track it, then fills those
	 * views from the ad. Null optional assets are hidden: the icon with GONE, which frees its
	 * space, and the others with INVISIBLE, which keeps the layout in place.
	 */
	private void populateNativeAdView(NativeAd nativeAd,
                                      NativeAdView adView) {

		adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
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
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon()
					.getDrawable());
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
			((RatingBar) adView.getStarRatingView()).setRating(nativeAd
					.getStarRating().floatValue());
			adView.getStarRatingView().setVisibility(View.VISIBLE);
		}

		if (nativeAd.getAdvertiser() == null) {
			adView.getAdvertiserView().setVisibility(View.INVISIBLE);
		} else {
			((TextView) adView.getAdvertiserView()).setText(nativeAd
					.getAdvertiser());
			adView.getAdvertiserView().setVisibility(View.VISIBLE);
		}

		// Called after every asset is filled, tying this ad to the fully populated view.
		adView.setNativeAd(nativeAd);

		VideoController vc = nativeAd.getMediaContent().getVideoController();

		// The video callback only passes the end event to the superclass, and it is registered
		// only when the media actually has video.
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
	 * Called at the end of onCreate, after setContentView, because it looks up views in the
	 * inflated layout.
	 */
	private void setupListeners() {
		eSignatureCheckBox = findViewById(R.id.premium_screen_eSignature);
		eSignatureCheckBox
				.setOnCheckedChangeListener((buttonView, isChecked) -> onSignatureToggled(buttonView, isChecked));

		findViewById(R.id.premium_screen_manageESignature)
				.setOnClickListener(v -> onManageSignatureClicked(v));

		includeFrontPageCheckBox = (AppCompatCheckBox) findViewById(R.id.premium_includeFrontPageCheckBox);
		includeFrontPageCheckBox
				.setOnCheckedChangeListener((buttonView, isChecked) -> onFrontPageToggled(buttonView, isChecked));
	}

	/**
	 * Writes three tables: duration totals, count totals, and one row per day. Columns in each
	 * table have equal widths. Any exception is printed and the remaining tables are skipped,
	 * while generatePdf carries on with the rest of the document.
	 */
	private void addCallTables(Document document) {
		try {
			// Dialed Received Call Duration table
			float[] columnDialedReceivedWidths = { 3f, 3f };
			PdfPTable dialedReceivedTable = new PdfPTable(
					columnDialedReceivedWidths);
			dialedReceivedTable.getDefaultCell().setHorizontalAlignment(
					Element.ALIGN_CENTER);
			dialedReceivedTable.setWidthPercentage(100);

			dialedReceivedTable.addCell(new Phrase(
					getString(R.string.dialed_duration), titleFont));
			dialedReceivedTable.addCell(new Phrase(
					getString(R.string.received_duration), titleFont));
			dialedReceivedTable.setHeaderRows(1);
			// Seconds are split into hours, minutes mod 60 and seconds mod 60. For example, 3725
			// seconds gives 1 hour, 62 mod 60 = 2 minutes and 3725 mod 60 = 5 seconds, shown as
			// "01:02:05". Hours are not capped, so 100 or more hours print three digits.
			String dialedDurationText = String.format(Locale.getDefault(), "%02d:%02d:%02d",
					TimeUnit.SECONDS.toHours(dialedDuration),
					TimeUnit.SECONDS.toMinutes(dialedDuration) % TimeUnit.HOURS.toMinutes(1),
					TimeUnit.SECONDS.toSeconds(dialedDuration) % TimeUnit.MINUTES.toSeconds(1));
			String receivedDurationText = String.format(Locale.getDefault(), "%02d:%02d:%02d",
					TimeUnit.SECONDS.toHours(receivedDuration),
					TimeUnit.SECONDS.toMinutes(receivedDuration) % TimeUnit.HOURS.toMinutes(1),
					TimeUnit.SECONDS.toSeconds(receivedDuration) % TimeUnit.MINUTES.toSeconds(1));

			dialedReceivedTable.addCell(new Phrase(dialedDurationText));
			dialedReceivedTable.addCell(new Phrase(receivedDurationText));
			// Row 0 is the header row, so only the title cells get the orange fill and border; the
			// data row keeps the default cell style.
			PdfPCell[] cells = dialedReceivedTable.getRow(0).getCells();

			for (int i = 0; i < cells.length; i++) {
				cells[i].setBackgroundColor(Color
						.decode("#FB8C00"));
				cells[i].setBorderColor(Color.decode("#696969"));
				cells[i].setBorderWidth(1.4f);
				cells[i].setVerticalAlignment(Element.ALIGN_CENTER);
			}

			document.add(dialedReceivedTable);
			document.add(Chunk.NEWLINE);

			// Dialed Received Missed Rejected count table
			float[] columnDialedReceivedMissedWidths = { 3f, 3f, 3f, 3f };
			PdfPTable dialedReceivedMissedTable = new PdfPTable(
					columnDialedReceivedMissedWidths);
			dialedReceivedMissedTable.getDefaultCell().setHorizontalAlignment(
					Element.ALIGN_CENTER);
			dialedReceivedMissedTable.setWidthPercentage(100);

			dialedReceivedMissedTable.addCell(new Phrase(
					getString(R.string.t_dialed), titleFont));
			dialedReceivedMissedTable.addCell(new Phrase(
					getString(R.string.t_received), titleFont));
			dialedReceivedMissedTable.addCell(new Phrase(
					getString(R.string.t_missed), titleFont));
			dialedReceivedMissedTable.addCell(new Phrase(
					getString(R.string.t_rejected), titleFont));
			dialedReceivedMissedTable.setHeaderRows(1);

			dialedReceivedMissedTable.addCell(new Phrase(String
					.valueOf(dialedCount)));
			dialedReceivedMissedTable.addCell(new Phrase(String
					.valueOf(receivedCount)));
			dialedReceivedMissedTable.addCell(new Phrase(String
					.valueOf(missedCount)));
			dialedReceivedMissedTable.addCell(new Phrase(String
					.valueOf(rejectedCount)));
			cells = dialedReceivedMissedTable.getRow(0).getCells();

			for (int i = 0; i < cells.length; i++) {
				cells[i].setBackgroundColor(Color
						.decode("#FB8C00"));
				cells[i].setBorderColor(Color.decode("#696969"));
				cells[i].setBorderWidth(1.4f);
				cells[i].setVerticalAlignment(Element.ALIGN_CENTER);
			}

			document.add(dialedReceivedMissedTable);
			document.add(Chunk.NEWLINE);

			float[] columnWidths = { 3f, 3f, 3f, 3f, 3f };
			PdfPTable datewiseTable = new PdfPTable(columnWidths);
			datewiseTable.getDefaultCell().setHorizontalAlignment(
					Element.ALIGN_CENTER);
			datewiseTable.setWidthPercentage(100);

			datewiseTable.addCell(new Phrase(getString(R.string.date),
					titleFont));
			datewiseTable.addCell(new Phrase(getString(R.string.dialed),
					titleFont));
			datewiseTable.addCell(new Phrase(getString(R.string.received),
					titleFont));
			datewiseTable.addCell(new Phrase(getString(R.string.missed),
					titleFont));
			datewiseTable.addCell(new Phrase(getString(R.string.rejected),
					titleFont));
			datewiseTable.setHeaderRows(1);

			// Row 0 is styled before any day rows are added, so only the titles get the blue fill.
			cells = datewiseTable.getRow(0).getCells();

			for (int i = 0; i < cells.length; i++) {
				cells[i].setBackgroundColor(Color
						.decode("#0C88B2"));
				cells[i].setBorderColor(Color.decode("#808080"));
				cells[i].setBorderWidth(1.4f);
				cells[i].setVerticalAlignment(Element.ALIGN_CENTER);
			}

			// dialedByDate holds a key for every day queryCallLog counted, because each new-day
			// branch there writes all four maps. Its keys therefore list every row, newest day
			// first in insertion order.
			Set<String> datelistasSet = dialedByDate.keySet();
			System.out.println(datelistasSet);
			for (String d : datelistasSet) {
				datewiseTable.addCell(d);
				String received = String.valueOf(receivedByDate.get(d)).trim();
				String dialed = String.valueOf(dialedByDate.get(d)).trim();
				String missed = String.valueOf(missedByDate.get(d)).trim();
				String rejected = String.valueOf(rejectedByDate.get(d)).trim();

				// A zero count prints as "-". For example, a day whose counts are dialed 0,
				// received 0, missed 2 and rejected 0 prints "-", "-", "2", "-".
				if (received.equalsIgnoreCase("0")) received = "-";
				if (dialed.equalsIgnoreCase("0")) dialed = "-";
				if (missed.equalsIgnoreCase("0")) missed = "-";
				if (rejected.equalsIgnoreCase("0")) rejected = "-";

				datewiseTable.addCell(dialed);
				datewiseTable.addCell(received);
				datewiseTable.addCell(missed);
				datewiseTable.addCell(rejected);

			}
			document.add(datewiseTable);

		}

		catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Shares the PDF through a chooser. The URI comes from the FileProvider authority given here
	 * and carries read permission, so the receiving app can open a file held in this app's cache.
	 */
	private void sendEmail(File file) {
		Uri fileUri = FileProvider.getUriForFile(this, "com.belrofen.pdfexporter.provider", file);
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		mailIntent.setType("application/pdf");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "recipient@mail.example" });
		mailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
		startActivity(Intent.createChooser(mailIntent, "Send email..."));
	}

    /**
     * Request code 2 is the one matched in onActivityResult. Passing the current model lets the
     * configuration screen start from the last choice.
     */
    private void openFrontPageConfiguration() {
        Intent intent = new Intent(this, FrontPageConfigurationActivity.class);
        try {
            if (selectedFrontPageModel != null) {
                intent.putExtra("userSelectedModel", selectedFrontPageModel);
            }
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(),
                    "No suitable File Manager was found.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Start is the same day one year ago and end is today. These values are used if the user never
     * picks a date.
     */
    private void setDefaultDates() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 1);
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy",
                Locale.getDefault());
        String _startDate = format.format(cal.getTime());
        startDateView.setText(_startDate);
        String _endDate = format
                .format(Calendar.getInstance().getTime());
        endDateView.setText(_endDate);
    }

	/**
	 * The Snackbar's padding is removed so the text background fills the bar; error messages use
	 * red and others the selection color.
	 */
	private void showMessage(String message, boolean error) {
		if (useToasts) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return;
		}
		Snackbar snackBar = Snackbar.make(coordinatorLayout, message,
				Snackbar.LENGTH_LONG);
		View snackBarView = snackBar.getView();
		snackBarView.setPadding(0, 0, 0, 0);
		TextView textView = snackBarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(android.graphics.Color.WHITE);
		textView.setBackgroundColor(error ? ContextCompat
				.getColor(getApplicationContext(), R.color.colorRed) : ContextCompat
				.getColor(getApplicationContext(), R.color.buttonSelection));
		snackBar.show();
	}

	/**
	 * Removes every non-word character, so "Q1 calls!" becomes "Q1calls". Input that is blank or
	 * made only of such characters ends empty and is refused with an error on the field, so
	 * startDataCollection never sees an empty name.
	 */
	private void onGenerateClicked() {
		String fileName = fileNameInput.getText().toString().trim()
				.replace("\\.", "").replaceAll("\\W", "");
		if (fileName.length() > 0) {
			this.fileName = fileName;
			startDataCollection();
		} else {
			fileNameInput.requestFocus();
			fileNameInput.setError(getString(R.string.incorrect_fileName),
					ContextCompat.getDrawable(getApplicationContext(),
							R.drawable.error_icon));
		}
	}

	/**
	 * Each missing permission is requested and the method returns. onRequestPermissionsResult
	 * calls onGenerateClicked again on a grant, so the chain re-runs until both permissions are
	 * held: call log first, then contacts. Below API 23 permissions are granted at install, so the
	 * checks are skipped.
	 */
	private void startDataCollection() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[] { Manifest.permission.READ_CALL_LOG }, 3);
				return;
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[] { Manifest.permission.READ_CONTACTS }, 1);
				return;
			}
		}

		// Locks the inputs and marks a run in progress before the task starts.
		// CollectDataTask.onPostExecute undoes each of these steps.
		isGenerating = true;
		startDateView.setClickable(false);
		endDateView.setClickable(false);
		sendEmailCheckBox.setClickable(false);
		generateButton.setBackgroundResource(R.drawable.round_shape_selected);
		showLoadingDialog("");
		CollectDataTask collectDataTask = new CollectDataTask(
				getApplicationContext());
		// Runs on the thread pool executor rather than AsyncTask's default serial executor.
		collectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Worker that runs queryCallLog, and through it generatePdf, off the main thread. The
	 * constructor ignores its context argument.
	 */
	private class CollectDataTask extends AsyncTask<Void, Void, Void> {
		public CollectDataTask(Context context) {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// View changes made from the worker are posted to the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					generateButton.setText(getString(R.string.collecting_data));
				}
			});
			queryCallLog();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					generateButton.setBackgroundResource(R.drawable.button_default_theme);
					generateButton.setText(R.string.generate);
					generateButton.setClickable(true);
					isGenerating = false;
					startDateView.setClickable(true);
					endDateView.setClickable(true);
					sendEmailCheckBox.setClickable(true);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
	}

	/**
	 * Each blank line is a paragraph holding a single space. A number of zero or less adds
	 * nothing.
	 */
	private static void addBlankLines(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" "));
		}
	}

	/**
	 * Fills the PDF info fields: the title and keywords come from the app name, the subject from
	 * the report title, and the author and creator are a fixed name.
	 */
	private void setDocumentMetadata(Document document) {
		document.addTitle(getString(R.string.app_name));
		document.addSubject(getString(R.string.report_title));
		document.addKeywords(getString(R.string.app_name));
		document.addAuthor("Brightleaf Studio");
		document.addCreator("Brightleaf Studio");
	}

	/**
	 * Builds a one-column header table. For users without premium, the logo is drawn into PNG
	 * bytes, scaled to 65 by 75 points, and added with the title and disclaimer cells. Newline
	 * chunks go straight into the document, so they appear above the table, which is added only
	 * after the daily title and date range cells.
	 */
	private void addHeader(Document document) {
		float[] columnWidths = { 3f };
		PdfPTable header = new PdfPTable(columnWidths);
		Image image = null;

		if (!PremiumChecker.isPremium(getApplicationContext())) {
			try {
				BitmapDrawable bmap = (BitmapDrawable) ContextCompat
						.getDrawable(this, R.drawable.contact_pdf1);
				Bitmap bmp = bmap.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] imageInByte = stream.toByteArray();
				image = Image.getInstance(imageInByte);
			} catch (IOException e) {
				e.printStackTrace();
			}
			image.scaleAbsolute(65f, 75f);
			image.setAlignment(Element.ALIGN_CENTER);
			document.add(image);

			header.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
			header.setWidthPercentage(100);
			PdfPCell headerCell = new PdfPCell(new Paragraph(
					getString(R.string.report_title), headerFont));
			headerCell.setBorder(Rectangle.NO_BORDER);
			headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			header.addCell(headerCell);

			PdfPCell headerCell1 = new PdfPCell(new Paragraph(
					getString(R.string.disclaimer), smallFont));
			headerCell1.setBorder(Rectangle.NO_BORDER);
			headerCell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			header.addCell(headerCell1);

			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);
		}

		PdfPCell headerCell = new PdfPCell(new Paragraph(
				getString(R.string.call_statistics_daily), headerFont));
		headerCell.setBorder(Rectangle.NO_BORDER);
		headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		header.addCell(headerCell);
		document.add(Chunk.NEWLINE);

		// The date range line joins the start field text, the localized "to" string and the end
		// field text, exactly as shown on screen.
		PdfPCell dateRangeCell = new PdfPCell(new Paragraph(startDateView
				.getText().toString() + " " + getString(R.string.to) + " "
				+ endDateView.getText().toString(), dateRangeFont));
		dateRangeCell.setBorder(Rectangle.NO_BORDER);
		dateRangeCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		header.addCell(dateRangeCell);
		document.add(header);

		// Timestamp
		Paragraph extraParagraph = new Paragraph();
		// The timestamp is the generation time in Date.toString form, followed by one blank line.
		extraParagraph.add(new Paragraph(new Date() + "", timestampFont));
		addBlankLines(extraParagraph, 1);
		document.add(extraParagraph);

	}

	/**
	 * Adds the small italic footer notes after one blank line.
	 */
	private void addFooter(Document document) {
		document.add(Chunk.NEWLINE);
		document.add(new Paragraph(
				"* Error and omission expected", smallFont));
		document.add(new Paragraph(
				"** Brightleaf Studio is not responsible for any kind of data loss",
				smallFont));
		document.add(new Paragraph(
				"** User is full and only owner of his data", smallFont));
	}

	/**
	 * Shows the cache directory path, where generatePdf writes each report. The dialog cannot be
	 * cancelled, so OK must be pressed; its handler does nothing beyond the default dismissal.
	 */
	private void showSavedFilePathDialog() {

		androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.where_output_file, null);
		TextView textView = (TextView) dialogView
				.findViewById(R.id.filePathTemp);
		textView.setText(getCacheDir().getAbsolutePath());

		dialog.setView(dialogView);
		dialog.setCancelable(false);
		dialog.setTitle(getResources().getString(R.string.savedFilePath));
		dialog.setIcon(R.drawable.ic_info);
		dialog.setPositiveButton(getResources().getString(R.string.ok),
				(dialog1, which) -> onDialogOkClicked(dialog1, which));
		dialog.show();
	}

	private static void onDialogOkClicked(DialogInterface dialog, int which) {

	}

	/**
	 * Returns true; onCreate stores the result in useToasts, so showMessage takes the Toast
	 * branch.
	 */
	private Boolean hasFullAccess() {
		return true;
	}

	/**
	 * Runs on the worker thread. The file name is the sanitized name plus the current epoch
	 * milliseconds plus ".pdf", so repeated runs with the same name do not overwrite each other.
	 * Content order is cover page, metadata, header, tables, signature, footer; the cover is added
	 * only when its box is checked and a model was chosen.
	 */
	private void generatePdf() {
		Document document = new Document();
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					generateButton.setText(getString(R.string.generating));
				}
			});

			File file = new File(getApplicationContext().getCacheDir(),
					fileName.trim() + String.valueOf(System.currentTimeMillis()) + ".pdf");

			document = new Document();
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(file));
			document.open();

			if (includeFrontPageCheckBox.isChecked()) {
				if (selectedFrontPageModel != null) {
					SignatureHelper.addFrontPage(document,
							selectedFrontPageModel, getApplicationContext(),
							frontPageFont, writer);
				}
			}
			setDocumentMetadata(document);
			addHeader(document);
			addCallTables(document);
			if (eSignatureCheckBox.isChecked())
				SignatureHelper.addSignature(getApplicationContext(),
						eSignatureCheckBox.isChecked(), document);
			addFooter(document);

			// The document is closed before the email chooser or viewer starts, so the file is
			// complete when another app reads it.
			document.close();

			if (sendEmailCheckBox.isChecked()) {
				sendEmail(file);
			}

			// The viewer receives the absolute file path. When email is checked, the chooser is
			// started first and the viewer afterwards.
			Intent openPdf = new Intent(this, PDFViewer.class);
			openPdf.putExtra("filePath", file.toString());
			startActivity(openPdf);
		} catch (Exception e) {
			document.close();
			runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
		}
	}

	/**
	 * Shows a transparent dialog with an animated layout, stored in progressDialog so
	 * onPostExecute can dismiss it. Back can cancel the dialog without stopping the task.
	 */
	private void showLoadingDialog(String text) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this,
				R.style.CustomAlertDialogueTransparent);
		final View inflatedView = getLayoutInflater().inflate(
				R.layout.generic_alert_dialogue, null);
		final LottieAnimationView anim = (LottieAnimationView) inflatedView
				.findViewById(R.id.genericAlertAnimation);
		alert.setView(inflatedView);
		alert.setCancelable(true);
		progressDialog = alert.create();
		progressDialog.show();
	}

	/**
	 * Handles the generate and folder ids the same way onClick does, including the isGenerating
	 * check.
	 */
	public void buttonClicked(View view) {
		switch (view.getId()) {

		case R.id.generatePDF:
			if (isGenerating) {
				showMessage(getString(R.string.wait), true);
				return;
			} else {
				onGenerateClicked();
			}
			break;

		case R.id.openDefaultFolder:
			Uri selectedUri = Uri.parse(getCacheDir() + "/");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(selectedUri, "resource/folder");
			if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
				startActivity(intent);
			} else {
				showSavedFilePathDialog();
			}
		}
	}

	/**
	 * Handles the result for request code 2 from the cover-page screen by storing the chosen model
	 * and checking the box. If the box is already checked, setChecked(true) changes nothing, so
	 * the listener does not reopen the screen. Other results leave both the model and the box
	 * unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			selectedFrontPageModel = (ThemeModel) data.getSerializableExtra("userSelectedModel");
			includeFrontPageCheckBox.setChecked(true);
		}
	}

	/**
	 * For users without premium, the counter "showCallStat" starts at 1 and rises on each
	 * creation. The first visit gets the plain layout. Later visits get the ad layout, with the ad
	 * loaded one second later on the main looper, unless the skip flag is set: then the plain
	 * layout is shown and the flag is cleared, so the next visit shows the ad.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		if (!PremiumChecker.isPremium(getApplicationContext())) {
			final int showCount = preferences.getInt("showCallStat", 1);
			editor.putInt("showCallStat", showCount + 1).apply();
			if (showCount != 1) {
				if (!AppPreferenceHelper.shouldSkipNativeAd(this)) {
					setContentView(R.layout.call_statistics_native_ads);
					new Handler(Looper.getMainLooper()).postDelayed(() -> loadNativeAd(), 1000L);
				} else {
					try {
						setContentView(R.layout.call_statistics);
						AppPreferenceHelper.setSkipNativeAd(this, false);
					} catch (Exception e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				setContentView(R.layout.call_statistics);
			}
		}
		else {
			setContentView(R.layout.call_statistics);

		}
		// Views are looked up only after setContentView, so every layout chosen above must provide
		// these ids.
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

		startDateView = findViewById(R.id.btn_startdate);
		startDateView.setOnClickListener(this);
		endDateView = findViewById(R.id.btn_endDate);
		endDateView.setOnClickListener(this);

		final FloatingActionButton floatingDefaultFolder = (FloatingActionButton) findViewById(R.id.openDefaultFolder);
		// Must run after the date views are found, since it writes the default range into them.
		setDefaultDates();

		// Zeroed here so the totals are non-null before queryCallLog first sets them.
		receivedCount = 0;
		dialedCount = 0;
		missedCount = 0;
		rejectedCount = 0;

		useToasts = hasFullAccess();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		generateButton = (AppCompatButton) findViewById(R.id.generatePDF);
		generateButton.setOnClickListener(this);

		sendEmailCheckBox = (AppCompatCheckBox) findViewById(R.id.sendEmail);
		fileNameInput = (EditText) findViewById(R.id.input_fileName);
		fileName = "";

		// ---------Toolbar--------

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		try {
			toolbar.setTitleTextColor(ContextCompat.getColor(
					getApplicationContext(), R.color.colorWhite));
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle("Call Statistics to PDF");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (Exception e) {

		}
		// Runs last because it needs the checkboxes from the inflated layout.
		setupListeners();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the ad held by showNativeAd before the activity goes away.
		if (nativeAd != null) {
			nativeAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// whereIsMyFiles shows the path dialog. Home finishes the activity and then falls through
		// to return false.
		int id = item.getItemId();
		switch (id) {
		case R.id.whereIsMyFiles:
			showSavedFilePathDialog();
			return true;
		case android.R.id.home:
			finish();
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array, which can happen when a request is interrupted, is ignored.
		if (grantResults == null
				|| grantResults.length < 1) {
			return;
		}

		// Code 3 is the call-log request and code 1 the contacts request. On a grant,
		// onGenerateClicked re-reads the file name and moves on to the next permission check; a
		// denial of either shows the same message.
		if (requestCode == 3) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onGenerateClicked();
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.readContacts_permission),
						Toast.LENGTH_SHORT).show();
			}
		}
		if (requestCode == 1) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onGenerateClicked();
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.readContacts_permission),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Turns the two date fields into an epoch-millisecond range and reads every call in it, newest
	 * first, into the totals and per-day maps. It runs on the worker thread and ends by calling
	 * generatePdf, which reads those fields.
	 */
	public void queryCallLog() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat reportDateformat = new SimpleDateFormat("dd-MMM-yyyy",
				Locale.getDefault());
		Date reportStartDate = new Date();
		Date reportEndDate;
		try {
			reportStartDate = reportDateformat.parse(startDateView.getText()
					.toString());
			calendar.setTime(reportStartDate);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		} catch (ParseException e2) {
			// Unparsable start text falls back to one year before now, the same default that
			// setDefaultDates writes.
			calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, Calendar.getInstance().get(
					Calendar.YEAR) - 1);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			e2.printStackTrace();
		}

		String reportStartDateStr = String.valueOf(calendar.getTimeInMillis());
		calendar = Calendar.getInstance();
		reportEndDate = new Date();
		try {
			reportEndDate = reportDateformat.parse(endDateView.getText()
					.toString());
			calendar.setTime(reportEndDate);
			calendar.set(Calendar.HOUR, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
		} catch (ParseException e1) {
			// Unparsable end text falls back to the current day.
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			e1.printStackTrace();
		}

		reportEndDate = calendar.getTime();
		String enddate = reportDateformat.format(reportEndDate);
		System.out.println(enddate);
		// Both bounds are millisecond strings compared with CallLog.Calls.DATE, the call start
		// time in epoch milliseconds, and both are inclusive.
		String reportEndDateStr = String.valueOf(calendar.getTimeInMillis());

		//variables
		String phNumber = null;
		String callDate = null;
		String sec = null;
		String call_duration = "0";
		String rctype = null;
		String callDayTime;
		// Every query resets the totals and replaces the maps, so a second report does not add to
		// the first.
		receivedDuration = Long.valueOf("0");
		dialedDuration = Long.valueOf("0");
		receivedCount = 0;
		dialedCount = 0;
		missedCount = 0;
		rejectedCount = 0;
		receivedByDate = new LinkedHashMap<>();
		dialedByDate = new LinkedHashMap<>();
		missedByDate = new LinkedHashMap<>();
		rejectedByDate = new LinkedHashMap<>();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm dd-MMM-yyyy",
				Locale.getDefault());

		Uri callLogUri = Uri.parse("content://call_log/calls");
		// Ordering by DATE descending keeps each day's calls together and gives days newest first.
		Cursor callCur = getApplicationContext().getContentResolver().query(
				callLogUri,
				null,
				android.provider.CallLog.Calls.DATE + "  >= "
						+ reportStartDateStr + " AND "
						+ android.provider.CallLog.Calls.DATE + " <= "
						+ reportEndDateStr, null, android.provider.CallLog.Calls.DATE + " DESC");
		SimpleDateFormat oldDateFormat = new SimpleDateFormat("dd-MMM-yyyy",
				Locale.getDefault());
		// Holds the day of the previous counted call. It starts as the current second as text,
		// such as "37", which never equals a "dd-MMM-yyyy" day, so the first counted call always
		// takes the new-day branch.
		String storeOldMinTime = Integer.toString(Calendar.getInstance().get(
				Calendar.SECOND));
		try {
			// Calls come newest first; a new day starts a fresh row in every per-day map
			while (callCur.moveToNext()) {
				String callId = callCur.getString(callCur
						.getColumnIndex(android.provider.CallLog.Calls._ID));
				phNumber = callCur.getString(callCur
						.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
				callDate = callCur.getString(callCur
						.getColumnIndex(android.provider.CallLog.Calls.DATE));
				// Each DATE value is formatted twice: callDayTime keeps the time, and callDate
				// becomes the day text used as the map key.
				callDayTime = dateFormatter.format(new Date(Long
						.parseLong(callDate)));
				callDate = oldDateFormat.format(new Date(Long
						.parseLong(callDate)));
				System.err.println(callDate);
				call_duration = callCur
						.getString(callCur
								.getColumnIndex(android.provider.CallLog.Calls.DURATION));
				// DURATION is in seconds. Only incoming and outgoing calls add it to the totals.
				Long duration = Long.valueOf(call_duration);
				rctype = callCur.getString(callCur
						.getColumnIndex(android.provider.CallLog.Calls.TYPE));

				// Types are compared with the CallLog constants, and rows of any other type are
				// not counted.
				if (Integer.parseInt(rctype) == android.provider.CallLog.Calls.INCOMING_TYPE) {
					receivedDuration = receivedDuration
							+ duration;
					receivedCount = receivedCount + 1;

					// Increments when this call's day equals the remembered day and this type
					// already has an entry. Otherwise it writes 1 for this type and 0 for the
					// other three types, then remembers the day. For example, two incoming calls
					// on day D: the first writes 1, and the second finds D remembered and raises
					// it to 2.
					if (storeOldMinTime.equalsIgnoreCase(callDate)
							&& receivedByDate.get(callDate) != null) {
						Integer entry = receivedByDate.get(callDate) + 1;
						receivedByDate.put(callDate, entry);
					} else {
						receivedByDate.put(callDate, 1);
						dialedByDate.put(callDate, 0);
						missedByDate.put(callDate, 0);
						rejectedByDate.put(callDate, 0);
						storeOldMinTime = callDate;
					}

				}

				if (Integer.parseInt(rctype) == android.provider.CallLog.Calls.OUTGOING_TYPE) {
					dialedDuration = dialedDuration
							+ duration;
					dialedCount = dialedCount + 1;

					if (storeOldMinTime.equalsIgnoreCase(callDate)
							&& dialedByDate.get(callDate) != null) {
						Integer entry = dialedByDate.get(callDate) + 1;
						dialedByDate.put(callDate, entry);
					} else {
						dialedByDate.put(callDate, 1);
						receivedByDate.put(callDate, 0);
						missedByDate.put(callDate, 0);
						rejectedByDate.put(callDate, 0);
						storeOldMinTime = callDate;
					}

				}

				// Missed and rejected calls have no duration total; only their counts are kept.
				if (Integer.parseInt(rctype) == android.provider.CallLog.Calls.MISSED_TYPE) {
					missedCount = missedCount + 1;
					if (storeOldMinTime.equalsIgnoreCase(callDate)
							&& missedByDate.get(callDate) != null) {
						Integer entry = missedByDate.get(callDate) + 1;
						missedByDate.put(callDate, entry);
					} else {
						missedByDate.put(callDate, 1);
						receivedByDate.put(callDate, 0);
						dialedByDate.put(callDate, 0);
						rejectedByDate.put(callDate, 0);
						storeOldMinTime = callDate;
					}
				}
				if (Integer.parseInt(rctype) == android.provider.CallLog.Calls.REJECTED_TYPE) {
					rejectedCount = rejectedCount + 1;

					if (storeOldMinTime.equalsIgnoreCase(callDate)
							&& rejectedByDate.get(callDate) != null) {
						Integer entry = rejectedByDate.get(callDate) + 1;
						rejectedByDate.put(callDate, entry);
					} else {
						rejectedByDate.put(callDate, 1);
						receivedByDate.put(callDate, 0);
						dialedByDate.put(callDate, 0);
						missedByDate.put(callDate, 0);
						storeOldMinTime = callDate;
					}

				}

			}
		} catch (Exception e) {

		}

		finally {
			// The cursor is closed whether the loop finished or an exception ended it early.
			// Counts gathered before the exception are kept.
			if (callCur != null && !callCur.isClosed()) {
				callCur.close();
			}
		}
		System.err.println(dialedByDate);
		System.err.println(missedByDate);
		System.err.println(receivedByDate);
		System.err.println("exception");
		try {
			// Still on the worker thread, and called only after all the statistics fields are
			// filled.
			generatePdf();

		}catch (Exception e){
			System.out.print("exception");
		}

	}

}
