/*
 * Turns a chat export that is shared into the activity into a PDF. The export is one chat text
 * file plus image, video and audio files. On creation, IntentScanTask runs collectSharedFiles off
 * the main thread. That step sorts the shared URIs into three attachment maps by extension and
 * parses the first text file into the messages list through parseTextFile and parseChatFile. The
 * task's onPostExecute then fills in the summary views and either blocks export, when audio or
 * video was shared, or schedules a native ad. The export button runs validateAndStartExport and
 * startExport, which launch PdfExportTask. That task writes the PDF to the cache directory from
 * messages, the maps, the optional front page and the optional signature, then opens it in the
 * viewer. The isExporting and exportSucceeded flags are shared between the UI thread and the
 * background tasks.
 */
package com.belrofen.pdfexporter.whatsapp2pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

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
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.belrofen.pdfexporter.PDFViewer;
import com.belrofen.pdfexporter.R;
import com.belrofen.pdfexporter.Silky_signature_Activity;
import com.belrofen.pdfexporter.coverPage.FrontPageConfigurationActivity;

import whatsapp.pdf.UriImageLoader;
import model.ChatMessage;
import model.ConversionRecord;
import com.orm.SugarRecord;
import themes.ThemeModel;
import premium.PremiumChecker;
import utils.SignatureHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * onClick routes the two buttons. IntentScanTask and PdfExportTask are inner classes, so they read
 * and write this activity's fields directly instead of receiving data through parameters.
 */
public class W2PDF_Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These fonts are static, so every instance of the activity shares them. urlFont is also
     * recoloured in place each time onCreate runs.
     */
    private static Font titleFont = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);

    private static Font dateFont = new Font(Font.TIMES_ROMAN, 9, Font.ITALIC);
    private static Font smallFont = new Font(Font.TIMES_ROMAN, 7, Font.ITALIC);
    private static Font urlFont = new Font(Font.TIMES_ROMAN, 11, Font.ITALIC | Font.UNDERLINE);
    /**
     * Static, so the chosen front page outlives this activity instance. It is written only by
     * onActivityResult and read by validateAndStartExport and buildPdf.
     */
    private static ThemeModel selectedFrontPage = null;
    /**
     * These instance fonts are null until initFonts runs. buildPdf calls initFonts before the
     * front page, header and message sections that use them.
     */
    private Font headerFont;
    private Font chatTitleFont;
    private Font senderFont;
    private Font senderNameFont;
    private Font receivedDateFont;
    private Font sentTextFont;
    private Font sentMessageFont;
    private Font callTitleFont;
    private Font sentDateFont;
    private Font mediaCaptionFont;
    private AlertDialog progressDialog;
    private AlertDialog loadingDialog;
    /**
     * parseChatFile replaces this list. addChatMessages and onProgressUpdate read it, and its size
     * is both the progress total and the count shown on screen.
     */
    private List<ChatMessage> messages = new ArrayList();
    private ProgressBar progressBar;
    private TextView percentText;
    private AppCompatCheckBox eSignatureCheckBox;
    private TextView fileNameView;
    private TextView messageCountView;
    private TextView dailyLimitView;
    private EditText fileNameInput;
    private AppCompatButton exportButton;
    private AppCompatButton openWhatsAppButton;
    /**
     * Set only by validateAndStartExport after cleaning the user's input. buildPdf uses it as the
     * base of the output file name.
     */
    private String fileName = "";
    /**
     * Used only inside the consumed/limit text built by updateDailyLimitText.
     */
    private int dailyLimit = 2;
    private HashMap<String, Integer> dateCounts;
    /**
     * When non-null, these images are the cells placed above a message that refers to an audio or
     * video attachment.
     */
    Image audioIcon = null;
    Image videoIcon = null;
    private NativeAd nativeAd;
    /**
     * Set true by startExport and set false by onExportFinished or by a failure in the export
     * task. While it is true, onClick refuses a second export with a toast.
     */
    private Boolean isExporting = false;
    /**
     * Starts each export as true and is cleared only when doInBackground catches an exception.
     * onExportFinished uses it to choose between the success toast and errorMessage.
     */
    private Boolean exportSucceeded = false;
    private String errorMessage = "Something Unexpected Happens";
    private AppCompatCheckBox includeFrontPageCheckBox;

    /**
     * Each of the three maps is keyed by an attachment's display file name and holds the shared
     * URI. A message is linked to an attachment when its text contains the key.
     */
    private HashMap<String, Uri> imageUris = new HashMap<>();
    private HashMap<String, Uri> videoUris = new HashMap<>();
    private HashMap<String, Uri> audioUris = new HashMap<>();
    /**
     * Counts the text files accepted by collectSharedFiles. Only the first one is parsed, and a
     * count of zero after the scan produces the no-text-file error.
     */
    private int txtFileCount = 0;
    /**
     * Reset at the start of each export and incremented once per message. It is published as the
     * progress value that onProgressUpdate divides by messages.size().
     */
    private int processedCount = 0;
    /**
     * Kept so that showErrorDialog can cancel the scan when it reports an error partway through.
     */
    private IntentScanTask intentScanTask = null;
    /**
     * A placeholder until parseTextFile stores the chat file's display name. The name, with ".txt"
     * removed, becomes the PDF heading and the on-screen file name.
     */
    private String chatName = "***********";
    private TextView mediaIncludedView;
    /**
     * Reset to 0 in onCreate and shown as the numerator of the daily-limit text.
     */
    private Integer consumedCount = 0;
   /**
    * Opened in onCreate from the "e2pdf_w2pdf" preferences file. hasPurchased reads a boolean
    * stored under the app's package name.
    */
   private SharedPreferences preferences;
    private String currentDate = "";

    /**
     * False by default, so updateDailyLimitText builds the text but leaves the view GONE.
     */
    boolean showDailyLimit = false;
    /**
     * HTML markup, which showErrorDialog renders through Html.fromHtml, so the strong tag shows as
     * bold.
     */
    private String noMessagesHtml = "<strong> It seems like selected file don't have valid data with it. Please checkout mentioned steps </strong>";

    /**
     * Builds a three-part coloured sentence. The middle part, "consumed/ limit", uses the red
     * colour resource and the parts either side use the primary colour. With consumedCount 0 and
     * dailyLimit 2 it reads "* You have consumed  0/ 2 of daily conversion limit. ". The last
     * argument to each setSpan is a flags value of 0.
     */
    private void updateDailyLimitText(boolean showDailyLimit) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        SpannableString infoText = new SpannableString("* You have consumed  ");
        infoText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)), 0, infoText.length(), 0);
        spanTxt.append(infoText);
        String consumed = consumedCount + "/ " + dailyLimit;
        infoText = new SpannableString(consumed);
        infoText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.red)), 0, consumed.length(), 0);
        spanTxt.append(infoText);
        infoText = new SpannableString(" of daily conversion limit. ");
        infoText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)), 0, infoText.length(), 0);
        spanTxt.append(infoText);
        // BufferType.SPANNABLE keeps the colour spans attached to the text in the view.
        dailyLimitView.setText(spanTxt, TextView.BufferType.SPANNABLE);
        if (showDailyLimit) {
            dailyLimitView.setVisibility(View.VISIBLE);
        } else {
            dailyLimitView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false without starting anything when the front page is requested but not configured,
     * or when the cleaned file name is empty. fileName is cleared first, so a rejected attempt
     * leaves it empty rather than stale.
     */
    private Boolean validateAndStartExport() {

        fileName = "";

        // replaceAll("\\W", "") removes every character that is not a letter, digit or underscore,
        // dots and spaces included. For example "Family chat (1).pdf" becomes "Familychat1pdf",
        // and "!!!" becomes empty and is rejected below.
        String filename = fileNameInput.getText().toString()
                .trim().replace("\\.", "")
                .replaceAll("\\W", "")
                .trim();

        // The front-page check comes before the name check. Unchecking the box here does not
        // reopen the configuration screen, because onIncludeFrontPageToggled acts only when the
        // box becomes checked.
        if (includeFrontPageCheckBox.isChecked()) {
            if (W2PDF_Activity.selectedFrontPage == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.setupFrontPageErrorMessage), Toast.LENGTH_LONG).show();
                includeFrontPageCheckBox.setChecked(false);
                return false;
            }
            // Null title and description are replaced with empty strings before the model reaches
            // SignatureHelper.addFrontPage in buildPdf.
            if (W2PDF_Activity.selectedFrontPage.getTitle() == null) {
                W2PDF_Activity.selectedFrontPage.setTitle("");
            }
            if (W2PDF_Activity.selectedFrontPage.getDescription() == null) {
                W2PDF_Activity.selectedFrontPage.setDescription("");
            }
        }
        // Only a non-empty cleaned name is accepted. An empty one shows the incorrect-name toast
        // and leaves the export button untouched.
        if (filename.length() > 0) {
            fileName = filename;
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.incorrect_fileName), Toast.LENGTH_LONG).show();
            return false;
        }
        startExport();
        return true;
    }

    /**
     * Raises both flags before any work starts, so onClick blocks repeat clicks at once. The
     * progress dialog is non-cancelable, and its percentText and progressBar are the views that
     * onProgressUpdate later writes into.
     */
    private void startExport() {
        isExporting = exportSucceeded = true;
        exportButton.setBackgroundResource(R.drawable.round_shape_selected);
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.progress_dailog_layout_w2pdf, null);
            percentText = dialogView.findViewById(R.id.percentText);
            progressBar = dialogView.findViewById(R.id.mProgressBar);
            dialogBuilder.setView(dialogView);
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            isExporting = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        // The task runs on the thread pool executor rather than AsyncTask's default serial
        // executor, so it does not wait behind IntentScanTask.
        exportButton.setText(getString(R.string.collecting_data));
        (new PdfExportTask(getApplicationContext()))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null for a null URI. For a file URI it returns the path's last name. For a content
     * URI it returns the DISPLAY_NAME column of the first row. Any other scheme, an empty cursor
     * or a caught exception leaves an empty string or null. parseTextFile treats both null and
     * empty as "no name".
     */
    public static String getDisplayName(Context context, Uri uri) {
        String result = null;
        try {
            if (uri != null) {
                result = "";
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    result = new File(uri.getPath()).getName();
                } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            result = cursor.getString(index);
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even when reading the
                        // column throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            String exception = e.getMessage();
        }
        return result;
    }

    /**
     * For content URIs the extension comes from the MIME type the resolver reports, so
     * "text/plain" yields "txt" whatever the name looks like. For other URIs it is taken from the
     * path. The result is null when the MIME type has no known extension, and collectSharedFiles
     * then ignores the file.
     */
    public static String getFileExtension(Context context, Uri uri) {
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            return extension;
        }
    }

    /**
     * Parses the chat text line by line into messages, expecting lines shaped like "d/m/y, 9:15 pm
     * - Sender A: hi there". The timestamp is the first three whitespace tokens, "d/m/y, 9:15 pm".
     * The sender is the text between the first "-" and the second ":", here " Sender A", whose
     * leading space is trimmed when the PDF is drawn. The message is everything after that second
     * colon, "hi there". The isMultiFileSelected and name parameters are not read.
     */
    private void parseChatFile(boolean isMultiFileSelected, String name, Uri uri) {
        try {
            messages = new ArrayList<>();
            // The sign of flag carries the sender alternation. It starts at 2 and is negated
            // whenever the sender differs from the previous line's. So the first sender gets -2, a
            // different next sender gets 2, and consecutive lines from one sender keep the same
            // sign. addChatMessages draws negative types on the right and positive types on the
            // left.
            int flag = 2;
            List<String> senderNames = new ArrayList<>();
            BufferedReader reader = null;
            ChatMessage message = new ChatMessage();
            String previousSenderName = "";
            String currentSenderName;
            String timeStamp = "";
            InputStream stream = null;

            try {
                stream = getContentResolver().openInputStream(uri);
                reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    try {
                        // A line that has fewer than three tokens, no second colon, or a dash
                        // after the second colon makes the indexing or substring below throw. That
                        // sends the line to the fallback branch instead.
                        String[] words = line.split("\\s+");
                        try {
                            message = new ChatMessage();
                        } catch (Exception e) {
                        }

                        try {
                            timeStamp = words[0] + " " + words[1] + " " + words[2];
                            message.setTime(timeStamp);

                            // Counts the tokens beyond the timestamp and the "-" token. For
                            // "d/m/y, 9:15 pm - Sender A: hi there" there are 8 tokens, giving 4.
                            // At 0 or below, the line has no text after the sender and gets an
                            // empty message.
                            int messagePrefixLength = words.length - 4;

                            currentSenderName = "";
                            int dashIndex = line.indexOf("-");
                            // The search starts after the first colon, which normally sits inside
                            // the time, so the second colon is the one that ends the sender name.
                            int secondColonIndex = line.indexOf(":", line.indexOf(":") + 1);
                            currentSenderName = line.substring(dashIndex + 1, secondColonIndex);

                            if (!senderNames.contains(currentSenderName)) {
                                senderNames.add(currentSenderName);
                            }

                            if (!currentSenderName.equals(previousSenderName)) {
                                flag = flag * -1;
                                previousSenderName = currentSenderName;
                            }

                            message.setSender(currentSenderName);
                            message.setType(flag);

                            if (messagePrefixLength > 0) {
                                String chatMessage = line.substring(secondColonIndex + 1, line.length()).trim();
                                message.setMessage(chatMessage);
                            } else {
                                message.setMessage("");
                            }
                            // Up to the fourth message, every parsed line is added as its own
                            // message. After that, a line becomes a new message when the previous
                            // timestamp has the same length or lacks a ":" or "," and the sender
                            // is at most 25 characters, or when the previous message is a title
                            // (-999). Otherwise its text is appended to the previous message on a
                            // new line. For example, "d/m/y, 9:15 pm" after "d/m/y, 9:10 pm" has
                            // equal length 14 and is added.
                            if (messages != null && messages.size() > 3) {
                                ChatMessage lastAddedMessage = messages.get(messages.size() - 1);
                                String lastTxt = lastAddedMessage.getTime();
                                if ((lastTxt.length() == timeStamp.length() || !lastTxt.contains(":") || !lastTxt.contains(",")) && message.getSender().length() <= 25 || lastAddedMessage.getType() == -999) {
                                    messages.add(message);
                                } else {
                                    String txtMessage = lastAddedMessage.getMessage() + "\n" + message.getMessage();
                                    lastAddedMessage.setMessage(txtMessage);
                                    messages.set(messages.size() - 1, lastAddedMessage);
                                }
                            } else {
                                messages.add(message);
                            }
                        } catch (Exception e1) {
                            // The line is not a regular "date - sender: text" entry
                            try {
                                // A line over 10 characters with "http" in its first nine is
                                // added to the previous message on a new line.
                                if (line.length() > 10 && line.substring(0, 9).contains("http")) {
                                    ChatMessage lastAddedMessage = messages.get(messages.size() - 1);
                                    String txtMessage = lastAddedMessage.getMessage() + "\n" + line;
                                    lastAddedMessage.setMessage(txtMessage);
                                    messages.set(messages.size() - 1, lastAddedMessage);
                                    continue;
                                }
                                // Sender is blanked for the -999 case. A line with no colon, a
                                // dash not after the first colon, or a single colon is
                                // continuation text and is appended to the last message. When
                                // messages is still empty, get(-1) throws, the inner catch
                                // swallows it and the line is dropped.
                                message.setSender("");
                                int indexColonOne = line.indexOf(":");
                                int indexColonLast = line.lastIndexOf(":");
                                int indexHyphen = line.indexOf("-");
                                // Example of the title case: "d/m/y, 9:15:07 pm - Group created"
                                // throws above because its dash follows the second colon. Here it
                                // passes the test, since the hyphen comes after the first colon
                                // and the last colon is later than the first.
                                if (!line.contains(":") || indexHyphen <= indexColonOne || indexColonLast <= indexColonOne) {
                                    ChatMessage lastAdded = messages.get(messages.size() - 1);
                                    String txtMessage = lastAdded.getMessage() + "\n" + line;
                                    lastAdded.setMessage(txtMessage);
                                } else {
                                    // Takes the text from the first occurrence of the fifth token
                                    // onward, so the example above becomes "Group created". With
                                    // four or fewer tokens the whole line is used.
                                    if (line.length() > 0 && words.length > 4 && line.length() > line.indexOf(words[4])) {
                                        String chatMessage = line.substring(line.indexOf(words[4]), line.length());
                                        message.setMessage(chatMessage);
                                        // Type -999 makes addChatMessages render the line as a
                                        // centred bold title, and it also forces the next parsed
                                        // line to be added rather than merged.
                                        message.setType(-999);
                                    } else {
                                        String chatMessage = line;
                                        message.setMessage(chatMessage);
                                        message.setType(-999);
                                    }
                                    messages.add(message);
                                }
                            } catch (Exception e) {

                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception ex) {
                String exceptionText = ex.getMessage();
                // A chat file that cannot be opened or read is reported, not shown as zero messages.
                showErrorOnUiThread(noMessagesHtml);
            } finally {
                // The stream is closed in finally whether reading finished or failed. The
                // BufferedReader wraps the same stream.
                try {
                    if (stream != null) stream.close();
                } catch (Exception ex) {
                }
            }

        } catch (Exception ex) {
            String exceptionText = ex.getMessage();
        }
    }

    /**
     * parseChatFile, collectSharedFiles and PdfExportTask all run off the main thread, so their
     * errors reach the dialog by posting to the UI thread.
     */
    private void showErrorOnUiThread(final String message) {
        runOnUiThread(() -> showErrorDialog(message));
    }

    /**
     * False when preferences is not yet loaded or when no true value is stored under the app's
     * package name as key.
     */
    private boolean hasPurchased() {
        return null != preferences && preferences.getBoolean(getApplicationInfo().packageName, false);
    }

    /**
     * Static so that it can serve as a method-reference click listener for the dialog's negative
     * button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Closes the error dialog and opens the step-by-step guide. The guide is started with
     * CLEAR_TOP, CLEAR_TASK and NO_HISTORY flags.
     */
    private void openStepByStepGuide(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(W2PDF_Activity.this, AppStepByStepGuide.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Any running scan is cancelled and the loading dialog dismissed before the message appears,
     * so they cannot update the screen behind it. The dialog cannot be dismissed by tapping
     * outside. OK just closes it, and the second button opens the guide.
     */
    private void showErrorDialog(String errorMessage) {
        try {
            if (intentScanTask != null && !intentScanTask.isCancelled()) {
                intentScanTask.cancel(true);
                intentScanTask = null;
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyleBlue);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.dearUser));
            builder.setIcon(R.drawable.ic_info);
            Spanned errorMessageSpan = null;
            // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                errorMessageSpan = Html.fromHtml(errorMessage, Html.FROM_HTML_MODE_LEGACY);
            } else {
                errorMessageSpan = Html.fromHtml(errorMessage);
            }
            builder.setMessage(errorMessageSpan);
            builder.setNegativeButton(getResources().getString(R.string.ok), W2PDF_Activity::dismissDialog);
            builder.setPositiveButton(getResources().getString(R.string.showSteps), this::openStepByStepGuide);

            builder.show();

        } catch (Exception e) {
            String errorString = e.getMessage();
            Log.e("error message", errorString);
        }
    }

    /**
     * The ad loader calls this when an ad arrives. If the activity is already destroyed, finishing
     * or being recreated, the new ad is destroyed at once instead of being attached to a dead
     * window. isDestroyed needs API 17, hence the version check.
     */
    private void showNativeAd(NativeAd ad) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) || isFinishing() || isChangingConfigurations()) {
            ad.destroy();
            return;
        }

        // Only one ad is held at a time. The previous one is destroyed before the reference is
        // replaced, and onDestroy releases the last one.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
        populateAdView(ad, adView);
        frameLayout.removeAllViews();
        frameLayout.setVisibility(View.VISIBLE);
        // The placeholder image is hidden once a real ad is shown. IntentScanTask also hides it
        // after a fixed delay when no ad arrives.
        findViewById(R.id.loadingNativeAdImageView).setVisibility(View.INVISIBLE);
        frameLayout.addView(adView);
    }

    /**
     * Checking the box without a saved signature unchecks it again and opens the signature screen.
     * The user must come back and check it once a signature exists, because buildPdf reads only
     * the box's state.
     */
    private void onESignatureToggled(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !SignatureHelper.hasSignature(getApplicationContext())) {
            eSignatureCheckBox.setChecked(false);
            startActivity(new Intent(getApplicationContext(), Silky_signature_Activity.class));
        }
    }

    /**
     * Opens the signature screen regardless of the checkbox, so an existing signature can be
     * changed.
     */
    private void openSignatureManager(View view) {
        startActivity(new Intent(getApplicationContext(), Silky_signature_Activity.class));
    }

    /**
     * Checking the box opens the front-page configuration. onActivityResult sets it checked again,
     * and CompoundButton fires no listener when the state does not change, so this does not loop.
     */
    private void onIncludeFrontPageToggled(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            openFrontPageConfiguration();
        }
    }

    /**
     * The ad unit id comes from a string resource and the result goes to showNativeAd. Video ads
     * start muted. On a load failure nothing is shown, and the placeholder stays until
     * hideAdLoadingIndicator runs.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.app_native_w2pdf_ad));
        builder.forNativeAd(this::showNativeAd);
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setMediaAspectRatio(1).setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String error =
                        String.format(
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
     * info null and sends the user to the package's store listing page instead. Any failure to
     * start either intent is swallowed.
     */
    private void openApp(String appPackage) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(appPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (info == null) { // not found app
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
            } else {
                startActivity(pm.getLaunchIntentForPackage(appPackage));
            }

        } catch (Exception e) {

        }
    }

    /**
     * Each child view is registered with the NativeAdView first, then filled in. Optional assets
     * that the ad lacks are hidden: INVISIBLE keeps their layout space, while the icon uses GONE
     * and frees it.
     */
    private void populateAdView(NativeAd ad, NativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        adView.getMediaView().setMediaContent(ad.getMediaContent());

        if (ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }

        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }

        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(

                    ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }

        if (ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.getStore());
        }

        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // setNativeAd comes after all assets are set, as the ads library expects, so that it binds
        // the populated view to the ad.
        adView.setNativeAd(ad);
        VideoController vc = ad.getMediaContent().getVideoController();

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
     * Performs the export on a pool thread. Progress goes to onProgressUpdate on the UI thread,
     * and onPostExecute resets the UI whether or not the export succeeded.
     */
    private class PdfExportTask extends AsyncTask<Void, Integer, Void> {

        public PdfExportTask(Context applicationContext) {

        }

        /**
         * Any exception from buildPdf is shown in the error dialog and clears both flags. Its
         * message is saved in errorMessage so that onExportFinished shows it in the toast.
         */
        @Override
        protected Void doInBackground(Void... params) {
            processedCount = 0;
            try {
                buildPdf();
            } catch (Exception e) {
                showErrorOnUiThread(e.getMessage());
                exportSucceeded = false;
                isExporting = false;
                errorMessage = e.getMessage();
            }

            return null;
        }

        /**
         * The order matters: the document is opened before content is added and closed before the
         * viewer reads the file. Sections go front page, header, messages, signature, then footer.
         * The file name is the cleaned name followed by the current millisecond count and ".pdf",
         * so repeated exports with the same name produce separate files in the cache directory.
         */
        private void buildPdf() throws FileNotFoundException {
            Document document = new Document();

            File outputFile = new File(getApplicationContext()
                    .getCacheDir(),
                    fileName
                            .trim() + String.valueOf(System.currentTimeMillis())
                            + ".pdf");
            PdfWriter writer = PdfWriter.getInstance(
                    document, new FileOutputStream(outputFile));
            document.open();
            setDocumentMetadata(document);
            document.add(Chunk.NEWLINE);
            // Fonts are rebuilt here, before the first section that draws with them.
            initFonts();
            if (includeFrontPageCheckBox.isChecked() && selectedFrontPage != null) {
                SignatureHelper.addFrontPage(document, selectedFrontPage, getApplicationContext(), chatTitleFont);
            }
            addHeader(document);
            addChatMessages(document);
            if (eSignatureCheckBox.isChecked()) {
                SignatureHelper.addSignature(getApplicationContext(), eSignatureCheckBox.isChecked(), document);
            }
            addFooter(document);
            document.close();
            // The viewer receives only the absolute path string, under the "filePath" extra.
            Intent intent = new Intent(getApplicationContext(), PDFViewer.class);
            intent.putExtra("filePath", outputFile.toString());
            startActivity(intent);
        }

        /**
         * Each blank line is a nested Paragraph holding a single space, adding one line of height.
         */
        private void addBlankLines(Paragraph paragraph, int number) {
            for (int i = 0; i < number; i++)
                paragraph.add(new Paragraph(" "));
        }

        /**
         * Title, subject and keywords come from string resources. Author and creator are fixed
         * strings.
         */
        private void setDocumentMetadata(Document document) {
            document.addTitle(getString(R.string.app_name));
            document.addSubject(getString(R.string.report_title));
            document.addKeywords(getString(R.string.app_name));
            document.addAuthor("ExampleStudioPack - Developer");
            document.addCreator("ExampleStudioPack - Developer");
        }

        /**
         * Non-premium users get the logo, report title and disclaimer. Everyone gets the current
         * date line followed by one blank line.
         */
        private void addHeader(Document document) {
            float columnDefinitionSize[] = {3f};
            PdfPTable contentTable = new PdfPTable(columnDefinitionSize);

            Image logo = null;

            if (!PremiumChecker.isPremium(getApplicationContext())) {
                try {
                    // The drawable is re-encoded as PNG bytes because the PDF Image is built from
                    // a byte array. If the drawable is not a BitmapDrawable, the cast throws, the
                    // exception is caught and the logo is skipped.
                    Drawable watermark_image = ContextCompat.getDrawable(W2PDF_Activity.this, R.drawable.contact_pdf1);
                    Bitmap image = ((BitmapDrawable) watermark_image).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    logo = Image.getInstance(stream.toByteArray());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (logo != null) {
                    // The logo is drawn at a fixed size of 65 by 75 points, whatever the bitmap's
                    // own size.
                    logo.scaleAbsolute(65f, 75f);
                    logo.setAlignment(Image.MIDDLE);
                    document.add(logo);
                }

                contentTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                contentTable.setWidthPercentage(100);
                PdfPCell infoCell = new PdfPCell(new Paragraph(getString(R.string.report_title), titleFont));
                infoCell.setBorder(0);
                infoCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                contentTable.addCell(infoCell);

                infoCell = new PdfPCell(new Paragraph(getString(R.string.disclaimer), smallFont));
                infoCell.setBorder(0);
                infoCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                contentTable.addCell(infoCell);

                document.add(contentTable);
            }
            Paragraph p1 = new Paragraph();
            // Date.toString gives the export time in the device's default time zone.
            p1.add(new Paragraph("" + new java.util.Date(), dateFont));
            addBlankLines(p1, 1);
            document.add(p1);
        }

        private void addFooter(Document document) {
            document.add(Chunk.NEWLINE);
            document.add(new Paragraph("* Error and omission expected", smallFont));
            document.add(new Paragraph("** ExampleStudio is not responsible for any kind of data loss", smallFont));
            document.add(new Paragraph("** User is full and only owner of his data", smallFont));
        }

        /**
         * First writes a centred heading made from chatName with ".txt" removed. Message rows then
         * accumulate in receivedTable, one column at 90% width. The table is written to the
         * document when a -999 title arrives and once more at the end, so rows keep their order
         * around title rows.
         */
        private void addChatMessages(Document document) {
            Font senderTextFont;
            PdfPCell sendInfo = null;
            PdfPCell sent = null;
            float columnDefinitionSize[] = {3f};
            PdfPTable sentTable = new PdfPTable(columnDefinitionSize);
            sentTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            sentTable.setWidthPercentage(100);
            String sentTitle = chatName;
            sentTitle = sentTitle.replace(".txt", "");
            PdfPCell sentInfo = new PdfPCell(new Paragraph(new Chunk(sentTitle, headerFont)));
            sentInfo.setBorder(0);
            sentInfo.setHorizontalAlignment(Element.ALIGN_CENTER);
            sentTable.addCell(sentInfo);
            document.add(sentTable);

            PdfPTable receivedTable = new PdfPTable(1);
            receivedTable.setWidthPercentage(90);

            dateCounts = new HashMap<String, Integer>();
            Set imgList = imageUris.keySet();
            Set vidList = videoUris.keySet();
            Set audioList = audioUris.keySet();
            // Progress is published once per message before the message is drawn. processedCount
            // therefore reaches messages.size() on the last message, and onProgressUpdate then
            // switches to "Almost done".
            for (final ChatMessage message : messages) {
                processedCount++;
                publishProgress(processedCount);
                try {
                    // A body equal, ignoring case, to the missed voice or video call string is
                    // treated as a call notice. It skips the sender row and attachment lookup and
                    // is drawn centred in the caption font.
                    boolean isMediaMessage = message.getMessage().equalsIgnoreCase(getString(R.string.missedVoiceCall)) || message.getMessage().equalsIgnoreCase(getString(R.string.missedVideoCall));

                    // Flushes the rows so far, writes the title as its own full-width table, then
                    // starts a new 90% table for the rows that follow.
                    if (message.getType() == -999) { // title
                        document.add(receivedTable);

                        receivedTable = new PdfPTable(new float[]{3f});
                        receivedTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                        receivedTable.setWidthPercentage(100);
                        PdfPCell receivedInfo = new PdfPCell(new Paragraph(new Chunk(message.getMessage().trim(), callTitleFont)));
                        receivedInfo.setPadding(0);
                        receivedInfo.setPaddingTop(4);
                        receivedInfo.setHorizontalAlignment(Element.ALIGN_CENTER);
                        receivedInfo.setBorder(0);
                        // A right padding of 200 points narrows the centred title cell, which
                        // shifts the text to the left of the page centre.
                        receivedInfo.setPaddingRight(200);

                        receivedTable.addCell(receivedInfo);
                        document.add(receivedTable);

                        receivedTable = new PdfPTable(1);
                        receivedTable.setWidthPercentage(90);
                    } else if (message.getType() > 0) {

                        if (!isMediaMessage) {
                            sent = new PdfPCell(new Paragraph(new Chunk(message.getSender().trim(), sentTextFont)));
                            sent.setPadding(0);
                            sent.setHorizontalAlignment(Element.ALIGN_LEFT);
                            sent.setBorder(0);
                            sent.setPaddingTop(6);
                            receivedTable.addCell(sent);
                        }
                        Image img = null;
                        String messageBody = message.getMessage();
                        if (!isMediaMessage) {
                            // The first image name found inside the body, in the HashMap's
                            // iteration order, wins. Its file is loaded as the body image instead
                            // of text. If a body contains two attachment names, which one is used
                            // is not fixed.
                            for (Object imgString : imgList) {
                                if (messageBody.contains((String) imgString)) {
                                    Uri uri = imageUris.get(imgString);
                                    img = UriImageLoader.loadLocalImage(W2PDF_Activity.this, uri);
                                    break;
                                }
                            }
                        }
                        // With no image match, a contained video name loads a preview through
                        // loadRemoteImage. When that succeeds, an icon row is added before the
                        // preview cell.
                        if (!isMediaMessage && img == null) {
                            for (Object videoString : vidList) {
                                if (messageBody.contains((String) videoString)) {
                                    Uri uri = videoUris.get(videoString);
                                    img = UriImageLoader.loadRemoteImage(W2PDF_Activity.this, uri);
                                    if (img != null) {
                                        if (videoIcon != null) {
                                            sent = new PdfPCell(videoIcon, true);
                                        }
                                        sent.setPaddingTop(8);
                                        sent.setPaddingBottom(5);
                                        sent.setPaddingRight(450);
                                        sent.setHorizontalAlignment(Element.ALIGN_TOP);
                                        sent.setBorder(0);
                                        receivedTable.addCell(sent);
                                    }
                                    break;
                                }
                            }
                        }
                        // With neither an image nor a video match, a contained audio name adds the
                        // audio icon row, and img stays null so the body text is still drawn below
                        // it.
                        if (!isMediaMessage && img == null) {
                            for (Object audioString : audioList) {
                                if (messageBody.contains((String) audioString)) {
                                    if (audioIcon != null) {
                                        sent = new PdfPCell(audioIcon, true);
                                        sent.setPaddingTop(8);
                                        sent.setPaddingBottom(5);
                                        sent.setPaddingRight(450);
                                        sent.setHorizontalAlignment(Element.ALIGN_TOP);
                                        sent.setBorder(0);
                                        receivedTable.addCell(sent);
                                        img = null;
                                    }
                                    break;
                                }
                            }
                        }
                        // PdfPCell with fit set to true scales the image to the cell's width.
                        if (img != null) {
                            sendInfo = new PdfPCell(img, true);
                            sendInfo.setPaddingTop(10);
                        } else {
                            if (!isMediaMessage) {
                                senderTextFont = sentMessageFont;
                                sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getMessage(), senderTextFont)));
                            } else {
                                senderTextFont = mediaCaptionFont;
                                sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getMessage(), senderTextFont)));
                            }

                            String messageText = message.getMessage().trim();
                            // Only a single-token body that starts with "http:" or "https:"
                            // switches to the underlined urlFont. A link followed by other words
                            // keeps the body font.
                            if ((messageText.startsWith("https:") || messageText.startsWith("http:")) && !messageText.contains(" ")) {
                                sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getMessage(), urlFont)));
                            }
                        }
                        if (isMediaMessage) {
                            sendInfo.setHorizontalAlignment(Element.ALIGN_CENTER);
                        } else {
                            sendInfo.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
                            sendInfo.setPaddingRight(200);
                        }
                        sendInfo.setPaddingTop(4);
                        sendInfo.setBorder(0);
                        receivedTable.addCell(sendInfo);

                        Font dateFont = sentDateFont;
                        sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getTime(), dateFont)));
                        sendInfo.setPadding(0);
                        if (isMediaMessage) {
                            sendInfo.setPaddingTop(2);
                            sendInfo.setHorizontalAlignment(Element.ALIGN_CENTER);
                        } else {
                            sendInfo.setPaddingTop(4);
                            sendInfo.setHorizontalAlignment(Element.ALIGN_LEFT);
                        }
                        sendInfo.setBorder(0);
                        receivedTable.addCell(sendInfo);
                    } else if (message.getType() < 0) {
                        if (!isMediaMessage) {
                            sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getSender().trim(), senderFont)));
                            sendInfo.setPadding(0);
                            sendInfo.setPaddingTop(6);
                            sendInfo.setHorizontalAlignment(Element.ALIGN_RIGHT);
                            sendInfo.setBorder(0);
                            receivedTable.addCell(sendInfo);
                        }
                        Image img = null;
                        String messageBody = message.getMessage();

                        if (!isMediaMessage) {
                            for (Object imgString : imgList) {

                                if (messageBody.contains((String) imgString)) {
                                    Uri uri = imageUris.get(imgString);
                                    img = UriImageLoader.loadLocalImage(W2PDF_Activity.this, uri);
                                    break;
                                }
                            }
                        }
                        if (!isMediaMessage && img == null) {
                            for (Object videoString : vidList) {
                                if (messageBody.contains((String) videoString)) {
                                    Uri uri = videoUris.get(videoString);
                                    img = UriImageLoader.loadRemoteImage(W2PDF_Activity.this, uri);
                                    if (img != null) {
                                        // The video and audio icons here use a left padding of 450
                                        // points, which pushes them to the right side like the
                                        // rest of this sender's rows.
                                        if (videoIcon != null) {
                                            sent = new PdfPCell(videoIcon, true);
                                            sent.setPaddingTop(8);
                                            sent.setPaddingBottom(5);
                                            sent.setPaddingLeft(450);
                                            sent.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);
                                            sent.setBorder(0);
                                            receivedTable.addCell(sent);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        if (!isMediaMessage && img == null) {
                            for (Object audioString : audioList) {

                                if (messageBody.contains((String) audioString)) {
                                    if (audioIcon != null) {
                                        sent = new PdfPCell(audioIcon, true);
                                        sent.setPaddingTop(8);
                                        sent.setPaddingBottom(5);
                                        sent.setPaddingLeft(450);
                                        sent.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);
                                        sent.setBorder(0);
                                        receivedTable.addCell(sent);
                                        img = null;
                                    }
                                    break;
                                }
                            }
                        }
                        if (img != null) {
                            sendInfo = new PdfPCell(img, true);
                            sendInfo.setPaddingTop(10);
                        } else {
                            if (!isMediaMessage) {
                                senderTextFont = senderNameFont;
                                sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getMessage(), senderTextFont)));
                                String messageText = message.getMessage().trim();
                                if ((messageText.startsWith("https:") || messageText.startsWith("http:")) && !messageText.contains(" ")) {
                                    sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getMessage(), urlFont)));
                                }
                            } else {
                                senderTextFont = mediaCaptionFont;
                                sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getMessage(), senderTextFont)));
                            }
                        }
                        if (isMediaMessage) {
                            sendInfo.setHorizontalAlignment(Element.ALIGN_CENTER);
                        } else {
                            sendInfo.setHorizontalAlignment(Element.ALIGN_RIGHT);
                            sendInfo.setPaddingLeft(200);
                        }
                        sendInfo.setBorder(0);

                        receivedTable.addCell(sendInfo);
                        Font dateFont = receivedDateFont;
                        sendInfo = new PdfPCell(new Paragraph(new Chunk(message.getTime(), dateFont)));
                        sendInfo.setPadding(0);
                        if (isMediaMessage) {
                            sendInfo.setPaddingTop(2);
                            sendInfo.setHorizontalAlignment(Element.ALIGN_CENTER);
                        } else {
                            sendInfo.setPaddingTop(4);
                            sendInfo.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        }
                        sendInfo.setBorder(0);
                        receivedTable.addCell(sendInfo);

                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("exception occured", e.getMessage());
                    }
                }
            }
            // Writes the rows collected since the last title, or all rows when there were no
            // titles.
            document.add(receivedTable);
        }

        /**
         * Runs on the UI thread after every export, successful or not. It restores the button,
         * clears isExporting, shows the success text or errorMessage, and dismisses the progress
         * dialog unless the activity is finishing.
         */
        private void onExportFinished() {
            exportButton.setBackgroundResource(R.drawable.button_default_theme);
            exportButton.setText(R.string.exportTOPDF);
            exportButton.setClickable(true);
            isExporting = false;
            showToast(exportSucceeded ? getString(R.string.created_success) : errorMessage, false);
            if (!W2PDF_Activity.this.isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The fraction drives the bar. For example, 30 of 120 messages gives 0.25 and a bar
            // value of 25. On the last message the bar keeps its previous value and the text
            // changes to "Almost done".
            double pro = progress[0] / (double) messages.size();
            int percent = progress[0] / messages.size();
            percentText.setText("Processing " + progress[0] + " /" + String.valueOf(messages.size()));
            if (progress[0] == messages.size()) {
                percentText.setText("Almost done");
            } else {
                progressBar.setProgress((int) (pro * 100));
            }
        }

        /**
         * onPostExecute already runs on the main thread, so the posted call runs right away.
         */
        @Override
        protected void onPostExecute(Void v) {
            W2PDF_Activity.this.runOnUiThread(() -> onExportFinished());
        }
    }

    /**
     * Shows a long or short toast depending on isLongToast, always on the application context.
     */
    private void showToast(String message, boolean isLongToast) {
        Toast.makeText(getApplicationContext(), message, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the instance fonts, all Times Roman, with colours parsed from hex strings. Sizes are
     * 15 for sender names, 11 for bodies, 7 for dates and 10 for call captions.
     */
    private void initFonts() {
        headerFont = new Font(Font.TIMES_ROMAN, 17, Font.ITALIC, java.awt.Color.decode("#006D8E"));
        chatTitleFont = new Font(Font.TIMES_ROMAN, 20, Font.NORMAL, java.awt.Color.decode("#0A6D8E"));
        senderFont = new Font(Font.TIMES_ROMAN, 15, Font.ITALIC, java.awt.Color.decode("#006D8E"));
        senderNameFont = new Font(Font.TIMES_ROMAN, 11, Font.ITALIC, java.awt.Color.decode("#006D8E"));
        receivedDateFont = new Font(Font.TIMES_ROMAN, 7, Font.NORMAL, java.awt.Color.decode("#006D8E"));
        sentTextFont = new Font(Font.TIMES_ROMAN, 15, Font.ITALIC, java.awt.Color.decode("#000000"));
        sentMessageFont = new Font(Font.TIMES_ROMAN, 11, Font.ITALIC, java.awt.Color.decode("#000000"));
        callTitleFont = new Font(Font.TIMES_ROMAN, 11, Font.BOLD, java.awt.Color.decode("#000000"));
        sentDateFont = new Font(Font.TIMES_ROMAN, 7, Font.NORMAL, java.awt.Color.decode("#000000"));
        mediaCaptionFont = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL, java.awt.Color.decode("#902008"));
    }

    /**
     * Reads the shared files in the background, then updates the screen in onPostExecute. onCreate
     * starts it as its last step, after every view it touches has been found.
     */
    public class IntentScanTask extends AsyncTask<Void, Void, Void> {
        public IntentScanTask(Context applicationContext) {

        }

        /**
         * Dismisses and forgets the loading dialog, but only if one exists and the activity is not
         * finishing.
         */
        private void dismissLoadingDialog() {
            if (!W2PDF_Activity.this.isFinishing() && loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        /**
         * Static so that the delayed lambda can call loadNativeAd on an explicitly passed
         * activity.
         */
        private static void requestNativeAd(W2PDF_Activity activity) {
            activity.loadNativeAd();
        }

        private void hideAdLoadingIndicator() {
            findViewById(R.id.loadingNativeAdImageView).setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            collectSharedFiles();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * updateSummaryViews may itself raise the no-messages dialog. Shared audio or video opens
         * the not-supported screen and turns the export button into a red, non-clickable "Unable
         * to Process". Otherwise non-premium users get an ad request after 1 second and the
         * placeholder image hidden after 11 seconds.
         */
        @Override
        protected void onPostExecute(Void v) {
            W2PDF_Activity.this.runOnUiThread(() -> dismissLoadingDialog());
            updateSummaryViews();

            if (audioUris.size() > 0 || videoUris.size() > 0) {
                Intent intent = new Intent(W2PDF_Activity.this, W2PDF_Media_NotSupported.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);

                mediaIncludedView.setVisibility(View.VISIBLE);
                exportButton.setClickable(false);
                exportButton.setBackgroundResource(R.drawable.round_shapes_red_selected);
                exportButton.setText("Unable to Process");
            } else {
                try {
                    if (!(PremiumChecker.isPremium(getApplicationContext()))) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> requestNativeAd(W2PDF_Activity.this), 1000);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> hideAdLoadingIndicator(), 11000);
                    }
                } catch (Exception e) {

                }
            }

        }

    }

    /**
     * Takes the EXTRA_STREAM list of the launching intent. A missing or empty list returns with
     * nothing collected. A URI without the chat app's package prefix in its string aborts the scan
     * with an error, keeping whatever earlier URIs already added.
     */
    private void collectSharedFiles() {
        ArrayList<Uri> intentUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (intentUris == null || intentUris.size() < 1) {
            return;
        }
        String extension;
        for (Uri singleUri : intentUris) {
            if (!singleUri.toString().contains("com.whatsapp.")) {
                showErrorOnUiThread(getString(R.string.noTxtFileInput));
                return;
            }
            extension = getFileExtension(getApplicationContext(), singleUri);
            // Only jpg, jpeg, png, txt, mp4, MOV and oga are collected, with the last two compared
            // ignoring case. Every other extension, including an unknown one, is skipped without
            // notice.
            if (extension != null && (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") ||
                    extension.equals("txt") || extension.equals("mp4") || extension.equalsIgnoreCase("MOV")
                    || extension.equalsIgnoreCase("oga"))) {

                String fileName = getFileNameFromUri(singleUri);
                if (extension.equals("txt")) {
                    // Only the first chat text file is parsed
                    if (txtFileCount > 0) {
                        continue;
                    }
                    txtFileCount++;
                    parseTextFile(singleUri);
                } else {
                    // A repeated image name keeps its first URI. A repeated video or audio name is
                    // overwritten by the later URI.
                    HashMap<String, Uri> collectionRef = null;
                    if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
                        collectionRef = imageUris;
                        if (collectionRef.containsKey(fileName)) {
                            continue;
                        }
                    } else if (extension.equals("mp4") || extension.equalsIgnoreCase("MOV")) {
                        collectionRef = videoUris;
                    } else if (extension.equalsIgnoreCase("oga")) {
                        collectionRef = audioUris;
                    }    else {
                        continue;
                    }
                    collectionRef.put(fileName, singleUri);
                }
            }
        }
        // Raised when the list held no text file, including a list of only attachments.
        if (txtFileCount == 0) {
            showErrorOnUiThread(getString(R.string.noTxtFileInput));
        }
    }

    /**
     * Sets chatName from the file's display name, or back to a placeholder when the name is null
     * or empty, then parses the file.
     */
    private void parseTextFile(Uri textUri) {
        if (textUri == null) {
            Toast.makeText(getApplicationContext(), "Data " + " not found",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String fileName;
        fileName = getDisplayName(getApplicationContext(), textUri);
            if(fileName!=null && !fileName.equals("")){ chatName = fileName;}else{ chatName = "**********"; }

        parseChatFile(true, fileName, textUri);
    }

    /**
     * Passes the current model so that the configuration screen opens with the existing choice.
     * Request code 2 is the one onActivityResult checks for.
     */
    private void openFrontPageConfiguration() {
        Intent intent = new Intent
                (W2PDF_Activity.this, FrontPageConfigurationActivity.class);

        try {
            if (W2PDF_Activity.selectedFrontPage != null) {
                intent.putExtra("userSelectedModel", W2PDF_Activity.selectedFrontPage);
            }
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The pattern in replaceAll is a regular expression, so its dot matches any character:
     * "chat.txt" becomes "chat", and so does "chat_txt". The finally block shows the no-messages
     * dialog only when the intent carried no stream list at all and nothing was parsed or
     * collected.
     */
    private void updateSummaryViews() {
        try {
            messageCountView.setText(String.valueOf(messages.size()));
            fileNameView.setText(chatName.replaceAll(".txt", ""));
        } catch (Exception e) {
        } finally {
            if (getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) == null && messages.size() == 0 && audioUris.size() == 0 && videoUris.size() == 0) {
                showErrorOnUiThread(noMessagesHtml);
            }
        }
    }

    /**
     * Prefers the resolver's DISPLAY_NAME for content URIs. Otherwise, or when the query fails or
     * returns nothing, it uses the path after its last "/", so "/media/chat/IMG-1.jpg" gives
     * "IMG-1.jpg". These names are the map keys that message text must contain for an attachment
     * to be matched.
     */
    public String getFileNameFromUri(Uri uri) {
        String fileName = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null,
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor
                            .getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    fileName = cursor.getString(index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (fileName == null) {
            fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1) {
                fileName = fileName.substring(cut + 1);
            }
        }
        return fileName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 2 replaces the chosen front page. A cancelled
        // configuration leaves the previous choice and the box state unchanged.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            W2PDF_Activity.selectedFrontPage = (ThemeModel) data.getSerializableExtra("userSelectedModel");
            includeFrontPageCheckBox.setChecked(true);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * While an export is running, a second press shows the wait toast instead of starting another
     * export.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.openWhatsApp) {
            openApp("com.whatsapp");
        } else if (view.getId() == R.id.generatePDF) {
            if (isExporting) {
                showToast(getString(R.string.wait), true);
                return;
            } else {
                validateAndStartExport();
            }
        }
    }

    /**
     * Binds the views, loads preferences, refreshes the daily-limit text for non-purchased users,
     * wires the listeners, and starts IntentScanTask last so that its results find every view in
     * place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w2pdf_converter_screen);

        dailyLimitView = findViewById(R.id.dailyConversationLimit);
        mediaIncludedView = findViewById(R.id.w2pdf_convertor_screen_mediaIncluded);
        includeFrontPageCheckBox = findViewById(R.id.premium_includeFrontPageCheckBox);
        Toolbar toolbar = findViewById(R.id.toolBar);

        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar).setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }

        preferences = getApplicationContext().getSharedPreferences("e2pdf_w2pdf", MODE_PRIVATE);

        if (!hasPurchased()) {
            try {
                Date cal = Calendar.getInstance().getTime();
                // Today's date is formatted as "dd-MMM-yyyy" in the default locale and stored in
                // currentDate. ConversionRecord rows carrying that date are deleted before the
                // remaining rows are read.
                String dateTxt = currentDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(cal);
                SugarRecord.deleteAll(ConversionRecord.class, "date = ?", dateTxt);
                List<ConversionRecord> storedInfo = SugarRecord.listAll(ConversionRecord.class);
                int index = 0;
                Set uniqueIds = new HashSet();
                if (storedInfo != null && storedInfo.size() > 0) {
                    // Collects the conversion ids of the stored records until three distinct ones
                    // are found or the list ends.
                    while (index < storedInfo.size() && uniqueIds.size() < 3) {
                        ConversionRecord info = storedInfo.get(index);
                        uniqueIds.add(info.getConversionId());
                        index++;
                    }
                }
                consumedCount = 0;
            } catch (Exception e) {

            }
            updateDailyLimitText(showDailyLimit);
        }
        eSignatureCheckBox = findViewById(R.id.premium_screen_eSignature);
        eSignatureCheckBox.setOnCheckedChangeListener(this::onESignatureToggled);
        findViewById(R.id.premium_screen_manageESignature).setOnClickListener(this::openSignatureManager);
        includeFrontPageCheckBox.setOnCheckedChangeListener(this::onIncludeFrontPageToggled);
        // Recolours the shared static urlFont from red, green and blue values on every creation.
        urlFont.setColor(178, 45, 17);
        fileNameInput = findViewById(R.id.input_fileName);
        fileNameView = findViewById(R.id.whatsAppFileName);
        messageCountView = findViewById(R.id.whatsAppMessageCount);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
        TextView messageTextView = findViewById(R.id.onlyTextMessageTV);
        exportButton = findViewById(R.id.generatePDF);
        openWhatsAppButton = findViewById(R.id.openWhatsApp);
        openWhatsAppButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        // Runs on the thread pool so that it does not queue behind other AsyncTasks on the default
        // serial executor.
        intentScanTask = new IntentScanTask(getApplicationContext());
        intentScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true without inflating any items, so the options menu shows nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Destroys the currently held native ad before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow finishes the activity. The method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
