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

import com.airbnb.lottie.LottieAnimationView;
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

import d8.AdPreferences;
import h8.DialogHelper;
import h8.SubscriptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChatScreen extends AppCompatActivity implements View.OnClickListener {

    private List messages;
    private Boolean exportFlag = false;
    private Boolean busy = false;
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
    private String pendingInput = "";
    private String fileName = "";
    private String senderName;
    private List records;
    TextView signatureLink;
    TextView helpLink;
    private EditText nameInput;
    private ListView listView;
    private c8.MessageAdapter adapter;
    private AlertDialog progressDialog;
    private AppCompatButton actionButton;
    private AppCompatCheckBox includeSignatureCheckbox, sendEmailCheckbox;
    private CoordinatorLayout coordinatorLayout;
    private boolean useToast = false;
    String contactName;
    String number;
    SimpleDateFormat dateFormat;

    private com.google.android.gms.ads.nativead.a_2 nativeAd;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    static boolean canExport = true;

    /**
     * Appends count single-space paragraphs. A count of zero or less adds nothing.
     */
    private static void addSpacing(Paragraph paragraph, int i) {
        int i2 = 0;
        while (i2 < i) {
            paragraph.add(new Paragraph(" "));
            i2++;
        }
    }

    private void addMetadata(Document document) {
        document.addTitle(getString(StringRes.app_name));
        document.addSubject(getString(StringRes.pdf_heading));
        document.addKeywords(getString(StringRes.app_name));
        document.addAuthor("Northwind Labs");
        document.addCreator("Northwind Labs");
    }

    /**
     * The image is drawn at 120x120 points and right-aligned (iText alignment 2), after two empty
     * chunks.
     */
    private void addSignatureImage(String str, Document document) throws IOException {
        File file = new File(str);
        if (file.exists()) {
            Image image = Image.getInstance(str);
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
        // commit() writes synchronously, so the next limit check in onClick already sees this
        // count. The count rises whenever this method runs, whether or not the image file existed.
        prefsEditor.putInt("includeSignature", valueOf + 1).commit();
    }

    /**
     * The logo and heading rows are added only for non-subscribers. Subscribers get an empty
     * one-column table followed by the timestamp line in Date.toString() form.
     */
    private void addHeader(Document document) {
        PdfPCell pdfPCell;
        PdfPCell pdfPCell2;
        float[] fArr = {3.0f};
        PdfPTable pdfPTable = new PdfPTable(fArr);
        if (!SubscriptionUtils.isSubscribed(getApplicationContext())) {
            Image image;
            try {
                // The cast requires the logo resource to be a bitmap drawable. Only IOException is
                // caught here.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, DrawableRes.logo);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 has no effect.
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
            pdfPTable.getDefaultCell().setHorizontalAlignment(1);
            pdfPTable.setWidthPercentage(100.0f);
            pdfPCell2 = new PdfPCell(new Paragraph(getString(StringRes.pdf_heading), headingFont));
            pdfPCell2.setBorder(0);
            pdfPCell2.setHorizontalAlignment(1);
            pdfPTable.addCell(pdfPCell2);
            pdfPCell = new PdfPCell(new Paragraph(getString(StringRes.pdf_subheading), footerFont));
            pdfPCell.setBorder(0);
            pdfPCell.setHorizontalAlignment(1);
            pdfPTable.addCell(pdfPCell);
            document.add(Chunk.NEWLINE);
        }
        document.add(pdfPTable);
        Paragraph paragraph = new Paragraph();
        paragraph.add(new Paragraph("" + new Date(), dateFont));
        addSpacing(paragraph, 1);
        document.add(paragraph);
    }

    private void addFooter(Document document) {
        document.add(Chunk.NEWLINE);
        document.add(new Paragraph("* Error and omission expected", footerFont));
        document.add(new Paragraph("** Northwind Labs is not responsible for any kind of data loss", footerFont));
        document.add(new Paragraph("** User is full and only owner of his data", footerFont));
    }

    private void showStoragePathDialog() {
        androidx.appcompat.app.AlertDialog.Builder a2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View inflate = layoutInflater.inflate(LayoutRes.dialog_storage_path, null);

        TextView mainDirPath = inflate.findViewById(IdRes.main_dir_path);
        mainDirPath.setText(android.os.Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/" + getString(StringRes.app_name));

        a2.r(inflate);
        a2.d(false);
        a2.q(getResources().getString(StringRes.storage_location_title));
        a2.f(DrawableRes.ic_folder);
        a2.n(getResources().getString(StringRes.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        a2.s();
    }

    private void showSignatureLimitDialog() {
        androidx.appcompat.app.AlertDialog.Builder a2 = new androidx.appcompat.app.AlertDialog.Builder(this, StyleRes.AlertDialogTheme);
        a2.p(StringRes.signature_limit_title);
        a2.f(DrawableRes.ic_alert);
        a2.h(StringRes.signature_limit_message);
        a2.m(StringRes.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        a2.s();
    }

    /**
     * This always returns true, so showMessage always takes the toast branch.
     */
    private Boolean shouldUseToast() {
        return Boolean.TRUE;
    }

    /**
     * Called from ExportPdfTask.doInBackground, so any view change must go through runOnUiThread.
     * The document is written in a fixed order: metadata, header, messages, optional signature,
     * footer.
     */
    private void exportPdf() {
        Document document = new Document();
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setText(getString(StringRes.generating_pdf));
                }
            });
            // The cache file name is the trimmed file name plus the current millis plus ".pdf",
            // e.g. "chat" gives "chat<millis>.pdf". Repeated exports with the same name therefore
            // do not overwrite each other.
            File fileCachePDF = new File(getApplicationContext().getCacheDir(), fileName.trim() + String.valueOf(System.currentTimeMillis()) + ".pdf");
            document = new Document();
            PdfWriter.getInstance(document, new FileOutputStream(fileCachePDF));
            document.open();
            addMetadata(document);
            addHeader(document);
            addMessageTable(document);
            if (includeSignatureCheckbox.isChecked()) {
                // The signature is looked up under its own currentTimeMillis-based name in the
                // cache directory. It is drawn only when a file with exactly that name exists.
                File file = new File(getApplicationContext().getCacheDir(), fileName.trim() + String.valueOf(System.currentTimeMillis()) + "eSignature.png");
                if (file.exists()) {
                    addSignatureImage(file.toString(), document);
                }
            }
            addFooter(document);
            document.close();
            if (sendEmailCheckbox.isChecked()) {
                shareByEmail();
            }
            Intent pdfViewer = new Intent(ChatScreen.this, PDFViewer.class);
            pdfViewer.putExtra("filePath", fileCachePDF.toString());
            // This field is static, so the false value outlives this activity instance.
            canExport = false;
            ChatScreen.this.startActivity(pdfViewer);

        } catch (Exception e) {
            exportFlag = false;
            document.close();
        }
    }

    /**
     * The dialog can be cancelled. If building it fails the error is swallowed and progressDialog
     * stays null, which both dismissers check for.
     */
    private void showProgressDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, StyleRes.ProgressDialogTheme);
            LayoutInflater layoutInflater = getLayoutInflater();
            View inflate = layoutInflater.inflate(LayoutRes.dialog_progress, null);
            LottieAnimationView animationView = inflate.findViewById(IdRes.animation_view);

            builder.setView(inflate);
            builder.setCancelable(true);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * The header reads conversation_with, then the name, then "( number )". A null name or number
     * is printed as "null".
     */
    private void addMessageTable(Document document) {
        float[] floatArr = {3.0f};
        PdfPTable pdfPTable = new PdfPTable(floatArr);
        pdfPTable.getDefaultCell().setHorizontalAlignment(1);
        pdfPTable.setWidthPercentage(100.0f);
        PdfPCell pdfPCell = new PdfPCell(new Paragraph(getString(StringRes.conversation_with) + " " + contactName + "( " + number + " )", headerFont));
        pdfPCell.setBorder(0);
        pdfPCell.setHorizontalAlignment(1);
        pdfPTable.addCell(pdfPCell);
        document.add(pdfPTable);
        // The table is a single column at 90% width, with three rows per message: name, body,
        // date. Received messages align left with 200pt right padding on the body, and sent ones
        // align right with 200pt left padding, so the two sides stay apart.
        PdfPTable pdfPTable2 = new PdfPTable(1);
        pdfPTable2.setWidthPercentage(90.0f);
        for (g8.ChatMessage message : (List<g8.ChatMessage>) messages) {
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
                // Alignment 3 is justified in iText.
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
                PdfPCell pdfPCell5 = new PdfPCell(new Phrase("Me", meNameFont));
                pdfPCell5.setPadding(0f);
                pdfPCell5.setPaddingTop(6f);
                pdfPCell5.setHorizontalAlignment(2);
                pdfPCell5.setBorder(0);
                pdfPTable2.addCell(pdfPCell5);
                PdfPCell pdfPCell6 = new PdfPCell(new Phrase(message.getMessage(), meMessageFont));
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

    private void shareByEmail() {
        String absolutePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath().toString();
        String string = getString(StringRes.app_name);
        Uri fromFile = Uri.fromFile(new File(fileName.trim() + ".pdf"));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_STREAM, fromFile);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    private void showMessage(String msgBar, boolean error) {
        if (this.useToast) {
            Toast.makeText(this, msgBar, Toast.LENGTH_SHORT).show();
            return;
        }
        Snackbar snack = Snackbar.make(coordinatorLayout, msgBar, Snackbar.LENGTH_LONG);
        final View snackbarView = snack.G();
        snackbarView.setPadding(0, 0, 0, 0);
        TextView textView = snackbarView.findViewById(i5.f_2.J);
        textView.setTextColor(Color.WHITE);
        if (error) {
            textView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), ColorRes.snackbar_error));
        } else {
            textView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), ColorRes.snackbar_info));
        }
        snack.W();
    }

    /**
     * busy is set before the task starts, so a second tap shows export_in_progress instead of
     * starting again. THREAD_POOL_EXECUTOR keeps the export from queuing behind LoadSmsTask on
     * AsyncTask's default serial executor.
     */
    private void startExport() {
        exportFlag = true;
        busy = true;
        sendEmailCheckbox.setClickable(false);
        actionButton.setBackgroundResource(DrawableRes.button_disabled_background);
        showProgressDialog();
        new ExportPdfTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Whether the export succeeded or not, onPostExecute unlocks the controls, unchecks the
     * signature box and clears busy.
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
                    actionButton.setText(getString(StringRes.preparing));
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setBackgroundResource(DrawableRes.button_background);
                    actionButton.setText(StringRes.export);
                    actionButton.setClickable(true);
                    includeSignatureCheckbox.setClickable(true);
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

    private void validateAndExport() {
        pendingInput = "";
        String nameInputText = nameInput.getText().toString();
        nameInputText = nameInputText.trim();
        // replace() takes its argument literally, so this removes only the two-character sequence
        // backslash-dot. The \W pass below strips every character outside [a-zA-Z0-9_], dots
        // included. For example, " my chat.v2 " becomes "mychatv2". A name made only of spaces,
        // punctuation or non-ASCII letters ends up empty and gets the error below.
        nameInputText = nameInputText.replace("\\.", "");
        nameInputText = nameInputText.replaceAll("\\W", "");
        if (nameInputText.length() > 0) {
            pendingInput = nameInputText;
            fileName = nameInputText;
            startExport();
        } else {
            nameInput.requestFocus();
            nameInput.setError(getString(StringRes.enter_file_name),
                    ContextCompat.getDrawable(getApplicationContext(), DrawableRes.ic_error));
        }
    }

    /**
     * Started with execute(), so it uses AsyncTask's serial executor. The adapter is attached to
     * the list only after loading finishes.
     */
    private class LoadSmsTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public LoadSmsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... not_used) {
            loadSmsMessages();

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
            listView.setAdapter(adapter);
        }
    }

    /**
     * str must be epoch milliseconds as decimal digits, or Long.parseLong throws
     * NumberFormatException. The output is two-digit day, two-digit month, four-digit year and
     * 24-hour time, separated by spaces, in the default locale.
     */
    public String formatDate(String str) {
        dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        long times = Long.parseLong(str);
        calendar.setTimeInMillis(times);
        return dateFormat.format(calendar.getTime());
    }


    /**
     * Runs on the LoadSmsTask worker thread. On API 23+ without READ_SMS it asks with request code
     * 1 and returns before creating the adapter, so onPostExecute sets a null adapter and the list
     * shows nothing.
     */
    public void loadSmsMessages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_SMS}, 1);
                return;
            }
        }

        Set<String> contacts = new HashSet<String>();
        Uri smsURI = Uri.parse("content://sms");

        String selection = " thread_id= ?";
        // String.valueOf on a missing extra yields the text "null", which matches no thread, so
        // the list ends up empty.
        String[] selectionArgs = new String[]{String.valueOf(getIntent().getStringExtra("threadID"))};

        // The getString indices 0 to 8 below follow this projection's order. Reordering or
        // inserting a column shifts every field.
        Cursor cursor = getContentResolver().query(
                smsURI,
                new String[]{ "thread_id", "address", "date", "body", "type", "read", "person", "seen", "service_center" },
                selection, selectionArgs, "date ASC"
        );

        // Timestamp of the last handled message; a following message with the same timestamp is skipped
        String messageNumber = "";
        try {
            while (cursor.moveToNext()) {
                String dateMillis;
                try {
                    String sender = senderName;
                    dateMillis = cursor.getString(2);
                    // Only the previous kept row is compared. Because the query sorts by "date
                    // ASC", equal timestamps sit next to each other, so the second of two messages
                    // sharing a timestamp is dropped.
                    if (messageNumber.equalsIgnoreCase(dateMillis)) {
                        continue;
                    }
                    String type = cursor.getString(4);
                    // Only received (1) and sent (2) messages
                    if (!type.equals("2") && !type.equals("1")) {
                        continue;
                    }
                    try {
                        String body = cursor.getString(3);
                        // This is a literal replace, not a regex. Each backslash followed by n in
                        // the body becomes CRLF; real newline characters are left as they are.
                        body = body.replace("\\n", "\r\n");
                        Boolean me = false;

                        if (type.equals("2")) {
                            me = true;
                            // Sent rows (type 2) are labelled "Me". Received rows use senderName,
                            // the contact name from the intent, not the row's address.
                            sender = "Me";
                        }

                        String dateText = formatDate(dateMillis);
                        g8.ChatMessage m = new g8.ChatMessage(sender, body, me, dateText);
                        // messages is appended before the record is filled. An exception in the
                        // block below leaves messages one entry ahead of records.
                        messages.add(m);
                        g8.SmsRecord smsRecord = new g8.SmsRecord();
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
                    continue;
                }
                // This is reached only when neither continue fired. A row skipped as a duplicate,
                // as a non-SMS type or through the outer catch leaves the last timestamp
                // unchanged. A failure in the inner block still updates it.
                messageNumber = dateMillis;
            }
        } catch (Exception ex) {
            System.out.println(ex);
        } finally {
            // A null cursor throws at moveToNext. The outer catch absorbs that, and the adapter is
            // still built over whatever messages holds.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        adapter = new c8.MessageAdapter(this, messages);
    }

    public void buttonClicked(View v) {
        int id = v.getId();
        if (id == IdRes.open_folder) {
            Uri selectedUri = Uri.parse(android.os.Environment.getExternalStorageDirectory() +
                    "/" +
                    getString(StringRes.app_name) + "/");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedUri, "resource/folder");
            // Without an app for the "resource/folder" type, the storage path is shown in a dialog
            // instead.
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intent);
            } else {
                showStoragePathDialog();
            }
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.export_button) {
            if (busy) {
                showMessage(getString(StringRes.export_in_progress), true);
            } else {
                validateAndExport();
            }
        } else if (id == IdRes.include_signature) {
            int state = prefs.getInt("includeSignature", 0);
            // Once 10 inclusions have been counted, the box is unchecked and the limit dialog is
            // shown instead.
            if (state > 9) {
                includeSignatureCheckbox.setChecked(false);
                showSignatureLimitDialog();
            } else {
                // Checking the box only requires this file in external storage under the app name.
                // The export itself reads from the cache directory.
                String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(StringRes.app_name) + "/eSignature.png";
                File file = new File(path);
                if (!file.exists()) {
                    includeSignatureCheckbox.setChecked(false);
                    Toast.makeText(getApplicationContext(), "Add Signature First", Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == IdRes.add_signature) {
            Intent intent = new Intent(ChatScreen.this, CreateDigitalSignature.class);
            startActivityForResult(intent, 3);
        }
    }


    /**
     * Every branch sets the same layout. The middle branch also clears the pending-ad flag, and an
     * error there is only toasted.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        if (SubscriptionUtils.isSubscribed(getApplicationContext())) {
            setContentView(LayoutRes.activity_chat_screen);
        } else if (AdPreferences.isAdPending(this)) {
            try {
                setContentView(LayoutRes.activity_chat_screen);
                AdPreferences.setAdPending(this, false);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            setContentView(LayoutRes.activity_chat_screen);
        }
        actionButton = this.findViewById(IdRes.export_button);
        actionButton.setOnClickListener(this);
        useToast = shouldUseToast();
        coordinatorLayout = findViewById(IdRes.coordinator_layout);
        sendEmailCheckbox = findViewById(IdRes.send_email);


        signatureLink = findViewById(IdRes.add_signature);
        signatureLink.setOnClickListener(this);
        helpLink = findViewById(IdRes.help_link);
        helpLink.setOnClickListener(this);

        includeSignatureCheckbox = findViewById(IdRes.include_signature);
        includeSignatureCheckbox.setOnClickListener(this);
        nameInput = findViewById(IdRes.file_name_input);
        String name = "";
        Toolbar toolbar = findViewById(IdRes.toolbar);
        // A failure here is swallowed. contactName and number then stay null, and senderName stays
        // "" or null.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), ColorRes.toolbar_title));
            setSupportActionBar(toolbar);
            name = getIntent().getStringExtra("name");
            String phoneNumber = getIntent().getStringExtra("number");
            getSupportActionBar().x(name);
            getSupportActionBar().r(true);
            getSupportActionBar().s(true);
            number = phoneNumber;
            contactName = name;
        } catch (Exception e) {
        }
        listView = findViewById(IdRes.message_list);
        messages = new ArrayList<>();
        records = new ArrayList<>();
        senderName = name;
        // This dialog is dismissed by LoadSmsTask once loading finishes.
        showProgressDialog();
        new LoadSmsTask(getApplicationContext()).execute();

        if (prefs.getInt("smsAlert", 0) == 0) {
            DialogHelper.showInfoAlert(this, "SMS/MMS", ContextCompat.j(this, StringRes.sms_alert_message), "info_alert.json");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.a();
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
        // An interrupted request delivers an empty result array, which is ignored here.
        if (grantResults != null && grantResults.length >= 1) {
            try {
                if (requestCode == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(StringRes.sms_permission_denied), Toast.LENGTH_SHORT).show();
                }
                // Request code 4 reruns the file-name check and export once the permission is
                // granted.
                if (requestCode == 4) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        validateAndExport();
                    } else {
                        Toast.makeText(this, getString(StringRes.permission_denied), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
