/*
 * Builds a PDF table of the device's contacts from the columns the user ticks, then opens it in
 * PDFViewer and can also hand it to an email chooser. A tap on the generate button runs
 * startGeneration, which checks the file name and columns and asks for READ_CONTACTS if needed. It
 * then starts CollectContactsTask, whose background step fills contactList through one of the two
 * loaders. Each loader ends by calling createPdf, and createPdf builds the file from the checkbox
 * state and the columnCount and fileName fields. While this runs the generating flag blocks repeat
 * taps, and onPostExecute restores the controls. Non-premium users also get a native ad and a logo
 * and disclaimer header.
 */
package com.belrofen.pdfexporter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import helpers.AppPreferenceHelper;
import model.ContactEntry;
import premium.PremiumChecker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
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
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.awt.Color.decode;

/**
 * Activity that owns the whole export flow; it is the click listener for the generate button, and
 * its fields are shared between UI callbacks and the background task.
 */
@SuppressWarnings("unused")
public class Contacts extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sp;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The first three boxes pick PDF columns, sendEmailCheck adds the email share step, and
     * unlinkedEmailsCheck keeps email-only contacts in email mode.
     */
    private AppCompatCheckBox nameCheck,numberCheck,emailCheck,sendEmailCheck,unlinkedEmailsCheck;
    private AppCompatButton generateButton;
    private EditText fileNameInput;
    /**
     * Replaced with a new list at the start of each load, so rows never carry over from an earlier
     * run.
     */
    private ArrayList<ContactEntry> contactList;

    private AlertDialog loadingDialog;
    private String fileName;
    /**
     * Number of PDF table columns; a ticked number box counts as two because it adds both number
     * and type cells.
     */
    private int columnCount;
    /**
     * Chooses the loader: true when the email column is ticked, which makes loading walk contacts
     * rather than phone rows.
     */
    private Boolean emailMode;
    /**
     * True from the moment collection starts until onPostExecute clears it; onClick refuses new
     * runs while it is set.
     */
    private Boolean generating;
    /**
     * The ad currently shown, kept so it can be destroyed when replaced or when the activity is
     * destroyed.
     */
    private NativeAd nativeAd;

    /**
     * Picks Toast over Snackbar in showMessage; set once in onCreate.
     */
    private boolean useToast;

    /**
     * Sets the same starting values that startGeneration and onCreate later reset, so fields are
     * not null before onCreate runs.
     */
    public Contacts(){
        contactList= new ArrayList<>();
        fileName="";
        columnCount=0;
        emailMode=false;
        generating=false;
        useToast = false;
    }

    /**
     * White bold text for header cells, which reads against the blue header background set in
     * addContactsTable.
     */
    private static Font headerFont = new Font(Font.TIMES_ROMAN, 14, Font.BOLD, decode("#FFFFFF"));

    /**
     * Writes one header row and one data row per contactList entry, adding cells in the same order
     * as the header (name, number and type, email) so each value lands under its title. Any
     * exception is printed and the table is dropped, but the rest of the document is still
     * written.
     */
    private void addContactsTable(Document document){
        try {
            float[] columnWidths = {2f, 2f, 2f, 2f};
            // One equal width per column; for example name plus number gives columnCount 3 and
            // three widths of 2f. The 4-column default covers every tick combination, since the
            // count tops out at 4.
            if(columnCount==1)
                columnWidths = new float[]{2f};
            else if(columnCount==2)
                columnWidths = new float[]{2f, 2f};
            else if(columnCount==3)
                columnWidths = new float[]{2f,2f,2f};
            else if(columnCount==4)
                columnWidths = new float[]{2f, 2f, 2f, 2f};

            //TABLE
            PdfPTable table;
            // PdfPTable takes its column count from the widths array, so that array must match the
            // number of cells added per row or rows will wrap out of line.
            table = new PdfPTable(columnWidths);
            table.setWidthPercentage(100);
            table.setSpacingBefore(5);
            table.setSpacingAfter(5);

            // HEADER ROW
            if (nameCheck.isChecked()){
                // Header cells use the shared headerFont, so their colour comes from the font and
                // not the cell.
                table.addCell(new Phrase(getString(R.string.name), headerFont));
            }
            // Number adds two header cells, which is why startGeneration adds 2 to columnCount for
            // it.
            if (numberCheck.isChecked()) {
                table.addCell(new Phrase(getString(R.string.number), headerFont));
                table.addCell(new Phrase(getString(R.string.type), headerFont));
            }
            if (emailCheck.isChecked()) {
                table.addCell(new Phrase(getString(R.string.email), headerFont));
            }
            // Marks the first row as a header so it repeats at the top of each page when the table
            // spans pages.
            table.setHeaderRows(1);

            //Format Header Row
            PdfPCell[] cells = table.getRow(0).getCells();
            // Styles the header row after it is filled; row 0 holds exactly columnCount cells
            // here.
            for (int j = 0; j < cells.length; j++) {
                cells[j].setBackgroundColor(decode("#0C88B2"));
                cells[j].setBorderColor(decode("#696969"));
                cells[j].setBorderWidth(1.4f);
                cells[j].setHorizontalAlignment(Element.ALIGN_CENTER);
            }

            // DATA ROW
            PdfPCell cell;
            // Index of the data row, used only for striping.
            int position=0;
            for(ContactEntry item : contactList) {
                if(nameCheck.isChecked()) {
                    cell = new PdfPCell(new Phrase(item.getName()));
                    // A lone name column is centred; with other columns beside it, names sit on
                    // the left with 5 points of padding.
                    if(columnCount==1)
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    else
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingLeft(5);
                    // Even rows (0, 2, 4 …) get a grey fill and odd rows stay white, giving
                    // alternating stripes.
                    if (position % 2 == 0)
                        cell.setBackgroundColor(decode("#C0C0C0"));
                    table.addCell(cell);
                }
                // Number and type always appear together, keeping each row at columnCount cells.
                if(numberCheck.isChecked()) {
                        cell = new PdfPCell(new Phrase(item.getNumber()));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        if (position % 2 == 0)
                            cell.setBackgroundColor(decode("#C0C0C0"));
                        table.addCell(cell);
                        cell = new PdfPCell(new Phrase(item.getType()));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        if (position % 2 == 0)
                        cell.setBackgroundColor(decode("#C0C0C0"));
                        table.addCell(cell);
                    }
                // In phone mode the email is the contact's first address or "-" when none was
                // found.
                if(emailCheck.isChecked()) {
                        cell = new PdfPCell(new Phrase(item.getEmail()));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        if(position%2 == 0)
                            cell.setBackgroundColor(decode("#C0C0C0"));
                        table.addCell(cell);
                }
                    // Advanced once per contact regardless of which columns are shown, so striping
                    // follows rows.
                    position++;
                }
            // The table is added only after every row is built; an exception in the loop above
            // skips it.
            document.add(table);
        }
        catch(Exception e){
            // Errors go to standard output only; the user still gets a PDF without the table.
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // Only the generate button is handled; other views that share this listener do nothing.
        if (v.getId() == R.id.generatePDF) {
            // A second tap while a run is active shows a wait message and starts nothing.
            if (generating) {
                showMessage(getString(R.string.wait), true);
                return;
            }
            startGeneration();
        }

    }

    /**
     * Validates the file name and column choice, works out columnCount and emailMode, and hands
     * off to the permission check. It is also called again from onRequestPermissionsResult, so it
     * must be safe to repeat.
     */
    private void startGeneration(){
        //Reset all Variables
        columnCount = 0;
        emailMode = false;

        // Trims the input and strips non-word characters; for example "my report.v2" becomes
        // "myreportv2". An input made only of such characters becomes empty and is rejected below.
        String tempFileName=fileNameInput.getText().toString().trim();
        tempFileName=tempFileName.replace("\\.","");
        tempFileName=tempFileName.replaceAll("\\W","");
        // On an empty name the field gets focus and an error icon, and the run stops before any
        // counting.
        if(tempFileName.length()>0)
            fileName=tempFileName;    //Filename is valid
        else{
            fileNameInput.requestFocus();
            fileNameInput.setError(getString(R.string.incorrect_fileName),ContextCompat.getDrawable(getApplicationContext(),R.drawable.error_icon));
            return;
        }
        //Get Columns Selected By User
        if(nameCheck.isChecked())
            columnCount++;
        // Counting for name 1, number 2, email 1: all three ticked gives 4, number alone gives 2.
        if(numberCheck.isChecked())
            columnCount+=2;
        if(emailCheck.isChecked())
            columnCount++;

        //Validation
        if(!nameCheck.isChecked() && !numberCheck.isChecked() && !emailCheck.isChecked()) {
            // With no column ticked, the error text goes on the name box and empty errors on the
            // others. The change listener is attached to all three so that ticking any of them
            // clears the errors.
            nameCheck.setError(getString(R.string.chose_option));
            numberCheck.setError("");
            emailCheck.setError("");
            nameCheck.setOnCheckedChangeListener(checkedChangeListener);
            numberCheck.setOnCheckedChangeListener(checkedChangeListener);
            emailCheck.setOnCheckedChangeListener(checkedChangeListener);
            return;
        }
        // Ticking email switches loading to the contact-by-contact walk in loadContactsFromEmails.
        emailMode=emailCheck.isChecked();
        // The error listener is no longer needed on these two; emailCheck keeps it because it also
        // controls the unlinked-emails box.
        nameCheck.setOnCheckedChangeListener(null);
        numberCheck.setOnCheckedChangeListener(null);
        // Permission checks and loading come only after validation, so the background task can
        // rely on a valid fileName and columnCount.
        checkPermissionAndCollect();
    }


    /**
     * Requests READ_CONTACTS with request code 1 when it is missing on Android 6.0 and above; the
     * result returns through onRequestPermissionsResult. Otherwise it locks the form, shows the
     * loading dialog and starts collection on the thread pool.
     */
    @SuppressLint("RestrictedApi")
    private void checkPermissionAndCollect(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            return;
        }
        // Set before the task starts so that a quick second tap is already rejected by onClick.
        generating=true;
        nameCheck.setClickable(false);
        numberCheck.setClickable(false);
        emailCheck.setClickable(false);
        sendEmailCheck.setClickable(false);
        unlinkedEmailsCheck.setClickable(false);
        generateButton.setBackgroundResource(R.drawable.round_shape_selected);
        showLoadingDialog("");
        CollectContactsTask collectTask = new CollectContactsTask(getApplicationContext());
        collectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    ///////////////////////////
    //*****ASYNC TASK*****//
    //////////////////////////

    private class CollectContactsTask extends AsyncTask<Void, Void, Void> {

        private CollectContactsTask(Context context) {

        }

        /**
         * Runs off the main thread, so the button label change is posted to the UI thread. The
         * chosen loader also builds the PDF and opens the viewer before this returns.
         */
        protected Void doInBackground(Void... params) {
            runOnUiThread(new Runnable() {
                public void run() {
                    generateButton.setText(getString(R.string.collecting_data));
                }
            });
            // emailMode was fixed in startGeneration before the task started.
            if(emailMode)
                loadContactsFromEmails();
            else if(!emailMode)
                loadContactsFromPhone();
            return null;
        }
        /**
         * Restores the button text, background and clickability, re-enables every checkbox, clears
         * generating and dismisses the loading dialog. The field is nulled so the dialog is
         * dismissed only once.
         */
        protected void onPostExecute(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    generateButton.setBackgroundResource(R.drawable.button_default_theme);
                    generateButton.setText(R.string.generate);
                    generateButton.setClickable(true);
                    generating=false;
                    nameCheck.setClickable(true);
                    numberCheck.setClickable(true);
                    emailCheck.setClickable(true);
                    sendEmailCheck.setClickable(true);
                    unlinkedEmailsCheck.setClickable(true);
                    if(loadingDialog!=null){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            });

        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    ///////////////////////////
    //Extract All Contacts from Phone//
    //////////////////////////

    protected void loadContactsFromPhone() {
        // Reads each phone row sorted by upper-cased display name and then contact id, turning
        // every row with a number not yet seen into one ContactEntry, then builds the PDF. The
        // same permission check as checkPermissionAndCollect is repeated here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            return;
        }
        // The phones list holds cleaned numbers already added, so duplicates across contacts are
        // skipped in sort order.
        contactList = new ArrayList<>();
        List<String> phones = new ArrayList<>();

        // Upper-casing the name in the sort makes the order ignore letter case.
        @SuppressLint("Recycle") Cursor phones1 = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                "UPPER(" + android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") ASC"+","+ ContactsContract.CommonDataKinds.Photo.CONTACT_ID +" ASC");

        while (phones1.moveToNext()) {
            try {
                ContactEntry contact = new ContactEntry();
                String contactId = phones1.getString(phones1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String phoneName1 = phones1.getString(phones1.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones1.getString(phones1.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Strips spaces, plus signs and dashes before comparing, so "+1 555-0100" and "1
                // 5550100" both become "15550100" and count as the same number.
                String phonNumberCleaned = phoneNumber.replaceAll("\\s+", "").replaceAll("\\+", "").replaceAll("-", "");

                // A repeated number is dropped before any email lookup, so only the first row with
                // that number is kept.
                if (phones.contains(phonNumberCleaned))     // Check if the number is alreday present
                    continue;
                phones.add(phonNumberCleaned);

                // STARRED is stored as text: 1 marks a favourite and 0 does not.
                String isFavourite = phones1.getString(phones1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));  // Integer data or it : 1 - favourite, 0 - non favourite
                String mobileType = phones1.getString(phones1.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE));
                //Retreive Email by ContactId
                String phoneEmail = "-";
                // Looks up the contact's emails by id and keeps only the first; "-" remains when
                // there is none or the lookup fails. The cursor is closed in every case.
                @SuppressLint("Recycle") Cursor cursor = null;
                try{
                    cursor= getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[]{contactId},null);
                    if(cursor.moveToFirst())
                        phoneEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                catch(Exception e){}
                finally{ if(cursor!=null) cursor.close(); }

                // Initials come from the first letter of the first one or two words; "Anna Maria
                // Lopez" gives "AM". A blank or null name throws here, and the outer catch drops
                // that row.
                String[] nameWords= phoneName1.split("\\s+");

                String initials=String.valueOf(nameWords[0].charAt(0));  //First Letter
                if(nameWords.length>1)
                    initials+=String.valueOf(nameWords[1].charAt(0));    //First Letter's of first two words


                // Type codes not matched below, including the mobile type, keep the "Mobile"
                // label.
                String phoneType = "Mobile";
                // A TYPE that is not an integer throws here, and the whole row is skipped by the
                // outer catch.
                switch (Integer.parseInt(mobileType)) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        phoneType = "Custom";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneType = "Home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        phoneType = "Work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        phoneType = "Fax Work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        phoneType = "Fax Home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        phoneType = "Pager";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        phoneType = "Work Mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        phoneType = "CallBack";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                        phoneType = "Assistant";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        phoneType = "Others";
                        break;
                    default:
                        break;
                }

                contact.setInitials(initials);  //Initials
                contact.setStarred(isFavourite);   //Favourite
                contact.setName(phoneName1);    //Name
                contact.setEmail(phoneEmail);   //Email
                // The contact id must parse as an int; a failure skips the row.
                contact.setId(Integer.parseInt(contactId));  //Id
                contact.setNumber(phoneNumber);        //Number
                contact.setType(phoneType);     //Number Type
                contactList.add(contact);
            } catch (Exception  e) {
                System.out.print(e.getMessage());
                System.out.print(" ");
            }
        }
        // The cursor is closed before the PDF is built from the finished contactList. createPdf
        // failures are swallowed here because createPdf reports its own errors.
        if(!phones1.isClosed())
            phones1.close();

        //Generate PDF Now
        try{createPdf();}catch(Exception e){}

    }


    ///////////////////////////
    //Extract All Contacts from Email is Present//
    //////////////////////////

    protected void loadContactsFromEmails() {
        // Walks contacts by upper-cased display name and gives each one the last email found, so
        // the email column can be filled for every row. A contact with phones gets one entry per
        // phone number not yet seen; a contact with no phone is kept only when it has an email and
        // the unlinked-emails box is ticked.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            return;
        }
        // contactList and the seen-numbers list are fresh for this run; the seen list spans all
        // contacts, as in phone mode.
        contactList = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        ContentResolver cr = getContentResolver();
        // Only id, name and the has-phone flag are read from the contacts table; emails and
        // numbers come from follow-up queries per contact.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                null, null, "UPPER("+ContactsContract.Contacts.DISPLAY_NAME+") ASC");
        if (cur != null) {
            while (cur.moveToNext()) {
                ContactEntry contact = new ContactEntry();
                String email = "";
                Boolean hasEmail=false;
                // The id is parsed here, so a non-numeric id would end the whole walk, since this
                // loop has no per-row catch.
                String id = cur.getString(cur.getColumnIndex(BaseColumns._ID));
                contact.setId(Integer.parseInt(id));    //ID

                //NAME
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                //EMAILS
                Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Email.DATA}, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                // Each email overwrites the last, so a contact with several addresses keeps the
                // one the cursor returns last.
                while (emails.moveToNext()) {
                    email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    hasEmail=true;
                }
                // When the display name is just the email address, the name shows as "-" to avoid
                // printing the same text twice.
                if(email.equalsIgnoreCase(name)) name="-";
                contact.setName(name);  //Assign parsed Name to contact Entry
                contact.setEmail(email); //Assign parsed Email to contact Entry

                emails.close();
                // HAS_PHONE_NUMBER above 0 means the contact has at least one phone row to expand.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    //NUMBER
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        ContactEntry ec = new ContactEntry();
                        // Every phone entry of one contact repeats the same name and email, so a
                        // contact with two numbers fills two rows.
                        ec.setEmail(email);    //Same Email for Each Instance
                        ec.setName(name);   //Same Name for Each Instance

                        String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String phonNumberCleaned = phoneNumber.replaceAll("\\s+", "").replaceAll("\\+", "").replaceAll("-", "");

                        // The duplicate check happens before the entry is added; an entry built
                        // for a duplicate number is discarded.
                        if (phones.contains(phonNumberCleaned)) continue;
                        phones.add(phonNumberCleaned);
                        String isFavourite = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
                        // Integer data or it : 1 - favourite, 0 - non favourite
                        String mobileType = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        String phoneType = "Mobile";

                        // Unlike phone mode, a bad TYPE value here falls back to "Others" and
                        // keeps the row.
                        try {
                            switch (Integer.parseInt(mobileType)) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                    phoneType = "Custom";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    phoneType = "Home";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    phoneType = "Work";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                    phoneType = "Fax Work";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                    phoneType = "Fax Home";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                    phoneType = "Pager";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                    phoneType = "Work Mobile";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                    phoneType = "CallBack";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                    phoneType = "Assistant";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                    phoneType = "Others";
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            phoneType = "Others";
                        }

                        ec.setType(phoneType);
                        ec.setStarred(isFavourite);
                        ec.setNumber(phoneNumber);
                        contactList.add(ec);
                    }
                    pCur.close();
                }
                else if(hasEmail && unlinkedEmailsCheck.isChecked()){ //Has email but not number
                    // This entry carries an id, name and email but no number, type or starred
                    // value.
                    contactList.add(contact);
                }
            }
        }

        // The cursor may be null when the query fails; the PDF is still built from whatever was
        // collected.
        if(cur != null && !cur.isClosed())
            cur.close();
        //Generate PDF Now
        try{createPdf();}catch(Exception e){}
    }


    ////////Async Task End//////////



    //******************PDF Generation Code***************************//
    //Fonts
    private static Font titleFont = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);
    /**
     * Fonts are static, so every instance and every PDF shares the same objects.
     */
    private static Font smallTitleFont = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
    private static Font dateFont = new Font(Font.TIMES_ROMAN, 9, Font.ITALIC);
    private static Font footerFont = new Font(Font.TIMES_ROMAN, 7, Font.ITALIC);

    //Header Fonts
    private static Font h1=new Font(Font.TIMES_ROMAN,13,Font.BOLDITALIC,decode("#00979D"));
    /**
     * h1 to h3 use a teal colour and t1 to t3 black, in descending sizes.
     */
    private static Font h2=new Font(Font.TIMES_ROMAN,12,Font.ITALIC,decode("#00979D"));
    private static Font h3=new Font(Font.TIMES_ROMAN,7,Font.ITALIC,decode("#00979D"));

    //Data Fonts
    private static Font t1=new Font(Font.TIMES_ROMAN,13,Font.BOLDITALIC,decode("#000000"));
    private static Font t2=new Font(Font.TIMES_ROMAN,12,Font.ITALIC,decode("#000000"));
    private static Font t3=new Font(Font.TIMES_ROMAN,7,Font.ITALIC,decode("#000000"));
    /**
     * Writes the PDF to the app cache directory, optionally offers it by email, and opens
     * PDFViewer with the path in the "filePath" extra. It runs on the background thread, so UI
     * changes are posted.
     */
    private void createPdf(){

        // Local Runnable that updates the button label on the UI thread.
        class RunOnUI implements Runnable{
            @Override
            public void run() {
                generateButton.setText(getString(R.string.generating));
            }
        }

        // Created before the try so the catch block has a document to close.
        Document d= new Document();
        try {
            this.runOnUiThread(new RunOnUI());
            // The timestamp suffix keeps names unique; "myreport" becomes something like
            // myreport1700000000000.pdf.
            File file = new File(getApplicationContext().getCacheDir(), fileName.trim()+String.valueOf(System.currentTimeMillis()) + ".pdf");
            d = new Document();
            // The writer must be attached before open(), and content can be added only between
            // open() and close().
            PdfWriter.getInstance(d, new FileOutputStream(file));
            d.open();
            // Sections are written top to bottom in call order: metadata, header, contacts table,
            // footer.
            addMetadata(d);     // Add Meta Data
            addHeader(d);       // Add Header
            addContactsTable(d);
            addFooter(d);       // Footer
            d.close();
            // The email chooser starts before the viewer, so both activities are launched when
            // sending is ticked.
            if(sendEmailCheck.isChecked())
                shareByEmail(file);
            Intent pdfViewerIntent=new Intent(this,PDFViewer.class);    //Open Viewer
            pdfViewerIntent.putExtra("filePath",file.toString());
            startActivity(pdfViewerIntent);
        } catch (Exception e) {
            // Any failure closes the document and shows the exception message as a long Toast on
            // the UI thread.
            d.close();
            runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
    /**
     * Adds count paragraphs holding a single space, each acting as a blank line.
     */
    private static void addSpacing(Paragraph d,int count){
        for(int i=0;i<count;i++)
            d.add(new Paragraph(" "));
    }
    /**
     * Sets title, subject and keywords from string resources, plus a fixed author and creator.
     */
    private void addMetadata(Document document) {
        document.addTitle(getString(R.string.app_name));
        document.addSubject(getString(R.string.report_title));
        document.addKeywords(getString(R.string.app_name));
        document.addAuthor("Example Studio");
        document.addCreator("Example Studio");
    }
    /**
     * Non-premium users get a logo, a report title and a disclaimer above the shared "contacts"
     * title. The single-column table holding those titles is added after the logo, followed by a
     * date line and one blank line.
     */
    private void addHeader(Document document){
        float[] colsWidth={3f};
        PdfPTable table = new PdfPTable(colsWidth);
        // Premium status is checked each time a PDF is built.
        if(!PremiumChecker.isPremium(getApplicationContext())) {    //Non-premium User

            //Show Logo
            Image image2 = null;
            try {
                // The drawable is re-encoded as PNG bytes because the PDF Image is built from
                // bytes; PNG is lossless, so the quality value has no effect.
                Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.contact_pdf1)).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                image2 = Image.getInstance(stream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Scaled to fixed absolute points, 65 wide by 75 high, whatever the source size.
            image2.scaleAbsolute(65f, 75f);
            image2.setAlignment(Image.ALIGN_CENTER);
            document.add(image2);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.setWidthPercentage(100f);

            PdfPCell titleCell = new PdfPCell(new Paragraph(getString(R.string.report_title), titleFont));
            titleCell.setBorder(Rectangle.NO_BORDER);
            titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(titleCell);

            PdfPCell disclaimerCell = new PdfPCell(new Paragraph(getString(R.string.disclaimer), footerFont));
            disclaimerCell.setBorder(Rectangle.NO_BORDER);
            disclaimerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(disclaimerCell);

            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
        }
        // Added for every user, as the last row of the title table.
        PdfPCell smallTitle = new PdfPCell(new Paragraph(getString(R.string.contacts), titleFont));
        smallTitle.setBorder(Rectangle.NO_BORDER);
        smallTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(smallTitle);

        document.add(table);

        //Date Paragraph
        Paragraph p1 = new Paragraph();
        // Date.toString() gives the device's current time in its default format.
        p1.add(new Paragraph(""+new Date(),dateFont));
        addSpacing(p1,1);
        document.add(p1);
    }

    /**
     * A blank line and then three small italic notes after the table.
     */
    private void addFooter(Document document){
        document.add(Chunk.NEWLINE);
        document.add(new Paragraph("* Error and omission expected",footerFont));
        document.add(new Paragraph("** Example Studio is not responsible for any kind of data loss",footerFont));
        document.add(new Paragraph("** User is full and only owner of his data",footerFont));
    }


    //////////////////////////////
    //******ALERT DIALOGS*****//
    //////////////////////////////

    private void showOutputFileDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogueView = inflater.inflate(R.layout.where_output_file,null);

        TextView temp = dialogueView.findViewById(R.id.filePathTemp);
        // Shows the cache directory path, which is where createPdf writes files.
        temp.setText(getCacheDir().getAbsolutePath());
        builder.setView(dialogueView);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.savedFilePath));
        builder.setIcon(R.drawable.ic_info);

        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    ////////   Email Dialog   ////////

    private void shareByEmail(File result) {
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        // createPdf then catches that and shows the message.
        Uri resultUri=FileProvider.getUriForFile(this, getPackageName()+".provider", result);

        Intent email = new Intent(Intent.ACTION_SEND);

        email.setType("application/pdf");
        // Grants the receiving app temporary read access to the content URI of the file.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
        email.putExtra(Intent.EXTRA_STREAM, resultUri);
        email.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        startActivity(Intent.createChooser(email, "Send email..."));
    }

    /**
     * Counts openings in the "showContact" preference (default 1) for non-premium users. The first
     * opening and openings with the skip flag set use the plain layout; other openings use the ad
     * layout and load an ad one second later. Views are then bound, and the email box listener is
     * attached so the unlinked-emails option follows it.
     */
    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Check if Running First Time
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = sp.edit();
        if(!PremiumChecker.isPremium(getApplicationContext())) {
            // Stored as the current value plus one, so the first opening reads 1 and saves 2.
            int restartCount = sp.getInt("showContact", 1);
            spe.putInt("showContact", restartCount + 1).apply();
            if (restartCount != 1) {
                // When the skip flag is set, one opening uses the plain layout and the flag is
                // reset to false, so the next opening shows the ad again.
                if (AppPreferenceHelper.shouldSkipNativeAd(this)) {
                    try {
                        setContentView(R.layout.contacts);
                        AppPreferenceHelper.setSkipNativeAd(this, false);
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    setContentView(R.layout.contacts_native_ads);
                    // The load is posted to the main looper after 1000 ms, so it runs on the UI
                    // thread after layout.
                    new Handler(Looper.getMainLooper()).postDelayed(this::loadNativeAd, 1000);
                }
            } else {
                setContentView(R.layout.contacts);
            }
        }
        else{   //Pro User
            setContentView(R.layout.contacts);
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        nameCheck = findViewById(R.id.nameCheck);
        numberCheck = findViewById(R.id.numberCheck);
        emailCheck = findViewById(R.id.emailCheck);
        // Attached from the start only to emailCheck, because it shows or hides the
        // unlinked-emails box.
        emailCheck.setOnCheckedChangeListener(checkedChangeListener);
        AppCompatCheckBox timeStampCheck = findViewById(R.id.timeStampCheck);
        sendEmailCheck = findViewById(R.id.sendEmail);
        unlinkedEmailsCheck = findViewById(R.id.unlinkedEmails);
        // Starts unclickable; the listener enables it only while email is ticked.
        unlinkedEmailsCheck.setClickable(false);
        generateButton = findViewById(R.id.generatePDF);
        generateButton.setOnClickListener(this);

        fileNameInput = findViewById(R.id.input_fileName);

        columnCount=0;
        fileName="";

        // shouldUseToast returns true as written, so showMessage takes the Toast branch.
        useToast = shouldUseToast();
        //TOOLBAR
        Toolbar mToolBar = findViewById(R.id.toolBar);
        // Toolbar setup errors are ignored so the screen still opens without the action bar.
        try{
            mToolBar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorWhite));
            setSupportActionBar(mToolBar);
            getSupportActionBar().setTitle("Contacts to PDF");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        catch(Exception e){

        }
    }
    /**
     * Shared change listener: a tick clears the validation errors and detaches it from name and
     * number. On emailCheck it also shows and enables the unlinked-emails box, or hides, disables
     * and unticks it.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                nameCheck.setError(null);
                numberCheck.setError(null);
                emailCheck.setError(null);
                // emailCheck keeps this listener so that later toggles still drive the
                // unlinked-emails box.
                nameCheck.setOnCheckedChangeListener(null);
                numberCheck.setOnCheckedChangeListener(null);
            }
            switch(buttonView.getId()){

                // An email untick also unticks unlinked emails, so a hidden box cannot change the
                // email-mode result.
                case R.id.emailCheck: if(isChecked){
                    unlinkedEmailsCheck.setClickable(true);
                    unlinkedEmailsCheck.setVisibility(View.VISIBLE);
                }
                    if(!isChecked) {
                        unlinkedEmailsCheck.setClickable(false);
                        unlinkedEmailsCheck.setChecked(false);
                        unlinkedEmailsCheck.setVisibility(View.INVISIBLE);
                    }break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns true without inflating a menu here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    /**
     * Home finishes the activity and then returns false; the files item opens the cache-path
     * dialog and returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:finish();
                break;
            case R.id.whereIsMyFiles: showOutputFileDialog();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles request code 1 from the permission requests above: on grant it reruns
     * startGeneration, so the tap the user made is carried out; on denial it shows a short Toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our original  requests
        // If the request is cancelled, the result arrays are empty.
        if (grantResults == null || grantResults.length < 1)
            return;

        // An empty grant array means the request was cancelled, and it was already returned from
        // above.
        switch (requestCode) {
            case 1: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGeneration();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.readContacts_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Returns true in every case as written, which fixes useToast to true.
     */
    private Boolean shouldUseToast(){
        boolean show = true;

        if(show)
            return true;

        return false;
    }

    /**
     * Toast when useToast is set; otherwise a long Snackbar on the coordinator layout with white
     * text on red for errors or on the selection colour otherwise.
     */
    private void showMessage(String message, boolean isError) {
        if (useToast) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        else {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            view.setPadding(0, 0, 0, 0);

            TextView textView = view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(isError?ContextCompat.getColor(getApplicationContext(), R.color.colorRed)
                    : ContextCompat.getColor(getApplicationContext(),R.color.buttonSelection));
            snackbar.show();
        }
    }

    /**
     * Builds and shows a transparent dialog holding the animation layout and keeps it in
     * loadingDialog so onPostExecute can dismiss it.
     */
    private void showLoadingDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
        LayoutInflater inflater = this.getLayoutInflater();
        View v = inflater.inflate(R.layout.generic_alert_dialogue, null);
        LottieAnimationView genericAlertAnimation = v.findViewById(R.id.genericAlertAnimation);
        builder.setView(v);
        // Cancelable, so the user can close it early; onPostExecute still checks it for null
        // before dismissing.
        builder.setCancelable(true);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    //******************NATIVE ADS***************************//

    private void loadNativeAd() {
        // Requests one native ad with square media and muted video; a loaded ad goes to
        // showNativeAd, and a failure hides the loading image.
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.app_native_ad));
        builder.forNativeAd(this::showNativeAd);

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();

        builder.withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(1)
                .setVideoOptions(videoOptions).build());
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String error =
                        String.format(
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(),
                                loadAdError.getCode(),
                                loadAdError.getMessage());
                // The formatted error text is built but only the placeholder image changes on
                // failure.
                findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Takes ownership of a loaded ad: it destroys the ad right away if the activity is ending,
     * otherwise replaces and destroys any earlier ad and shows the new one in the placeholder
     * frame.
     */
    private void showNativeAd(NativeAd nativeAd) {
        // isDestroyed() exists only from API 17, so older devices treat the activity as not
        // destroyed.
        boolean isDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : false;
        if (isDestroyed || isFinishing() || isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }
        // Only one ad is kept at a time; the old one is destroyed before the field is overwritten.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
        FrameLayout frameLayout =
                findViewById(R.id.fl_adplaceholder);
        NativeAdView adView =
                (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_short, null);
        populateAdView(nativeAd, adView);
        frameLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Registers each asset view with the ad view, then fills them; assets the ad lacks are hidden.
     * Icons use GONE, the other assets INVISIBLE so layout space is kept.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById((R.id.ad_headline)));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        // Body, call to action, price, store, rating and advertiser are optional; a null value
        // hides that view.
        if(nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
        }
        if(nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if(nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        }
        else {
            ((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if(nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView)adView.getPriceView()).setText(nativeAd.getPrice());
        }
        if(nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView)adView.getStoreView()).setText(nativeAd.getStore());
        }
        if(nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        }
        else {
            ((RatingBar)adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if(nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        }
        else {
            ((TextView)adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // Called after all asset views are set so the SDK can track clicks and impressions on
        // them.
        adView.setNativeAd(nativeAd);
        // Video callbacks are attached only when the media actually contains video.
        VideoController vc = nativeAd.getMediaContent().getVideoController();
        if(vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Releases the held ad before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if(nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }
}
