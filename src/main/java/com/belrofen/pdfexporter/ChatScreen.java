/*
 * Shows one SMS conversation as a chat list and exports it to a PDF with the OpenPDF (com.lowagie)
 * API. onCreate reads the contact's name and number from the intent, then LoadSmsTask queries the
 * SMS provider for the requested thread, fills the messages and records lists and builds the
 * adapter that is set on the list once the task finishes. The generate button goes through onClick
 * and validateAndExport, which cleans the file name, then startExport runs ExportPdfTask. That
 * task calls exportPdf on a pool thread to write a header, the message table, an optional
 * signature and a footer into a cache file, optionally share it by email, and open PDFViewer. The
 * busy flag, signatureImagePath (set by onActivityResult) and the "includeSignature" preference
 * counter are shared between the click handlers and the export thread.
 */
package com.belrofen.pdfexporter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.snackbar.Snackbar;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import h8.DialogHelper;
import helpers.AppPreferenceHelper;
import model.ChatMessage;
import model.MessageRecord;
import premium.PremiumChecker;
import ui.adapters.ChatMessageAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatScreen extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate before LoadSmsTask starts, filled on that task's worker thread, then
     * shown by the adapter and read again by addMessageTable during export.
     */
    private List<ChatMessage> messages;
    /**
     * Set true when an export starts and false when exportPdf or its task catches an exception.
     */
    private Boolean exportFlag = false;
    /**
     * True from startExport until ExportPdfTask.onPostExecute; while it is set, onClick refuses a
     * second Generate and shows the wait message.
     */
    private Boolean busy = false;
    /**
     * Static fonts shared by every export, all Times Roman with sizes in points; the me* fonts use
     * #006D8E and the other* fonts #000000, with matching sizes of 13 for the name, 12 for the
     * body and 7 for the date.
     */
    private static Font dateFont = new Font(Font.TIMES_ROMAN, 9f, Font.ITALIC);
    private static Font footerFont = new Font(Font.TIMES_ROMAN, 7f, Font.ITALIC);
    private static Font meNameFont = new Font(Font.TIMES_ROMAN, 13f, Font.BOLDITALIC, java.awt.Color.decode("#006D8E"));
    private static Font meMessageFont = new Font(Font.TIMES_ROMAN, 12f, Font.ITALIC, java.awt.Color.decode("#006D8E"));
    private static Font meDateFont = new Font(Font.TIMES_ROMAN, 7f, Font.ITALIC, java.awt.Color.decode("#006D8E"));
    private static Font otherNameFont = new Font(Font.TIMES_ROMAN, 13f, Font.BOLDITALIC, java.awt.Color.decode("#000000"));
    private static Font otherMessageFont = new Font(Font.TIMES_ROMAN, 12f, Font.ITALIC, java.awt.Color.decode("#000000"));
    private static Font otherDateFont = new Font(Font.TIMES_ROMAN, 7f, Font.ITALIC, java.awt.Color.decode("#000000"));
    private static Font headingFont = new Font(Font.TIMES_ROMAN, 18f, Font.BOLD);
    private static Font headerFont = new Font(Font.TIMES_ROMAN, 13f, Font.BOLDITALIC, java.awt.Color.decode("#006D8E"));
    /**
     * Reset to "" on each validation and then holds the last non-empty cleaned file name.
     */
    private String pendingInput = "";
    /**
     * Cleaned base name of the cached PDF; exportPdf appends a millisecond timestamp and ".pdf".
     */
    private String fileName = "";
    private String senderName;
    /**
     * Stays empty until CreateDigitalSignature returns an image path through onActivityResult;
     * both the checkbox click and exportPdf test that this file exists.
     */
    private String signatureImagePath = "";
    /**
     * Raw list that receives one MessageRecord per accepted SMS row, in parallel with messages.
     */
    private List records;
    TextView signatureLink;
    TextView helpLink;
    private EditText nameInput;
    private ListView listView;
    private ChatMessageAdapter adapter;
    private AlertDialog progressDialog;
    private AppCompatButton actionButton;
    private AppCompatCheckBox includeSignatureCheckbox, sendEmailCheckbox;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Chooses Toast over Snackbar in showMessage; set from shouldUseToast in onCreate.
     */
    private boolean useToast = false;
    /**
     * contactName and number come from the "name" and "number" intent extras and appear in the PDF
     * heading; they stay null if the toolbar setup throws first.
     */
    String contactName;
    String number;
    SimpleDateFormat dateFormat;

    private NativeAd nativeAd;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Static, so it is shared by every instance of this screen; exportPdf sets it false just
     * before opening PDFViewer.
     */
    static boolean canExport = true;

    /**
     * Appends count paragraphs that each hold a single space, which renders as blank lines; a
     * count of 0 or less adds nothing, and a count of 1 adds one line.
     */
    private static void addSpacing(Paragraph paragraph, int count) {
        int added = 0;
        while (added < count) {
            paragraph.add(new Paragraph(" "));
            added++;
        }
    }

    /**
     * Fills the PDF info fields: title and keywords are both the app name, subject is the report
     * title, and author and creator are a fixed string.
     */
    private void addMetadata(Document document) {
        document.addTitle(getString(R.string.app_name));
        document.addSubject(getString(R.string.report_title));
        document.addKeywords(getString(R.string.app_name));
        document.addAuthor("Northwind Labs");
        document.addCreator("Northwind Labs");
    }

    /**
     * Draws the image at 120 by 120 points, right-aligned (alignment 2), after two empty chunks.
     * The "includeSignature" counter is incremented even when the file is missing, and onClick
     * blocks the checkbox once the counter exceeds 9.
     */
    private void addSignatureImage(String imagePath, Document document) throws IOException {
        File file = new File(imagePath);
        if (file.exists()) {
            Image image = Image.getInstance(imagePath);
            image.scaleAbsolute(120f, 120f);
            image.setAlignment(2);
            Paragraph paragraph = new Paragraph();
            paragraph.add(image);
            paragraph.setAlignment(2);
            document.add(new Chunk());
            document.add(new Chunk());
            document.add(paragraph);
        }
        // Counts how often a signature was included; limited in onClick
        int valueOf = prefs.getInt("includeSignature", 0);
        // commit writes synchronously, which is acceptable here because this runs on the export
        // worker thread.
        prefsEditor.putInt("includeSignature", valueOf + 1).commit();
    }

    /**
     * Non-premium users get a centered logo, the report title and a disclaimer. Premium users get
     * a table with no cells. Both then get the current time and one blank line.
     */
    private void addHeader(Document document) {
        PdfPCell pdfPCell;
        PdfPCell pdfPCell2;
        // One relative column width, so the single column takes the whole table width set below.
        PdfPTable pdfPTable = new PdfPTable(new float[]{3.0f});
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            Image image;
            try {
                // The drawable is turned into PNG bytes because Image.getInstance here takes a
                // byte array; the cast requires the resource to be a bitmap drawable.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.contact_pdf1);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                image = Image.getInstance(byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                image = null;
            }
            if (image != null) {
                image.scaleAbsolute(67f, 70f);
                image.setAlignment(1);
                document.add(image);
            }
            // Alignment 1 is centered for the default cell and for both explicit cells.
            pdfPTable.getDefaultCell().setHorizontalAlignment(1);
            pdfPTable.setWidthPercentage(100.0f);
            pdfPCell2 = new PdfPCell(new Paragraph(getString(R.string.report_title), headingFont));
            pdfPCell2.setBorder(0);
            pdfPCell2.setHorizontalAlignment(1);
            pdfPTable.addCell(pdfPCell2);
            pdfPCell = new PdfPCell(new Paragraph(getString(R.string.disclaimer), footerFont));
            pdfPCell.setBorder(0);
            pdfPCell.setHorizontalAlignment(1);
            pdfPTable.addCell(pdfPCell);
            // This blank line sits between the logo and the title table, which is added only after
            // this block.
            document.add(Chunk.NEWLINE);
        }
        document.add(pdfPTable);
        Paragraph paragraph = new Paragraph();
        // Date.toString gives the current time in the JVM's default format and time zone.
        paragraph.add(new Paragraph("" + new Date(), dateFont));
        addSpacing(paragraph, 1);
        document.add(paragraph);
    }

    /**
     * A blank line followed by three fixed notice lines in the 7-point footer font.
     */
    private void addFooter(Document document) {
        document.add(Chunk.NEWLINE);
        document.add(new Paragraph("* Error and omission expected", footerFont));
        document.add(new Paragraph("** Northwind Labs is not responsible for any kind of data loss", footerFont));
        document.add(new Paragraph("** User is full and only owner of his data", footerFont));
    }

    /**
     * Fallback for buttonClicked when no app can open the folder; it shows the external storage
     * root plus "/" plus the app name, for example "/storage/emulated/0/" followed by the app
     * name.
     */
    private void showStoragePathDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View inflate = layoutInflater.inflate(R.layout.where_output_file, null);

        TextView mainDirPath = inflate.findViewById(R.id.filePathTemp);
        mainDirPath.setText(android.os.Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/" + getString(R.string.app_name));

        builder.setView(inflate);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.savedFilePath));
        builder.setIcon(R.drawable.ic_info);
        // The empty handler is enough because a positive button dismisses the dialog by itself.
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    private void showSignatureLimitDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.signature_limit_title);
        builder.setIcon(R.drawable.ic_alert);
        builder.setMessage(R.string.signature_limit_message);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Always returns true, so after onCreate showMessage uses a Toast.
     */
    private Boolean shouldUseToast() {
        return Boolean.TRUE;
    }

    /**
     * Runs on the ExportPdfTask worker thread, so UI changes go through runOnUiThread. The steps
     * run in order: open, metadata, header, messages, optional signature, footer, close. The file
     * is complete only after close, which is why sharing and the viewer come last.
     */
    private void exportPdf() {
        // Assigned here as well as below so the catch block always has a non-null document to
        // close.
        Document document = new Document();
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setText(getString(R.string.generating));
                }
            });
            // The name is the cleaned file name followed by the current millis, so "chat" at
            // millis 12345 becomes "chat12345.pdf" in the app's cache directory; the timestamp
            // keeps repeated exports from overwriting each other.
            File fileCachePDF = new File(getApplicationContext().getCacheDir(), fileName.trim() + String.valueOf(System.currentTimeMillis()) + ".pdf");
            document = new Document();
            PdfWriter.getInstance(document, new FileOutputStream(fileCachePDF));
            document.open();
            addMetadata(document);
            addHeader(document);
            addMessageTable(document);
            // The checkbox state is read from the worker thread when export reaches this step, not
            // when Generate was pressed.
            if (includeSignatureCheckbox.isChecked()) {
                // The signature is the image CreateDigitalSignature returned. It is drawn only
                // when that file exists.
                File file = new File(signatureImagePath);
                if (file.exists()) {
                    addSignatureImage(file.toString(), document);
                }
            }
            addFooter(document);
            document.close();
            // When email is checked, the share chooser starts first and PDFViewer is started right
            // after it, so the viewer opens as well.
            if (sendEmailCheckbox.isChecked()) {
                shareByEmail(fileCachePDF);
            }
            Intent pdfViewer = new Intent(ChatScreen.this, PDFViewer.class);
            pdfViewer.putExtra("filePath", fileCachePDF.toString());
            // Set only on success, because any earlier exception jumps to the catch block.
            canExport = false;
            ChatScreen.this.startActivity(pdfViewer);

        } catch (final Exception e) {
            exportFlag = false;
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
     * Cancelable transparent dialog holding a generic layout. Exceptions are swallowed, so if
     * building it fails, progressDialog keeps its previous value.
     */
    private void showProgressDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
            LayoutInflater layoutInflater = getLayoutInflater();
            View inflate = layoutInflater.inflate(R.layout.generic_alert_dialogue, null);

            builder.setView(inflate);
            builder.setCancelable(true);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * First adds a centered heading such as "<conversation_with> X( 123 )" for contactName X and
     * number 123. Then it adds a 90%-wide, one-column table with three rows per message: name,
     * body and date. Received rows align left and sent rows align right.
     */
    private void addMessageTable(Document document) {
        PdfPTable pdfPTable = new PdfPTable(new float[]{3.0f});
        pdfPTable.getDefaultCell().setHorizontalAlignment(1);
        pdfPTable.setWidthPercentage(100.0f);
        PdfPCell pdfPCell = new PdfPCell(new Paragraph(getString(R.string.conversation_with) + " " + contactName + "( " + number + " )", headerFont));
        pdfPCell.setBorder(0);
        pdfPCell.setHorizontalAlignment(1);
        pdfPTable.addCell(pdfPCell);
        document.add(pdfPTable);
        PdfPTable pdfPTable2 = new PdfPTable(1);
        pdfPTable2.setWidthPercentage(90.0f);
        for (ChatMessage message : messages) {
            // A message that isMe skips this branch; the else-if condition is then always true.
            if (!message.isMe()) {
                PdfPCell pdfPCell2 = new PdfPCell(new Phrase(contactName, otherNameFont));
                pdfPCell2.setPadding(0f);
                pdfPCell2.setHorizontalAlignment(0);
                pdfPCell2.setBorder(0);
                pdfPCell2.setPaddingTop(6f);
                pdfPTable2.addCell(pdfPCell2);
                PdfPCell pdfPCell3 = new PdfPCell(new Phrase(message.getMessage(), otherMessageFont));
                pdfPCell3.setPadding(0f);
                pdfPCell3.setPaddingTop(4f);
                // Alignment 3 justifies the body, and the 200-point right padding keeps received
                // text in the left part of the column.
                pdfPCell3.setHorizontalAlignment(3);
                pdfPCell3.setBorder(0);
                pdfPCell3.setPaddingRight(200f);
                pdfPTable2.addCell(pdfPCell3);
                PdfPCell pdfPCell4 = new PdfPCell(new Phrase(message.getDate(), otherDateFont));
                pdfPCell4.setPadding(0f);
                pdfPCell4.setPaddingTop(4f);
                pdfPCell4.setHorizontalAlignment(0);
                pdfPCell4.setBorder(0);
                pdfPTable2.addCell(pdfPCell4);
            } else if (message.isMe()) {
                // Sent messages are labelled "Me" whatever the sender stored in the message.
                PdfPCell pdfPCell5 = new PdfPCell(new Phrase("Me", meNameFont));
                pdfPCell5.setPadding(0f);
                pdfPCell5.setPaddingTop(6f);
                pdfPCell5.setHorizontalAlignment(2);
                pdfPCell5.setBorder(0);
                pdfPTable2.addCell(pdfPCell5);
                PdfPCell pdfPCell6 = new PdfPCell(new Phrase(message.getMessage(), meMessageFont));
                // The 200-point left padding pushes sent text to the right. Unlike the other
                // cells, this one keeps its default padding on the remaining sides.
                pdfPCell6.setPaddingLeft(200f);
                pdfPCell6.setPaddingTop(4f);
                pdfPCell6.setHorizontalAlignment(2);
                pdfPCell6.setBorder(0);
                pdfPTable2.addCell(pdfPCell6);
                PdfPCell pdfPCell7 = new PdfPCell(new Phrase(message.getDate(), meDateFont));
                pdfPCell7.setPadding(0f);
                pdfPCell7.setPaddingTop(4f);
                pdfPCell7.setHorizontalAlignment(2);
                pdfPCell7.setBorder(0);
                pdfPTable2.addCell(pdfPCell7);
            }
        }
        document.add(pdfPTable2);
    }

    /**
     * The authority string must match the FileProvider declared for this app, or getUriForFile
     * throws. The read-grant flag lets the chosen app open the cache file. The recipient list
     * holds one empty address and the subject is fixed.
     */
    private void shareByEmail(File pdfFile) {
        Uri pdfUri = FileProvider.getUriForFile(this, "com.belrofen.pdfexporter.provider", pdfFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * With useToast the Toast path returns early. Otherwise a long Snackbar is shown with white
     * text on red for errors or on the selection color otherwise.
     */
    private void showMessage(String msgBar, boolean error) {
        if (this.useToast) {
            Toast.makeText(this, msgBar, Toast.LENGTH_SHORT).show();
            return;
        }
        Snackbar snack = Snackbar.make(coordinatorLayout, msgBar, Snackbar.LENGTH_LONG);
        final View snackbarView = snack.getView();
        snackbarView.setPadding(0, 0, 0, 0);
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        if (error) {
            textView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
        } else {
            textView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonSelection));
        }
        snack.show();
    }

    /**
     * The task uses THREAD_POOL_EXECUTOR rather than execute(), so it does not queue behind a
     * LoadSmsTask on the default serial executor.
     */
    private void startExport() {
        exportFlag = true;
        busy = true;
        sendEmailCheckbox.setClickable(false);
        actionButton.setBackgroundResource(R.drawable.round_shape_selected);
        showProgressDialog();
        new ExportPdfTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * doInBackground marks the button and locks the signature box through the UI thread, then runs
     * exportPdf. onPostExecute resets every control and the busy flag whether or not the export
     * succeeded.
     */
    private class ExportPdfTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public ExportPdfTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... not_used) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setText(getString(R.string.collecting_data));
                    includeSignatureCheckbox.setClickable(false);
                }
            });
            try {
                exportPdf();
            } catch (Exception e) {
                exportFlag = false;
                System.out.print("exception");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute already runs on the UI thread, so this block runs immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setBackgroundResource(R.drawable.button_default_theme);
                    actionButton.setText(R.string.generate);
                    actionButton.setClickable(true);
                    includeSignatureCheckbox.setClickable(true);
                    // Unchecking after each export means the next export needs a new click on the
                    // box, which checks the signature counter again.
                    includeSignatureCheckbox.setChecked(false);
                    busy = false;
                    sendEmailCheckbox.setClickable(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }
    }

    /**
     * String.replace is literal, so it removes only the two-character sequence backslash-dot.
     * replaceAll("\\W") then removes every character outside letters, digits and underscore. For
     * example " my chat.v2 " becomes "mychatv2", while "..." becomes empty and puts an error on
     * the field instead of exporting.
     */
    private void validateAndExport() {
        pendingInput = "";
        String nameInputText = nameInput.getText().toString();
        nameInputText = nameInputText.trim();
        nameInputText = nameInputText.replace("\\.", "");
        nameInputText = nameInputText.replaceAll("\\W", "");
        if (nameInputText.length() > 0) {
            pendingInput = nameInputText;
            fileName = nameInputText;
            startExport();
        } else {
            nameInput.requestFocus();
            nameInput.setError(getString(R.string.incorrect_fileName),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.error_icon));
        }
    }

    /**
     * Started with execute() from onCreate and after a READ_SMS grant. The query runs on the
     * worker thread, and onPostExecute sets the adapter on the UI thread.
     */
    private class LoadSmsTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public LoadSmsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... not_used) {
            loadSmsMessages();

            // This dismisses the dialog that onCreate or the permission handler showed before
            // starting this task.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter is null when loadSmsMessages returned early to request READ_SMS.
            listView.setAdapter(adapter);
        }
    }

    /**
     * millis must be epoch milliseconds as decimal digits, or Long.parseLong throws
     * NumberFormatException. The output is two-digit day, two-digit month, four-digit year and
     * 24-hour time, separated by spaces, in the default locale.
     */
    public String formatDate(String millis) {
        dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        long times = Long.parseLong(millis);
        calendar.setTimeInMillis(times);
        return dateFormat.format(calendar.getTime());
    }


    /**
     * Runs on the LoadSmsTask worker thread. On API 23+ without READ_SMS it asks with request code
     * 1 and returns before creating the adapter, so onPostExecute sets a null adapter and the list
     * shows nothing until a grant in onRequestPermissionsResult loads it again.
     */
    public void loadSmsMessages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_SMS}, 1);
                return;
            }
        }

        // Queries only the thread named by the "threadID" extra, oldest first. Cursor indexes 0 to
        // 8 below follow this projection order.
        Uri smsURI = Uri.parse("content://sms");

        String selection = " thread_id= ?";
        // String.valueOf turns a missing extra into the text "null", which then matches no thread.
        String[] selectionArgs = new String[]{String.valueOf(getIntent().getStringExtra("threadID"))};

        Cursor cursor = getContentResolver().query(
                smsURI,
                new String[]{ "thread_id", "address", "date", "body", "type", "read", "person", "seen", "service_center" },
                selection, selectionArgs, "date ASC"
        );

        // Timestamp of the last handled message; a following message with the same timestamp is skipped
        String lastDate = "";
        try {
            while (cursor.moveToNext()) {
                String dateMillis;
                try {
                    String sender = senderName;
                    dateMillis = cursor.getString(2);
                    // Rows with the same timestamp as the previous accepted row are dropped, so
                    // dates 100, 100, 200 give two messages. A row skipped by type never reaches
                    // the end of the loop, so it does not update lastDate.
                    if (lastDate.equalsIgnoreCase(dateMillis)) {
                        continue;
                    }
                    String type = cursor.getString(4);
                    // Only received (1) and sent (2) messages
                    if (!type.equals("2") && !type.equals("1")) {
                        continue;
                    }
                    try {
                        String body = cursor.getString(3);
                        // Replaces the literal two-character sequence backslash-n with CRLF; real
                        // newline characters are left alone.
                        body = body.replace("\\n", "\r\n");
                        Boolean me = false;

                        // Type 2 is a sent message, so it is marked as me and labelled "Me". Type
                        // 1 keeps the contact name taken from the intent.
                        if (type.equals("2")) {
                            me = true;
                            sender = "Me";
                        }

                        String dateText = formatDate(dateMillis);
                        ChatMessage m = new ChatMessage(sender, body, me, dateText);
                        // The ChatMessage is added before the record is built, so if a later
                        // column read fails, the inner catch keeps the message but drops its
                        // MessageRecord.
                        messages.add(m);
                        MessageRecord smsRecord = new MessageRecord();
                        String id = cursor.getString(0);
                        smsRecord.setThreadId(id);
                        String address = cursor.getString(1);
                        smsRecord.setAddress(address);
                        String date = cursor.getString(2);
                        smsRecord.setDate(date);
                        smsRecord.setBody(body);
                        String messageType = cursor.getString(4);
                        smsRecord.setType(messageType);
                        String read = cursor.getString(5);
                        smsRecord.setRead(read);
                        String person = cursor.getString(6);
                        smsRecord.setPerson(person);
                        String seen = cursor.getString(7);
                        smsRecord.setSeen(seen);
                        String serviceCenter = cursor.getString(8);
                        smsRecord.setServiceCenter(serviceCenter);
                        records.add(smsRecord);
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                    // A null type makes equals throw here; the row is skipped and lastDate keeps
                    // its old value.
                    continue;
                }
                lastDate = dateMillis;
            }
        } catch (Exception ex) {
            // A null cursor also ends up here; the finally block then skips closing it.
            System.out.println(ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Built on the worker thread from the whole list, then attached to the ListView in
        // onPostExecute.
        adapter = new ChatMessageAdapter(this, messages);
    }

    /**
     * Tries to open the export folder with the "resource/folder" type, and shows the path dialog
     * when no installed app resolves that intent.
     */
    public void buttonClicked(View v) {
        int id = v.getId();
        if (id == R.id.openDefaultFolder) {
            Uri selectedUri = Uri.parse(android.os.Environment.getExternalStorageDirectory() +
                    "/" +
                    getString(R.string.app_name) + "/");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedUri, "resource/folder");
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intent);
            } else {
                showStoragePathDialog();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is CreateDigitalSignature, which returns the saved image's path.
        if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            signatureImagePath = data.getStringExtra("imagePath");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.generatePDF) {
            if (busy) {
                showMessage(getString(R.string.wait), true);
            } else {
                validateAndExport();
            }
        } else if (id == R.id.include_signature) {
            // The click has already toggled the box, and this check runs on every click. A counter
            // of 9 still allows a signature; once an export raises it to 10, the next click
            // unchecks the box and shows the limit dialog.
            int state = prefs.getInt("includeSignature", 0);
            if (state > 9) {
                includeSignatureCheckbox.setChecked(false);
                showSignatureLimitDialog();
            } else {
                // Checking the box requires the signature CreateDigitalSignature returned.
                String path = signatureImagePath;
                File file = new File(path);
                if (!file.exists()) {
                    includeSignatureCheckbox.setChecked(false);
                    Toast.makeText(getApplicationContext(), "Add Signature First", Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.add_signature) {
            Intent intent = new Intent(ChatScreen.this, CreateDigitalSignature.class);
            // Request code 3 is the one onActivityResult reads the image path for.
            startActivityForResult(intent, 3);
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        if (PremiumChecker.isPremium(getApplicationContext())) {
            setContentView(R.layout.activity_chat_screen);
        } else if (AppPreferenceHelper.shouldSkipNativeAd(this)) {
            try {
                setContentView(R.layout.activity_chat_screen);
                AppPreferenceHelper.setSkipNativeAd(this, false);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            setContentView(R.layout.activity_chat_screen);
        }
        actionButton = this.findViewById(R.id.generatePDF);
        actionButton.setOnClickListener(this);
        useToast = shouldUseToast();
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        sendEmailCheckbox = findViewById(R.id.sendEmail);


        signatureLink = findViewById(R.id.add_signature);
        signatureLink.setOnClickListener(this);
        helpLink = findViewById(R.id.help_link);
        helpLink.setOnClickListener(this);

        includeSignatureCheckbox = findViewById(R.id.include_signature);
        includeSignatureCheckbox.setOnClickListener(this);
        nameInput = findViewById(R.id.input_fileName);
        String name = "";
        Toolbar toolbar = findViewById(R.id.toolBar);
        // Any exception here is swallowed, leaving contactName and number null and the title
        // unset.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            name = getIntent().getStringExtra("name");
            String phoneNumber = getIntent().getStringExtra("number");
            getSupportActionBar().setTitle(name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            number = phoneNumber;
            contactName = name;
        } catch (Exception e) {
        }
        listView = findViewById(R.id.message_list);
        messages = new ArrayList<>();
        records = new ArrayList<>();
        senderName = name;
        showProgressDialog();
        new LoadSmsTask(getApplicationContext()).execute();

        // The SMS info alert appears whenever the "smsAlert" preference reads 0.
        if (prefs.getInt("smsAlert", 0) == 0) {
            DialogHelper.showInfoAlert(this, "SMS/MMS", getString(R.string.sms_alert_message), "info_alert.json");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is ignored. Code 1 is
        // READ_SMS: a denial shows a toast, and a grant reruns the load. Code 4 starts
        // validateAndExport when granted.
        if (grantResults != null && grantResults.length >= 1) {
            try {
                if (requestCode == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(R.string.read_sms_permission), Toast.LENGTH_SHORT).show();
                } else if (requestCode == 1) {
                    // The first load stopped at the request, so the granted thread loads now.
                    showProgressDialog();
                    new LoadSmsTask(getApplicationContext()).execute();
                }
                if (requestCode == 4) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        validateAndExport();
                    } else {
                        Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
