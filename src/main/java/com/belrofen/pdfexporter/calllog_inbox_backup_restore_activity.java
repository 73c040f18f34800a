/*
 * Backs up the device's SMS messages to an XML file in the app cache directory, and restores
 * messages from a chosen XML file into the system SMS store. For a backup, a background task reads
 * the SMS provider into smsList, serializes it and passes the file path to
 * BackupCreatedSuccessFully. For a restore, a picked file is validated first, then parsed into the
 * same list, and each record is inserted into the inbox or sent folder. Restoring needs READ_SMS
 * and needs this app to be the default SMS handler, so the flow detours through permission and
 * role requests and resumes from their callbacks. Request codes 1, 3, 6 and 999 link each request
 * to the place where the flow resumes.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import model.MessageRecord;
import helpers.AppPreferenceHelper;
import premium.PremiumChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * The activity is the click listener for its buttons, and onClick dispatches on the view id.
 */
public class calllog_inbox_backup_restore_activity  extends AppCompatActivity implements View.OnClickListener {
    /**
     * Package of the SMS app that was the default before this screen asked for the role. It stays
     * empty until startRestore finds another handler, and onBackPressed uses it to hand the role
     * back.
     */
    String defaultSmsPackage = "";

    private String selectedFileName = null;
    /**
     * Set only after validateBackupFile accepts the picked file. startRestore refuses to run while
     * it is null, and parseSmsBackup reads the file again through it.
     */
    private Uri selectedFileUri = null;

    /**
     * Sanitized name typed by the user. writeBackupFile uses it as the file name prefix, before
     * the timestamp.
     */
    private String backupFileName = "";
    /**
     * Static, so every instance of this activity shares it. It is set to false just before a
     * result screen is started.
     */
    static boolean resultShown = true;
    /**
     * Only ever assigned false in this class, so showMessage always takes the Snackbar path.
     */
    private boolean useToastMessages = false;
    private Button backupButton, restoreButton, chooseFileButton, validateFileButton;
    private TextView statisticsText, filePathText,dialogTitle;
    private CoordinatorLayout coordinatorLayout;
    private EditText fileNameInput;
    /**
     * Number of chat elements found by the last successful validation. The file label shows it
     * when no display name is available.
     */
    private Integer smsCount;
    /**
     * Written by the backup task on its worker thread and read in onPostExecute. startBackup
     * presets it to true, but doInBackground resets it to false before doing any work.
     */
    private Boolean backupSuccess = false;
    /**
     * True from startBackup until BackupSmsTask.onPostExecute, and onClick refuses a second backup
     * while it is set. RestoreSmsTask also clears it when it finishes.
     */
    private Boolean isBackingUp = false;
    private Boolean restoreReady = false;
    /**
     * Failure text from writeBackupFile or from the task's catch block. onPostExecute shows it in
     * the error dialog and then clears it.
     */
    private String statusMessage = "";
    private String backupFilePath = null;
    /**
     * Shared working list. loadSmsMessages replaces it with the device messages for a backup, and
     * RestoreSmsTask replaces it with the records parsed from the file, so its contents come from
     * whichever task ran last.
     */
    private List<MessageRecord> smsList;
    /**
     * Restore progress dialog. startRestore creates it, RestoreSmsTask updates its message, and it
     * is set to null when dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * Loading dialog built by showLoadingDialog. BackupSmsTask.onPostExecute dismisses it and sets
     * it to null.
     */
    private AlertDialog alertDialog;
    /**
     * Binds the buttons to this activity as click listener, sets up the toolbar and shows the
     * SMS-only notice on every creation, including recreation after rotation. Failures during
     * toolbar setup are swallowed, so the screen still opens without an action bar.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_backup_restore);
        // Starts as an empty list rather than null, so smsList.size() works in writeBackupFile and
        // onPostExecute even if loadSmsMessages returns early without loading anything.
        smsList = new ArrayList<>();
        backupButton =  findViewById(R.id.smsBackUpButton_xml);
        chooseFileButton =  findViewById(R.id.smsRestoreChooseFile_xml);
        validateFileButton =  findViewById(R.id.smsRestoreValidateFile_xml);
        restoreButton = findViewById(R.id.smsRestoreRestoreFile_xml);
        statisticsText = findViewById(R.id.backupStatistics);
        filePathText = findViewById(R.id.smsRestoreFile);
        backupButton.setOnClickListener(this);
        chooseFileButton.setOnClickListener(this);
        validateFileButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        useToastMessages = false;
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        fileNameInput = findViewById(R.id.input_fileName);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.smsBackupRestore));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }catch(Exception ex){}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(calllog_inbox_backup_restore_activity.this);
        SharedPreferences.Editor editor = prefs.edit();
        // For a non-premium user, clears the skip-native-ad flag if it is set. onAlertCloseClicked
        // repeats the same reset.
        if(!PremiumChecker.isPremium(getApplicationContext()) && AppPreferenceHelper.shouldSkipNativeAd(this)) {
            AppPreferenceHelper.setSkipNativeAd(this, false);
        }
        showOnlySmsBackupNotice();
        // Any edit of the file name hides the previous backup statistics, so old figures disappear
        // as soon as the name changes.
        fileNameInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                statisticsText.setText("");
                statisticsText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The upgrade menu is inflated only for non-premium users. Returning true shows the menu in
     * both cases, so it is empty for premium users.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            this.getMenuInflater().inflate(R.menu.be_premium_menu, menu);
        }
        return true;
    }

    /**
     * Explains the expected file before the picker opens, and Proceed routes through
     * onProceedClicked to openFilePicker. Any exception while building the dialog is swallowed,
     * and in that case the picker does not open.
     */
    private void showRestoreInfoDialog(){
        try {
            androidx.appcompat.app.AlertDialog.Builder mdalertDialog_info = new androidx.appcompat.app.AlertDialog.Builder(calllog_inbox_backup_restore_activity.this, R.style.AppCompatAlertDialogStyle);
            mdalertDialog_info.setTitle("SMS Restore Process");
            mdalertDialog_info.setIcon(R.drawable.ic_info);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString instructionText = new SpannableString("Please Choose SMS Backup file (XML) created with E2PDF");
            instructionText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.bpDark_gray)), 0, instructionText.length(), 0);
            builder.append(instructionText);
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name);
            SpannableString folderText = new SpannableString(folderPath);
            folderText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.bg_msg_you)), 0, folderText.length(), 0);
            builder.append(folderText);
            mdalertDialog_info.setMessage("Please Choose SMS Backup file (XML) created with E2PDF");
            mdalertDialog_info.setPositiveButton(R.string.proceed, (dialog2, which) -> onProceedClicked(dialog2, which));
            mdalertDialog_info.show();
        }catch(Exception ex){}
    }
/**
 * Fills smsList with every message in the SMS provider, oldest first. On Android 6.0 and later, if
 * READ_SMS is missing, it only requests the permission with code 1 and returns, leaving smsList as
 * it was. A null cursor makes the loop throw, the outer catch prints the error, and the new list
 * stays empty.
 */
public void loadSmsMessages() {
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if(checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED){}else{
            requestPermissions(new String[]{
                    Manifest.permission.READ_SMS }, 1);
            return;
        }
    }
    smsList = new ArrayList<>();
    Set<String> uniqueMessages = new HashSet<>();
    Uri myMessage = Uri.parse("content://sms");
    ContentResolver cr = getContentResolver();
    // Columns are read back by position, so the getString indices below must match this projection
    // order: 0 thread_id, 1 address, 2 date, 3 body, through 8 service_center.
    Cursor c = cr.query(myMessage, new String[]{"thread_id", "address", "date" , "body","type","read","person","seen","service_center"}, null, null, "date ASC");
    
 
    try {
        while (c.moveToNext()) {
            // A row that fails to map is skipped, and the loop continues with the next one.
            try {
                // A null body becomes an empty string. Each literal two-character sequence of a
                // backslash followed by n is replaced with a CRLF line break.
                String msgData = Objects.toString(c.getString(3), "").replace("\\n", "\r\n");
                MessageRecord smsMessageRecord = new MessageRecord();
                smsMessageRecord.setThreadId(c.getString(0));
                smsMessageRecord.setAddress(c.getString(1));
                smsMessageRecord.setDate(c.getString(2));
                smsMessageRecord.setBody(msgData);
                smsMessageRecord.setType(c.getString(4));
                smsMessageRecord.setRead(c.getString(5));
                smsMessageRecord.setPerson(c.getString(6));
                smsMessageRecord.setSeen(c.getString(7));
                smsMessageRecord.setServiceCenter(c.getString(8));
                smsList.add(smsMessageRecord);
            } catch (Exception e) {

            }
        }
    } catch (Exception e) {
        System.out.println(e);
    } finally {
        // Runs on every path, including when the query returned no cursor at all.
        if (c != null) {
            if (!c.isClosed()) {
                c.close();
            }
        }
    }
}
    public boolean insertSms(MessageRecord sms_, String whichFolder) {
        boolean status = false;
        try {
            // Thread id, service center and status from the record are not copied into the values.
            ContentValues values = new ContentValues();
            values.put("address", sms_.getAddress());
            values.put("body", sms_.getBody());
            values.put("date", sms_.getDate());
            values.put("type", sms_.getType());
            values.put("person", sms_.getPerson());
            values.put("seen", sms_.getSeen());
            values.put("read", sms_.getRead());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri smsFolder = Telephony.Sms.Sent.CONTENT_URI;
                Uri smsFolderToBeAssigned = null;
                if (whichFolder.equals("inbox")) {
                    smsFolderToBeAssigned = Telephony.Sms.Inbox.CONTENT_URI;
                } else {
                    smsFolderToBeAssigned = smsFolder;
                }
                getContentResolver().insert(smsFolderToBeAssigned, values);
            } else {
                getContentResolver().insert(Uri.parse("content://sms/" + whichFolder), values);
            }
            status = true;
        } catch (Exception e) {
          
        }
        return status;
    }
    /**
     * Tries to turn a URI into a file system path. Content URIs are resolved by querying the _data
     * column, file URIs by their path, and anything still unresolved goes through
     * UriPathResolver.getPath. Query errors are swallowed and fall through to the resolver, and an
     * exception there makes the method return null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        
        String filePath = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;
            
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                // Throws when the provider has no _data column. The catch then leaves filePath
                // null, so the resolver fallback below runs.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
            } catch (Exception e) {}
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            
            filePath = uri.getPath();
        }
        try {
            if (filePath == null) {
                File urlFile = new File(UriPathResolver.getPath(context,uri));
                filePath = urlFile.getPath();
            }
        }catch(Exception ex){
            return  null;
        }
        return filePath;
    }
    /**
     * Parses the whole text into a DOM. Any parse or configuration error is printed and turned
     * into a null return, and both callers check for null before using the result.
     */
    private static Document parseXml(String data) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        Document doc = null;
        try {
            builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(data)));
        } catch (Exception e) {
            e.printStackTrace();
        }
     
        return doc;
    }
    /**
     * Returns the text of the first descendant element with this tag name, or an empty string when
     * the tag is missing or has no child node. For example, <address>555</address> gives "555".
     * For <address/> the missing child makes the chain throw, and the catch returns "". Only the
     * first child node is read.
     */
    private static String getElementText(String tagName, Element element){
        String value = "";
        try{
            value = element.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
        }catch (Exception ex){
            value = "";
        }
        return value;
    }
  
    /**
     * Shows a one-button result dialog whose icon follows isSuccess. Appending an empty string
     * turns a null msg into the text "null".
     */
    private void showResultDialog(String title, String msg,Boolean isSuccess){
        androidx.appcompat.app.AlertDialog.Builder  mdalertDialog = new androidx.appcompat.app.AlertDialog.Builder(calllog_inbox_backup_restore_activity.this, R.style.AppCompatAlertDialogStyle);
        mdalertDialog.setTitle(title);
        mdalertDialog.setIcon( (isSuccess ? R.drawable.ic_success : android.R.drawable.stat_notify_error));
        mdalertDialog.setMessage(msg + "");
        mdalertDialog.setPositiveButton(R.string.close, (dialog, whichButton) -> onAlertCloseClicked(dialog, whichButton));
        mdalertDialog.show();
    }

    /**
     * Reads the whole URI content as text through the content resolver and appends a newline after
     * every line, so CRLF endings become LF and the result always ends with a newline. A null
     * stream makes requireNonNull throw. Both readers are closed by try-with-resources, and bytes
     * are decoded with the platform default charset.
     */
    private  String readUriText(Uri uri)throws IOException{
            StringBuilder text = new StringBuilder();
            try (InputStream inputStream =
                         getContentResolver().openInputStream(uri)) {
                Objects.requireNonNull(inputStream);
                try (BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream))) {

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                }
            }
        return text.toString();
    }
    /**
     * Reads and parses the picked file and checks that it has the expected structure. Any missing
     * piece causes an exception that the catch turns into false, so the caller sees a plain
     * rejection. On success, smsCount holds the number of chat elements, for example 40 for a
     * backup of 40 messages.
     */
    private Boolean validateBackupFile(Uri fileUri){
        
        try {
            String xmlData = readUriText(fileUri);
            // This case shows its own "No record found" toast, and after the false return
            // onActivityResult also shows "Incorrect file".
            if (xmlData == null || xmlData.length() < 1) {
                    Toast.makeText(getApplicationContext(), "No record found", Toast.LENGTH_LONG).show();
                    return false;
            }else {   
                    Document doc = parseXml(xmlData);
                    if (doc == null) {
                        Toast.makeText(getApplicationContext(), "Error occurred while parsing File data", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    Element rootElement = doc.getDocumentElement();
                    rootElement.normalize();
                    NodeList chatNodes = doc.getElementsByTagName(getString(R.string.backupStringSMS_chat));
                    // Reset before the check, so a previous successful validation cannot carry
                    // over into this result.
                    restoreReady = false;
                    // Only the first chat entry is inspected; a missing entry or thread id fails validation
                    for (int i = 0; i < 1; i++) {
                        Node chatNode = chatNodes.item(0);
                        if (chatNode.getNodeType() == Node.ELEMENT_NODE) {
                            Node threadIdNode = rootElement.getElementsByTagName(getString(R.string.backupStringSMS_threadID)).item(0).getChildNodes().item(0);
                            restoreReady = true;
                            smsCount = chatNodes.getLength();
                        }
                    }
                    
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return restoreReady;
    }
    /**
     * Reads selectedFileUri again and builds one MessageRecord per element named chat. Every field
     * is filled through getElementText, so missing tags become empty strings. An empty or
     * unparsable file yields an empty list after a toast. Any other failure is printed, and
     * whatever was collected so far is returned.
     */
    private List<MessageRecord> parseSmsBackup() {
        MessageRecord smsRecord = null;
        List<MessageRecord> chatList = new ArrayList<>();
        
        try {
            String xmlData = readUriText(selectedFileUri);
            
            if (xmlData == null || xmlData.length() < 1) {
                    Toast.makeText(getApplicationContext(), "No record found", Toast.LENGTH_LONG).show();
                    return new ArrayList<>();
            } 
            else {   
                    Document doc = parseXml(xmlData);
                    if (doc == null) {
                        Toast.makeText(getApplicationContext(), "Error occurred while parsing File data", Toast.LENGTH_LONG).show();
                        return new ArrayList<>();
                    }
                    
                    Element rootElement = doc.getDocumentElement();
                    rootElement.normalize();
                    NodeList nList = doc.getElementsByTagName("chat");
                    for (int i = 0; i < nList.getLength(); i++) {
                        Node chatNode = nList.item(i);
                        if (chatNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) chatNode;
                            // If setting a field throws, the partly filled record is kept and
                            // still added below.
                            try {                            
                                smsRecord = new MessageRecord();
                                smsRecord.setThreadId(getElementText(getString(R.string.backupStringSMS_threadID), eElement));
                                smsRecord.setServiceCenter(getElementText(getString(R.string.backupStringSMS_service_center), eElement));
                                smsRecord.setAddress(getElementText(getString(R.string.backupStringSMS_address), eElement)) ;
                                smsRecord.setSeen(getElementText(getString(R.string.backupStringSMS_seen),  eElement));
                                smsRecord.setPerson(getElementText(getString(R.string.backupStringSMS_person), eElement));
                                smsRecord.setBody(getElementText(getString(R.string.backupStringSMS_messageBody), eElement));
                                smsRecord.setDate(getElementText(getString(R.string.backupStringSMS_messageTime), eElement));
                                smsRecord.setType(getElementText(getString(R.string.backupStringSMS_messageType), eElement));
                                smsRecord.setRead(getElementText(getString(R.string.backupStringSMS_read), eElement));
                                smsRecord.setStatus(getElementText(getString(R.string.backupStringSMS_status), eElement));
                            }catch (Exception ex){
                            }
                        }else {
                            // A non-element node clears the record so nothing is added for it.
                            // After an add, the reference is cleared so the next iteration starts
                            // fresh.
                            smsRecord = null;
                        }
                        if (smsRecord != null) {
                            chatList.add(smsRecord);
                            smsRecord = null;
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatList;
    }
/**
 * Serializes smsList to XML and writes it to name_millis.xml in the app cache directory, storing
 * the path in backupFilePath. It returns false with statusMessage set when the list is empty, when
 * the file already exists, or when any serializer or I/O step throws. For example, name "work" at
 * millis 12345 gives work_12345.xml.
 */
private Boolean writeBackupFile() {
    Boolean status = false;
    try {
        
        if (smsList.size() < 1) {
            statusMessage = "No SMS for Backup";
            return false;
        }
        else {   
            // The millisecond timestamp gives each backup a distinct name, so the exists check
            // below only trips for the same name within the same millisecond.
            String backupFilePrefix = backupFileName.trim() + "_" + String.valueOf(System.currentTimeMillis());
            File backupFile=new File(getApplicationContext().getCacheDir(),backupFilePrefix+".xml");
            if (backupFile.exists()) {
                statusMessage = "File exist with this name,Please Choose different file name";
                return backupSuccess =false;
            }
            backupFilePath = backupFile.toString();
            
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, getString(R.string.backupStringSMS_chatBackUp));
            // Fields written with String.valueOf come out as the text "null" when absent (thread
            // id, body, type, date, read, seen). Fields written with Objects.toString come out
            // empty instead. The restore side reads these strings back as they are.
            for(MessageRecord chat:smsList)
            { 
            try{
                serializer.startTag(null, getString(R.string.backupStringSMS_chat));
                serializer.startTag(null, getString(R.string.backupStringSMS_threadID));
                serializer.text(String.valueOf(chat.getThreadId()));
                serializer.endTag(null, getString(R.string.backupStringSMS_threadID));
                serializer.startTag(null, getString(R.string.backupStringSMS_address));
                serializer.text(Objects.toString(chat.getAddress(), ""));
                serializer.endTag(null, getString(R.string.backupStringSMS_address));
                serializer.startTag(null, getString(R.string.backupStringSMS_messageBody));
                serializer.text(String.valueOf(chat.getBody()));
                serializer.endTag(null, getString(R.string.backupStringSMS_messageBody));
                serializer.startTag(null, getString(R.string.backupStringSMS_messageType));
                serializer.text(String.valueOf(chat.getType()));
                serializer.endTag(null, getString(R.string.backupStringSMS_messageType));
                serializer.startTag(null, getString(R.string.backupStringSMS_messageTime));
                serializer.text(String.valueOf(chat.getDate()));
                serializer.endTag(null, getString(R.string.backupStringSMS_messageTime));
                serializer.startTag(null, getString(R.string.backupStringSMS_read));
                serializer.text(String.valueOf(chat.getRead()));
                serializer.endTag(null, getString(R.string.backupStringSMS_read));
                serializer.startTag(null, getString(R.string.backupStringSMS_status));
                serializer.text(Objects.toString(chat.getStatus(), ""));
                serializer.endTag(null, getString(R.string.backupStringSMS_status));
                serializer.startTag(null, getString(R.string.backupStringSMS_service_center));
                serializer.text(Objects.toString(chat.getServiceCenter(), ""));
                serializer.endTag(null, getString(R.string.backupStringSMS_service_center));
                serializer.startTag(null, getString(R.string.backupStringSMS_person));
                serializer.text(Objects.toString(chat.getPerson(), ""));
                serializer.endTag(null, getString(R.string.backupStringSMS_person));
                serializer.startTag(null, getString(R.string.backupStringSMS_seen));
                serializer.text(String.valueOf(chat.getSeen()));
                serializer.endTag(null, getString(R.string.backupStringSMS_seen));
                serializer.endTag(null, getString(R.string.backupStringSMS_chat));
            }
            catch (Exception ex)   {}
            }
            
            serializer.endTag(null, getString(R.string.backupStringSMS_chatBackUp));
            serializer.endDocument();
            serializer.flush();
            // The whole document is built in memory before the file is created, so a serializer
            // exception above leaves no file on disk.
            String xml = writer.toString();
            
            backupFile.createNewFile();
            try (FileOutputStream f = new FileOutputStream(backupFile)) {
                f.write(xml.getBytes());
            }
            status= true;
        }   
    } catch (Exception e) {
        // The exception message, which is null when the exception has none, is placed directly in
        // front of the fixed error text.
        statusMessage = e.getMessage() + "Error In Creating Backup";
        return backupSuccess = false;
    }
    return  status;
}
    /**
     * Runs the backup off the main thread: it loads the messages, then writes the file, posting
     * button and dialog label changes to the UI thread between the steps. The constructor argument
     * is not stored. Results reach onPostExecute through the activity fields backupSuccess,
     * statusMessage, smsList and backupFilePath.
     */
    private class BackupSmsTask extends AsyncTask<Void, Void, Void> {
        public BackupSmsTask(Context applicationContext) {
        }
        @Override
        protected Void doInBackground(Void... params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backupButton.setText(getString(R.string.collecting_data));
                    // dialogTitle is set by showLoadingDialog, which startBackup calls before it
                    // executes this task.
                    if(dialogTitle != null){
                        dialogTitle.setText("Reading Messages");
                    }
                }
            });
            backupSuccess = false;
            statusMessage = "";
            try {
                loadSmsMessages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backupButton.setText(getString(R.string.creatingBackup));
                        if(dialogTitle != null){
                            dialogTitle.setText("Creating backup");
                        }
                    }
                });
            backupSuccess = writeBackupFile();
            } catch (Exception e) {
                backupSuccess = false;
                statusMessage = "Error In Creating Backup";
                System.out.print("exception");
            }
            System.out.print("");
            return null;        
        }
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
           
        }
        /**
         * Restores the button, clears isBackingUp and closes the loading dialog. On success it
         * opens BackupCreatedSuccessFully with the path and count; otherwise it shows
         * statusMessage in an error dialog. An empty list makes writeBackupFile fail with "No SMS
         * for Backup", so that case ends in the error dialog. Both result fields are cleared at
         * the end so the next run starts fresh.
         */
        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backupButton.setText(R.string.createBackup);
                    backupButton.setClickable(true);
                    backupButton.setBackgroundResource(R.drawable.button_default_theme);
                    statisticsText.setText("");
                    isBackingUp = false;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    if (backupSuccess && (smsList.size() == 0)) {   
                        showResultDialog("SMS Backup", "No SMS for Backup", false);
                    }else if (backupSuccess) {
                       Intent intent = new Intent(getApplicationContext(),BackupCreatedSuccessFully.class);
                       intent.putExtra("CREATED_FILE_PATH", backupFilePath);
                       intent.putExtra("ACTION_TYPE","BACKUP_CREATED");
                       intent.putExtra("ACTION_SUB_TYPE","SMS");
                       intent.putExtra("ITEM_COUNT", smsList.size());
                       resultShown = false;
                        startActivity(intent);
                    } else {   
                        showResultDialog("SMS Backup", statusMessage, false);
                        statisticsText.setText("");
                    }
                    statusMessage = "";
                    backupSuccess = false;
                }
            });
        }
    }

    /**
     * Parses the selected file and inserts each record on a worker thread. It counts successful
     * inserts in successes, which onPostExecute reads to choose between a failure toast and the
     * result screen.
     */
    private class RestoreSmsTask extends AsyncTask<Void, Void, Void> {
        private int successes;
        public RestoreSmsTask(Context applicationContext) {
            
        }
        @Override
        protected Void doInBackground(Void... params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(getString(R.string.readingData));
                }
            });
            smsList = parseSmsBackup();
            
            successes = 0;
            for (int i = 0; i < smsList.size(); i++) {
                // The position is one-based for display, so the third of 40 records shows "3 / 40"
                // after the restoring text.
                final int position = i + 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.restoringData) + " " + String.valueOf(position) + " / " + String.valueOf(smsList.size()));
                    }
                });
                // Type "2", the provider's sent message type, goes to the sent folder. Every other
                // value, including an empty type, goes to the inbox.
                if (insertSms(smsList.get(i), "2".equals(smsList.get(i).getType()) ? "sent" : "inbox")) {
                    successes++;
                }
            }

            return null;
        }
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
           
        }
        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isBackingUp = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Zero successful inserts, which includes an empty or unreadable file, only
                    // shows a toast.
                    if (successes < 1) {
                        Toast.makeText(getApplicationContext(), "Unable to complete SMS restoration process", Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getApplicationContext(),BackupCreatedSuccessFully.class);
                        // Passes the display name of the chosen file rather than a file system
                        // path.
                        intent.putExtra("CREATED_FILE_PATH", selectedFileName);
                        intent.putExtra("ACTION_TYPE","BACKUP_RESTORED");
                        intent.putExtra("ACTION_SUB_TYPE","SMS");
                        intent.putExtra("ITEM_COUNT", successes);
                        resultShown = false;
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void onProceedClicked(DialogInterface dialog, int which){
        openFilePicker("");
    }
    /**
     * Closes the result dialog and, for non-premium users, clears the skip-native-ad flag.
     * Exceptions from the preference helpers are ignored.
     */
    private void onAlertCloseClicked(DialogInterface dialog, int which){
        dialog.dismiss();
        try {
            if (!PremiumChecker.isPremium(getApplicationContext())) {
                if(AppPreferenceHelper.shouldSkipNativeAd(this)) {
                    AppPreferenceHelper.setSkipNativeAd(this, false);
                }
            }
        }catch(Exception ex){}
    }
    /**
     * Opens a chooser for an XML file, and the result returns through onActivityResult. The path
     * argument is not used. When the vendor pick action resolves to an activity, the chooser is
     * built around it and the generic GET_CONTENT intent is added as an extra initial choice;
     * otherwise only the generic intent is offered.
     */
    public void openFilePicker(String path){
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("text/xml");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Samsung's file manager is offered first when it is installed
            Intent intentExtra = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intentExtra.putExtra("CONTENT_TYPE", "text/xml");
            intentExtra.addCategory(Intent.CATEGORY_DEFAULT);
            Intent chooserIntent;
            PackageManager pm = getPackageManager();
            ResolveInfo info = pm.resolveActivity(intentExtra, 0);
            if (info != null) {
                chooserIntent = Intent.createChooser(intentExtra, getString(R.string.chooseBackupFile));
                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[] { intent });
            }
            else{
                chooserIntent= Intent.createChooser(intent, getString(R.string.chooseBackupFile));
            }
            // Code 3 is handled in onActivityResult, which validates the chosen file before
            // accepting it.
            startActivityForResult(chooserIntent, 3);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.",
                    Toast.LENGTH_SHORT).show();
        }
    }

        /**
         * Non-cancelable notice shown from onCreate. Its OK button only closes it.
         */
        private void showOnlySmsBackupNotice() {
        androidx.appcompat.app.AlertDialog.Builder alert_d = new androidx.appcompat.app.AlertDialog.Builder(calllog_inbox_backup_restore_activity.this, R.style.AlertDialogStyleBlue);
        alert_d.setCancelable(false);
        alert_d.setTitle(getResources().getString(R.string.dearUser));
        alert_d.setIcon(R.drawable.ic_info);
        alert_d.setMessage(getResources().getString(R.string.onlySMSBackup)
        );
        alert_d.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert_d.show();
    }

    /**
     * Shows the external storage path joined with the app name in a custom layout. It is opened
     * from the menu and is also the fallback in buttonClicked.
     */
    private void showSavedFilePathDialog() {
        androidx.appcompat.app.AlertDialog.Builder alert_d = new androidx.appcompat.app.AlertDialog.Builder(calllog_inbox_backup_restore_activity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.where_output_file, null);
         ((TextView) dialogView.findViewById(R.id.filePathTemp)).setText(Environment.getExternalStorageDirectory().getAbsolutePath().toString()+ "/" + getString(R.string.app_name));
        alert_d.setView(dialogView);
        alert_d.setCancelable(false);
        alert_d.setTitle(getResources().getString(R.string.savedFilePath));
        alert_d.setIcon(R.drawable.ic_info);
        alert_d.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert_d.show();
    }

    /**
     * Up navigation finishes the activity but returns false. The other known items return true,
     * and unknown ids fall through to false.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        boolean isUpHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return isUpHandled;
            case R.id.feelPremium:
                startActivity(new Intent(calllog_inbox_backup_restore_activity.this, Subscription_Activity.class)); 
                return true;
            case R.id.whereIsMyFiles:
                showSavedFilePathDialog();
                return true;
            default:
                break;
        }
        return isUpHandled;
    }
    /**
     * Entry point for a restore, entered again after each prerequisite is met: a file must be
     * selected, this app must hold the default SMS role, and on Android 6.0 and later READ_SMS
     * must be granted. A missing role saves the current default package and requests the role with
     * code 999; a missing permission requests code 6. Both callbacks call startRestore again, and
     * once everything holds, the progress dialog is shown and RestoreSmsTask runs on the thread
     * pool.
     */
    private void startRestore(){
        if (selectedFileUri == null) {
            Toast.makeText(getApplicationContext(), "Please choose file first", Toast.LENGTH_LONG).show();
            return;
        }
        // Writing SMS requires this app to be the default SMS handler
        String smsPackageName = Telephony.Sms.getDefaultSmsPackage(calllog_inbox_backup_restore_activity.this);
        if ((smsPackageName != null) && (smsPackageName.equals(getPackageName()))) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED){}else{
                requestPermissions(new String[]{
                        Manifest.permission.READ_SMS }, 6);
                return;
            }
        }
        try {
            // If the dialog cannot be created or shown, it is dismissed and set to null, but the
            // restore task is still started below.
            progressDialog = new ProgressDialog(this,R.style.CustomAlertDialogueTransparent);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.performingRestore));
            progressDialog.show();
        } catch (Exception ex) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        new RestoreSmsTask(getApplicationContext())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {   
            // Remembered so that onBackPressed can offer the role back to this package. It may be
            // null when the system reports no default handler.
            defaultSmsPackage = smsPackageName;
            requestDefaultSmsApp();
        }
        
    }
    
    /**
     * Needs READ_SMS on Android 6.0 and later. Without it, the request goes out with code 1 and
     * onRequestPermissionsResult restarts from startBackupWithName. Otherwise it marks the backup
     * as running and shows the loading dialog, which must exist before the task updates
     * dialogTitle, then runs BackupSmsTask on the thread pool.
     */
    private void startBackup(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED){}else{
                requestPermissions(new String[]{
                        Manifest.permission.READ_SMS }, 1);
                return;
            }
        }
        
        backupSuccess = true;
        isBackingUp = true;
        statusMessage = "";
        showLoadingDialog("");
        new BackupSmsTask(getApplicationContext())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Explains the role change before it is requested. Proceed calls startRestore, which performs
     * the role request, and Cancel only closes the dialog.
     */
    private void showChangeDefaultSmsDialog(){
        androidx.appcompat.app.AlertDialog.Builder mdalertDialog = new androidx.appcompat.app.AlertDialog.Builder(calllog_inbox_backup_restore_activity.this,R.style.AppCompatAlertDialogStyle);
        mdalertDialog.setTitle(R.string.changeDefaultSMSHandler);
        mdalertDialog.setIcon(R.drawable.ic_info);
        mdalertDialog.setMessage(R.string.changeSMSHandler);
        mdalertDialog.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                startRestore();
            }
        });
        mdalertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        mdalertDialog.show();
    }
    
    /**
     * Above Android 9 the role is requested through RoleManager, while older versions use the
     * change-default intent naming this package. Both return with code 999, where RESULT_OK
     * resumes startRestore.
     */
    private void requestDefaultSmsApp() {
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
            startActivityForResult(intent, 999);
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
            startActivityForResult(intent, 999);
        }
    }
    
    /**
     * Sanitizes the typed name and starts the backup only when something remains. replaceAll
     * removes every non-word character, so "my backup-1" becomes "mybackup1". A name made only of
     * punctuation is rejected, and an error is shown on the field.
     */
    private void startBackupWithName(){
        String name = fileNameInput.getText().toString().trim().replace("\\.", "").replaceAll("\\W", "");
        if (name.length() > 0) {
            backupFileName = name;
            startBackup();
        }
        else{
            fileNameInput.requestFocus();
            fileNameInput.setError(getString(R.string.incorrect_fileName), ContextCompat.getDrawable(getApplicationContext(), R.drawable.error_icon));
        }
    }
    /**
     * Shows a Toast, or a Snackbar in the coordinator layout whose text background is red for
     * errors and the selection color otherwise.
     */
    private void showMessage(String message, boolean isError){
           if(useToastMessages){
               Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
           }
           else {
               Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
               View sbView = snackbar.getView();
               sbView.setPadding(0, 0, 0, 0);
               TextView textView = sbView.findViewById(R.id.snackbar_text);
               textView.setTextColor(Color.WHITE);
               textView.setBackgroundColor( ContextCompat.getColor(getApplicationContext(), isError ? R.color.colorRed : R.color.buttonSelection));
               snackbar.show();
           }
       }
       
    /**
     * If this screen took the default SMS role, a back press asks to give the role back to the
     * remembered package instead of leaving. A later press finishes once this app no longer holds
     * the role. If the system returns a null default package, the equals call throws and the catch
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(defaultSmsPackage == null || defaultSmsPackage.equals("")) {
            finish();
        }
        else {
            try {
                // Hand the default SMS role back to the app that had it before the restore
                if (Telephony.Sms.getDefaultSmsPackage(calllog_inbox_backup_restore_activity.this).equals(getPackageName())) {
                    Intent smsIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    smsIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsPackage);
                    startActivity(smsIntent);
                } else {
                    finish();
                }
            } catch (Exception ex) {
                finish();
            }
        }
    }

    /**
     * Code 3 handles the file picker: the chosen URI must pass validateBackupFile before it
     * becomes selectedFileUri, and the label shows its display name or, failing that, the chat
     * count. A cancelled picker leaves the previous selection in place. Code 999 resumes the
     * restore only when the role request succeeded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    try {
                        getFilePathFromUri(this, uri);
                        if (!validateBackupFile(uri)) {
                            Toast.makeText(getApplicationContext(),
                                    "Incorrect file", Toast.LENGTH_LONG).show();
                            return;
                        }
                        selectedFileName = UriPathResolver.getFileName(getApplicationContext(), uri);
                        selectedFileUri = uri;
                        filePathText.setText(selectedFileName != null ? selectedFileName : "File selected Successfully with size " + smsCount);
                        restoreReady = false;
                    } catch (URISyntaxException ex) {
                        Toast.makeText(getApplicationContext(), "Incorrect file",
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 999:
                if (resultCode == RESULT_OK) {
                    startRestore();
                }
                break;
                
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       
    }
    /**
     * Tries to open the app folder on external storage in a folder viewer. When no activity
     * handles the resource/folder type, it falls back to the path dialog.
     */
    public void buttonClicked(View view) {
        if (view.getId() == R.id.openDefaultFolder) {
            Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/");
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
     * The restore button goes straight to startRestore only when this app already holds the SMS
     * role; otherwise it shows the explanation dialog first. Any exception thrown by a handler is
     * swallowed.
     */
    @Override
    public void onClick( View v) {
        try {
            switch (v.getId()) {
                case R.id.smsBackUpButton_xml:
                    if(isBackingUp){
                        showMessage(getString(R.string.wait), true);
                        return;
                    }
                    startBackupWithName();
                    break;
                case R.id.smsRestoreChooseFile_xml:
                    showRestoreInfoDialog();
                    break;
                case R.id.smsRestoreRestoreFile_xml:
                    String smsPackageName = Telephony.Sms.getDefaultSmsPackage(calllog_inbox_backup_restore_activity.this);
                    if ((smsPackageName != null) && (smsPackageName.equals(getPackageName()))) {
                        startRestore();
                    } else {
                        showChangeDefaultSmsDialog();
                    }
                    break;
                
                
                default:
                    break;
            }
           
        }catch (Exception ex){
            
        }
    }
    
    /**
     * Resumes the flow that asked for the permission. Code 1 restarts the backup through
     * startBackupWithName, so the name field is read again, and code 6 restarts the restore. An
     * empty grant array is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults != null && grantResults.length >= 1) {
            try {
                if (grantResults.length < 1)
                    return;
                if (requestCode == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startBackupWithName();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.permissionToReadSMS),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                if (requestCode == 6) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startRestore();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.permissionToWriteSMS),
                                Toast.LENGTH_SHORT).show();
                    }
                }
               
            } catch (Exception e) {
            }
        }
    }
    /**
     * Builds the cancelable loading dialog from a custom layout and keeps its title view in
     * dialogTitle so that BackupSmsTask can update the label.
     */
    private void showLoadingDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.generic_alert_dialogue,null);
        LottieAnimationView animationView = dialogView.findViewById(R.id.genericAlertAnimation);
        dialogTitle = dialogView.findViewById(R.id.generic_alert_dialogue_title);
        builder.setView(dialogView);
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }
}
