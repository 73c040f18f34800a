/*
 * Backs up the device call log to an XML file and restores call log entries from such a file. A
 * backup reads the call log rows into callLogEntries on a background task. It serializes them as
 * one element per call, each with number, date, duration and type children, and writes the result
 * into the app cache directory. A restore first has the user pick a file and parses it once to
 * check that it has a callLog element and a phoneNumber element; pressing Restore parses it again
 * and inserts each parsed entry through the call log provider. Both paths ask for their call log
 * permission first, resume from onRequestPermissionsResult, show a progress dialog while their
 * task runs, and open BackupCreatedSuccessFully with a path, action type and item count when done.
 * The fields callLogEntries, backupSucceeded, statusMessage and progressDialog are shared between
 * the UI thread and the two tasks.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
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
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import model.CallLogEntry;
import helpers.AppPreferenceHelper;
import premium.PremiumChecker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class calllog_backup_restore_activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Cleared and hidden whenever the file name is edited, and cleared again when a backup ends
     * empty or fails.
     */
    private TextView statisticsText;
    private TextView outputFilePathText;
    private List<CallLogEntry> callLogEntries;
    private SharedPreferences prefs;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Set by runBackupTask and cleared by showBackupResult; while it is true, a tap on the backup
     * button only shows a wait message, so two backups cannot be started at once.
     */
    private Boolean backupInProgress = false;
    /**
     * Reset to true at the start of each backup run; loading or writing sets it to false on
     * failure. showBackupResult reads it to choose between the result screen and an error dialog.
     */
    private Boolean backupSucceeded = false;
    /**
     * Error text for the failed-backup dialog; writeBackupFile and the catch in BackupTask fill it
     * before showBackupResult reads it.
     */
    private String statusMessage = "";
    private Button backupButton;
    private Button restoreButton, chooseFileButton, validateFileButton;

    private CoordinatorLayout coordinatorLayout;
    /**
     * Chooses between a Toast and a Snackbar in showMessage; onCreate sets it to false, so
     * messages go to the Snackbar.
     */
    private boolean useToast = false;
    private EditText fileNameInput;
    /**
     * Set together with selectedFileUri only after a picked file passes validateBackupFile; it is
     * the display name passed to the result screen after a restore.
     */
    private String selectedFileName = null;
    /**
     * Non-null only for a validated file; the restore button refuses to start while it is null,
     * and readCallLogsFromFile reads from it.
     */
    private Uri selectedFileUri = null;
    private TextView restoreFileText;
    /**
     * When true, a backup writes one fixed entry instead of the loaded rows, and a restore inserts
     * only the first parsed entry.
     */
    private Boolean useDummyEntry = false;
    /**
     * Path of the file from the latest backup, passed to the result screen as CREATED_FILE_PATH.
     */
    private String createdFilePath = null;

    /**
     * Turns a picked Uri into a filesystem path. A content Uri is queried for the DATA column, and
     * a file Uri gives its path directly. When neither yields a path, UriPathResolver is asked
     * instead. Any exception is swallowed and the method returns whatever path was set before it,
     * often null.
     */
    public static String getPathFromUri(Context context, Uri uri) throws URISyntaxException {
        String filePath = null;
        try {
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                ContentResolver contentResolver = context.getContentResolver();
                try (Cursor cursor = contentResolver.query(uri, filePathColumn, null,
                        null, null)) {
                    // Throws when the provider exposes no DATA column; the catch below then skips
                    // the UriPathResolver fallback, and the method returns null.
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            }
            // Reached for other schemes and for content rows with no path stored.
            if (filePath == null) {
                String resolvedPath = UriPathResolver.getPath(context, uri);

                File file = new File(resolvedPath);
                filePath = file.getPath();
            }
        } catch (Exception e) {

        }
        return filePath;
    }

    /**
     * Text of the first child node of the first descendant element named tagName. A missing element,
     * or an empty one such as <phoneNumber/>, gives "" instead of an exception.
     */
    private static String getElementText(String tagName, Element element) {
        try {
            return element.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
        } catch (Exception e) {
            return "";
        }
    }//getElementText

    /**
     * Builds a DOM from the whole backup string, or returns null on any parser error; both callers
     * treat null as "Error occurred while parsing File data" and stop.
     */
    private static Document parseXml(String xml) {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so external entities are never resolved
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // the platform parser may not support this feature
        }
        try {
            DocumentBuilder documentBuilder = docBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            return documentBuilder.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Static, so one value is shared by every instance of this screen in the process; it is
     * cleared whenever a backup or restore opens the result screen.
     */
    static boolean sNewBackupPending = true;

    /**
     * Only the Proceed button leads on to the file picker; closing the dialog any other way leaves
     * the current selection unchanged.
     */
    private void showRestoreInstructions() {
        androidx.appcompat.app.AlertDialog.Builder instructionDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        instructionDialog.setTitle("E2PDF Call Log Restore Process");
        instructionDialog.setIcon(R.drawable.ic_info);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Please Choose Call Log Backup file (XML) created earlier with E2PDF.\n");
        instructionDialog.setMessage(builder);
        instructionDialog.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFilePicker("");
            }
        });
        instructionDialog.show();

    }

    /**
     * readLine strips line terminators and the lines are appended with no separator, so a file
     * holding "<a>" and "<b>" on two lines becomes "<a><b>". The whitespace between tags therefore
     * disappears before parsing. A null stream from the resolver makes requireNonNull throw, and
     * both callers catch that.
     */
    private String readFileContent(Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream iStream = getContentResolver().openInputStream(uri);
        try (InputStream inputStream = Objects.requireNonNull(iStream);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        iStream.close();
        return stringBuilder.toString();
    }

    /**
     * Number of callLog elements in the most recently validated file, used in the fallback label
     * when no display name can be read.
     */
    private Integer fileEntryCount = 0;
    private Boolean restoreValid = false;

    /**
     * Returns true only when the file is non-empty, parses as XML, its first callLog node is an
     * element, and the document has a phoneNumber element with a child node. Every exception,
     * including those from reading the Uri, yields false.
     */
    private Boolean validateBackupFile(Uri selectedFileUri) {
        try {
            String backupData = readFileContent(selectedFileUri);
            if (backupData != null && backupData.length() >= 1) {
                Document document = parseXml(backupData);
                if (document == null) {
                    Toast.makeText(getApplicationContext(), "Error occurred while parsing File data", Toast.LENGTH_LONG).show();
                    return false;
                }
                Element documentElement = document.getDocumentElement();
                documentElement.normalize();
                // Looks the tag up by a literal name, while readCallLogsFromFile and
                // writeBackupFile use string resources for the same element.
                NodeList nodeList = document.getElementsByTagName("callLog");
                restoreValid = false;
                // Runs exactly once and inspects only the first callLog node. When the file has
                // none, item(0) is null, the next line throws, and the catch returns false.
                for (int i = 0; i < 1; i++) {
                    Node nNode = nodeList.item(0);
                    // Text and comment nodes are skipped.
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        // throws when the file holds no phone number
                        documentElement.getElementsByTagName("phoneNumber").item(0).getChildNodes().item(0);
                        restoreValid = true;
                        // Counts every callLog node, not just the one inspected above; a file with
                        // 12 callLog elements stores 12.
                        fileEntryCount = nodeList.getLength();
                    }
                }
                return restoreValid;
            } else {
                Toast.makeText(getApplicationContext(), "No record found", Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Parses the selected file again, turning each callLog element into a CallLogEntry whose four
     * fields come from getElementText. A missing or empty child becomes "". An exception partway
     * through the loop returns the entries built so far, so a restore can insert part of a file.
     */
    private List<CallLogEntry> readCallLogsFromFile() {
        List<CallLogEntry> callLogEntries = new ArrayList<>();
        try {
            String backupData = readFileContent(selectedFileUri);
            if (backupData != null && backupData.length() >= 1) {
                Document document = parseXml(backupData);
                if (document == null) {
                    Toast.makeText(getApplicationContext(), "Error occurred while parsing File data", Toast.LENGTH_LONG).show();
                    return new ArrayList<>();
                }
                Element documentElement = document.getDocumentElement();
                documentElement.normalize();
                // Element names come from string resources here, so these lookups match the file
                // only when the resources hold the same names that writeBackupFile used.
                NodeList nodeList = document.getElementsByTagName(getString(R.string.backupStringCallLog_callLog));
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node nNode = nodeList.item(i);
                    CallLogEntry callLogEntry = null;
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        callLogEntry = new CallLogEntry();
                        Element eElement = (Element) nNode;
                        callLogEntry.setNumber(getElementText(getString(R.string.backupStringCallLog_phoneNumber), eElement));
                        callLogEntry.setDate(getElementText(getString(R.string.backupStringCallLog_dateTime), eElement));
                        callLogEntry.setDuration(getElementText(getString(R.string.backupStringCallLog_callDuration), eElement));
                        callLogEntry.setType(getElementText(getString(R.string.backupStringCallLog_logType), eElement));
                    }
                    if (callLogEntry != null) {
                        callLogEntries.add(callLogEntry);
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "No record found", Toast.LENGTH_LONG).show();
                return new ArrayList<>();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return callLogEntries;
    }

    /**
     * Request code 6 is handled in onRequestPermissionsResult, which calls startRestore again once
     * the grant arrives. Below Android M the permission check is skipped entirely.
     */
    private void startRestore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, 6);
            return;
        }
        showProgressDialog("");
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new RestoreTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The constructor ignores its context; the task reaches the activity's fields and methods
     * through the outer instance.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Void> {
        private int insertedCount;

        public RestoreTask(Context applicationContext) {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the list shown on this screen. Entries are inserted one by one; a failed
            // insert is reported and the loop goes on, so ITEM_COUNT is the number inserted.
            callLogEntries = readCallLogsFromFile();
            // With 5 parsed entries and useDummyEntry false, the loop tries all 5, and
            // insertedCount ends at the number of inserts that did not throw.
            int size = useDummyEntry ? 1 : callLogEntries.size();
            for (int i = 0; i < size; i++) {
                if (insertCallLog(callLogEntries.get(i))) {
                    insertedCount++;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissing and nulling the shared dialog here keeps a later run from dismissing a
            // stale reference.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Intent intent = new Intent(getApplicationContext(), BackupCreatedSuccessFully.class);
            // This is the display name from UriPathResolver, which can be null when no name was
            // available for the Uri.
            intent.putExtra("CREATED_FILE_PATH", selectedFileName);
            intent.putExtra("ACTION_TYPE", "BACKUP_RESTORED");
            intent.putExtra("ACTION_SUB_TYPE", "CALL_LOG");
            intent.putExtra("ITEM_COUNT", insertedCount);
            sNewBackupPending = false;
            startActivity(intent);
        }
    }

    /**
     * The Snackbar message view gets a red background for errors and the buttonSelection color
     * otherwise; it anchors to coordinatorLayout, which onCreate must have found.
     */
    private void showMessage(String normalMessage, boolean isErrorMessage) {
        if (useToast) {
            Toast.makeText(this, normalMessage, Toast.LENGTH_SHORT).show();
        } else {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, normalMessage, Snackbar.LENGTH_LONG);
            View snackView = snackbar.getView();
            snackView.setPadding(0, 0, 0, 0);
            // snackbar_text is the Material library's id for the Snackbar's message TextView.
            TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(isErrorMessage ? ContextCompat.getColor(this.getApplicationContext(), R.color.colorRed) : ContextCompat.getColor(this.getApplicationContext(), R.color.buttonSelection));
            snackbar.show();
        }
    }

    /**
     * Sanitizes the typed name before a backup starts. The replaceAll removes every character
     * outside letters, digits and underscore, so "My Calls!" becomes "MyCalls". A name left empty
     * after this puts an error on the field and starts nothing.
     */
    private void startBackup() {
        // Cleared first so that a rejected name never leaves an older value for writeBackupFile.
        backupFileName = "";
        String nameInput = fileNameInput.getText().toString().trim();
        nameInput = nameInput.replace("\\.", "");
        nameInput = nameInput.replaceAll("\\W", "");

        if (nameInput.length() > 0) {
            backupFileName = nameInput;
            runBackupTask();
        } else {
            fileNameInput.requestFocus();
            fileNameInput.setError(getString(R.string.incorrect_fileName), ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.error_icon));
        }

    }

    /**
     * Closing the dialog also clears the one-shot skip-native-ad flag when the premium check fails, the
     * same rule that onCreate applies.
     */
    private void showResultDialog(String title, String message, final Boolean success) {
        androidx.appcompat.app.AlertDialog.Builder resultDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        resultDialog.setTitle(title);
        // Both callers in this class pass false, so these dialogs show the error icon.
        resultDialog.setIcon(success ? R.drawable.ic_completed : android.R.drawable.stat_notify_error);
        resultDialog.setMessage(message);
        resultDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // An exception from the premium or preference check is ignored, so the dialog
                // still closes normally.
                try {
                    if (!PremiumChecker.isPremium(getApplicationContext())
                            && AppPreferenceHelper.shouldSkipNativeAd(calllog_backup_restore_activity.this)) {
                        AppPreferenceHelper.setSkipNativeAd(calllog_backup_restore_activity.this, false);
                    }
                } catch (Exception e) {

                }

            }
        });
        resultDialog.show();
    }

    /**
     * Not cancelable, so only OK closes it. OK stores callLogBackUPAlert as 1, and onCreate shows
     * this notice only while that value is 0.
     */
    private void showFirstTimeNotice() {
        androidx.appcompat.app.AlertDialog.Builder firstDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyleBlue);
        firstDialog.setCancelable(false);
        firstDialog.setTitle(getResources().getString(R.string.dearUser));
        firstDialog.setIcon(R.drawable.ic_info);
        firstDialog.setMessage(getResources().getString(R.string.onlyAvailableCallBackup));
        firstDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the flag is stored before the dialog finishes
                // closing.
                preferencesEditor.putInt("callLogBackUPAlert", 1).commit();
            }
        });
        firstDialog.show();
    }

    /**
     * Shows the app-named folder under the external storage root in the where_output_file layout;
     * OK only closes it.
     */
    private void showOutputFolderDialog() {
        androidx.appcompat.app.AlertDialog.Builder savedFilePathDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater layoutInflaterAndroid = this.getLayoutInflater();
        View mView = layoutInflaterAndroid.inflate(R.layout.where_output_file, null);
        String outputfilePath = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/" + getString(R.string.app_name);
        TextView filePathtxt = (TextView) mView.findViewById(R.id.filePathTemp);
        filePathtxt.setText(outputfilePath);
        savedFilePathDialog.setView(mView);
        savedFilePathDialog.setCancelable(false);
        savedFilePathDialog.setTitle(getResources().getString(R.string.savedFilePath));
        savedFilePathDialog.setIcon(R.drawable.ic_info);
        savedFilePathDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        savedFilePathDialog.show();
    }

    /**
     * When READ_CALL_LOG is missing, request code 1 is raised and the method returns; the grant
     * path calls startBackup, which sanitizes the file name again before coming back here.
     */
    private void runBackupTask() {
        //Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 1);
                return;
            }
        }
        backupInProgress = true;
        // Starts as success; loading or writing flips it to false if anything fails.
        backupSucceeded = true;
        statusMessage = "";
        showProgressDialog("");
        // Runs on the thread pool so call log reading and file writing stay off the main thread.
        new BackupTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BackupTask extends android.os.AsyncTask<Void, Void, Void> {

        public BackupTask(android.content.Context context) {
        }

        private void showCollectingState() {
            backupButton.setText(getString(R.string.collecting_data));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // View updates from doInBackground must be posted to the main thread; the button text
            // goes from collecting to creatingBackup as the steps advance.
            runOnUiThread(BackupTask.this::showCollectingState);
            try {
                // loadCallLogs must run first because it fills callLogEntries, which
                // writeBackupFile then serializes.
                loadCallLogs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backupButton.setText(getString(R.string.creatingBackup));
                    }
                });
                writeBackupFile();
            } catch (Exception exp) {
                backupSucceeded = false;
                statusMessage = "Error in Reading Date";
                System.out.print("exception");
            }
            System.out.print("");
            return null;

        }

        /**
         * Re-enables the button, closes the progress dialog and clears backupInProgress. It then
         * chooses one of three outcomes: an empty call log, success, which opens the result
         * screen, or failure, which shows statusMessage.
         */
        private void showBackupResult() {
            backupButton.setText("Create Call Log Backup");
            backupButton.setClickable(true);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            backupInProgress = false;
            String message;
            // A run that succeeded but found 0 rows is reported as having nothing to back up, not
            // as a success.
            if (backupSucceeded && callLogEntries.size() == 0) {
                message = "No Call Log for Backup";
                showResultDialog("Call Log Backup", message, false);
                statisticsText.setText("");
            } else if (backupSucceeded) {
                Intent intent = new Intent(getApplicationContext(), BackupCreatedSuccessFully.class);
                intent.putExtra("CREATED_FILE_PATH", createdFilePath);
                intent.putExtra("ACTION_TYPE", "BACKUP_CREATED");
                intent.putExtra("ACTION_SUB_TYPE", "CALL_LOG");
                intent.putExtra("ITEM_COUNT", callLogEntries.size());
                sNewBackupPending = false;
                startActivity(intent);
            } else {
                showResultDialog("Call Log Backup", statusMessage, false);
                statisticsText.setText("");
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute already runs on the main thread, so runOnUiThread calls
            // showBackupResult immediately.
            runOnUiThread(BackupTask.this::showBackupResult);
        }
    }

    // process backup file
    private Boolean writeBackupFile() {
        // Serializes callLogEntries into a string and then writes it to a new file in the cache
        // directory. Success or failure is reported through backupSucceeded and statusMessage,
        // which showBackupResult reads.
        try {
            if (useDummyEntry) {
                callLogEntries = new ArrayList<CallLogEntry>();
                statusMessage = "No Call Log for Backup";
                CallLogEntry callLogEntry1 = new CallLogEntry();
                callLogEntry1.setType(String.valueOf(android.provider.CallLog.Calls.OUTGOING_TYPE));
                callLogEntry1.setDuration("0");
                callLogEntry1.setDate(String.valueOf(System.currentTimeMillis()));
                callLogEntry1.setNumber("0003333333");
                callLogEntries.add(callLogEntry1);
            }
            // do backup
            File outFile = new File(getApplicationContext().getCacheDir(), backupFileName.trim() + "_" + String.valueOf(System.currentTimeMillis()) + ".xml");
            boolean fileExists = outFile.exists();
            // Because the name includes the current millisecond, this catches only a file created
            // under the same name in that same millisecond.
            if (fileExists) {
                statusMessage = "File exist with this name,Please Choose different file name";
                backupSucceeded = false;
                return false;
            }
            // Recorded before writing, so it holds this path even if writing later fails.
            createdFilePath = outFile.toString();
            // The whole document is built in memory first, so a serializer error leaves no partial
            // file on disk.
            XmlSerializer fileXml = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();
            fileXml.setOutput(stringWriter);
            fileXml.startDocument("UTF-8", true);
            // The root element wraps one callLog element per entry, each with phone number, date,
            // duration and type children in that order.
            fileXml.startTag(null, getString(R.string.backupStringCallLog_chatBackUp));
            for (CallLogEntry callLogEntry : callLogEntries) {
                // add opening tag
                fileXml.startTag(null, getString(R.string.backupStringCallLog_callLog));

                fileXml.startTag(null, getString(R.string.backupStringCallLog_phoneNumber));
                // A null number is written as an empty element, which is restored as "".
                fileXml.text(Objects.toString(callLogEntry.getNumber(), ""));
                fileXml.endTag(null, getString(R.string.backupStringCallLog_phoneNumber));

                fileXml.startTag(null, getString(R.string.backupStringCallLog_dateTime));
                fileXml.text(String.valueOf(callLogEntry.getDate()));
                fileXml.endTag(null, getString(R.string.backupStringCallLog_dateTime));

                fileXml.startTag(null, getString(R.string.backupStringCallLog_callDuration));
                fileXml.text(callLogEntry.getDuration());
                fileXml.endTag(null, getString(R.string.backupStringCallLog_callDuration));

                fileXml.startTag(null, getString(R.string.backupStringCallLog_logType));
                fileXml.text(String.valueOf(callLogEntry.getType()));
                fileXml.endTag(null, getString(R.string.backupStringCallLog_logType));

                // add closing tag
                fileXml.endTag(null, getString(R.string.backupStringCallLog_callLog));
            }
            fileXml.endTag(null, getString(R.string.backupStringCallLog_chatBackUp));
            fileXml.endDocument();
            fileXml.flush();
            try (FileOutputStream outStream = new FileOutputStream(outFile)) {
                outStream.write(stringWriter.toString().getBytes());
            }
            backupSucceeded = true;
        } catch (Exception ex) {
            statusMessage = "Unable to create file";
            backupSucceeded = false;
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show());
        }
        return true;
    }

    /**
     * The sanitized name chosen by startBackup; writeBackupFile adds a timestamp and the .xml
     * extension to it.
     */
    private String backupFileName = "";
    /**
     * Shared by BackupTask and RestoreTask; each one dismisses it and sets it to null when it
     * finishes.
     */
    private AlertDialog progressDialog;

    /**
     * Each call builds a new dialog and overwrites progressDialog. The dialog is cancelable, so
     * Back can close it while the task keeps running.
     */
    private void showProgressDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
        LayoutInflater li = getLayoutInflater();

        View promptsView = li.inflate(R.layout.generic_alert_dialogue, null);
        LottieAnimationView animationView = promptsView.findViewById(R.id.genericAlertAnimation);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(true);
        progressDialog = alertDialogBuilder.create();
        progressDialog.show();

    }

    /**
     * Replaces callLogEntries with one entry per call log row, ordered by
     * CallLog.Calls.DEFAULT_SORT_ORDER, newest first. All four columns are read as strings. A row
     * whose read fails is skipped. A null cursor makes the outer catch end with an empty list.
     */
    public void loadCallLogs() {
        callLogEntries = new ArrayList<CallLogEntry>();
        Uri allCalls = Uri.parse("content://call_log/calls");
        Cursor c = getApplicationContext().getContentResolver().query(allCalls, null, null, null, android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
        try {
            while (c.moveToNext()) {
                try {
                    String num = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));// for  number
                    String date_time = c.getString(c.getColumnIndex(CallLog.Calls.DATE));// for date
                    String type = c.getString(c.getColumnIndex(CallLog.Calls.TYPE));// for call type, Incoming or out going.
                    String dur = c.getString(c.getColumnIndex(CallLog.Calls.DURATION));
                    CallLogEntry callLogEntry = new CallLogEntry();
                    callLogEntry.setType(type);
                    callLogEntry.setNumber(num);
                    callLogEntry.setDate(date_time);
                    callLogEntry.setDuration(dur);
                    callLogEntries.add(callLogEntry);
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        } finally {
            // Closing in finally releases the cursor even when a read throws.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Offers a vendor file-manager pick action when some activity resolves it, with the generic
     * GET_CONTENT picker added as an extra choice. Otherwise it offers only the generic picker.
     * The backupDir argument is not read.
     */
    public void openFilePicker(String backupDir) {
        Intent filePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        filePickIntent.setType("text/xml");
        filePickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFilesIntent.putExtra("CONTENT_TYPE", "text/xml");
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Intent finalIntent = filePickIntent;
        if (getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
            finalIntent = Intent.createChooser(myFilesIntent, getString(R.string.chooseBackupFile));
            finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{filePickIntent});
        } else {
            finalIntent = Intent.createChooser(filePickIntent, getString(R.string.chooseBackupFile));
        }
        try {
            // Request code 3 is what onActivityResult checks for to validate and select the picked
            // file.
            startActivityForResult(finalIntent, 3);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found." + anf.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts one row into the call log provider from the entry's string values. It returns true
     * when the insert call does not throw. A failure Toast is posted to the main thread because
     * RestoreTask calls this from its background thread.
     */
    public boolean insertCallLog(final CallLogEntry callLogEntry) {
        boolean inserted = false;
        try {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, callLogEntry.getNumber());
            values.put(CallLog.Calls.DURATION, callLogEntry.getDuration());
            values.put(CallLog.Calls.DATE, callLogEntry.getDate());
            values.put(CallLog.Calls.TYPE, callLogEntry.getType());
            getContentResolver().insert(Uri.parse("content://call_log/calls"), values);
            inserted = true;
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), e.getMessage() + "Unable to write", Toast.LENGTH_LONG).show();
                }
            });
        }
        return inserted;
    }

    /**
     * Opens the app-named output folder in any app that handles the resource/folder type.
     */
    public void buttonClicked(View v) {
        if (v.getId() == R.id.openDefaultFolder) {
            Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedUri, "resource/folder");
            // When no app can open the folder, the dialog showing its path is used instead.
            if (intent.resolveActivityInfo(this.getPackageManager(), 0) != null) {
                startActivity(intent);
            } else {
                showOutputFolderDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            selectedFileName = null;
            selectedFileUri = null;
            // The selection was cleared above, so a cancelled or rejected pick leaves restore
            // blocked until a valid file is chosen.
            if (resultCode == RESULT_OK) {
                // A RESULT_OK pick is expected to carry the chosen Uri in the result data.
                Uri selectedUri = data.getData();
                try {
                    String absoluteFilePath = getPathFromUri(this, selectedUri);
                    Boolean validFile = validateBackupFile(selectedUri);
                    if (!validFile) {
                        Toast.makeText(getApplicationContext(), "Incorrect file", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String fileName = UriPathResolver.getFileName(getApplicationContext(), selectedUri);
                    selectedFileName = fileName;
                    selectedFileUri = selectedUri;
                    // Only the label falls back here; selectedFileName stays null. For 12 callLog
                    // elements the label reads "File selected Successfully with size 12".
                    if (fileName == null) {
                        fileName = "File selected Successfully with size " + fileEntryCount;
                    }
                    restoreFileText.setText(fileName);
                    // Reset so the next validation starts from false.
                    restoreValid = false;
                } catch (URISyntaxException syntaxException) {
                    syntaxException.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Incorrect file", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The backup button is guarded by backupInProgress, and the restore button needs a validated
     * selectedFileUri. The choose button only opens the instructions dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.callLogBackUpButton_xml:
                if (backupInProgress) {
                    showMessage(getString(R.string.wait), true);
                } else {
                    startBackup();
                }
                break;
            case R.id.callLogRestoreChooseFile_xml: {
                showRestoreInstructions();
                break;
            }
            case R.id.callLogRestoreRestoreFile_xml: {
                if (selectedFileUri == null) {
                    Toast.makeText(getApplicationContext(), "Please choose file first to start restore process", Toast.LENGTH_LONG).show();
                } else {
                    startRestore();
                }
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_backup_restore);
        // Starting with an empty list keeps callLogEntries non-null before any backup or restore
        // has run.
        callLogEntries = new ArrayList<>();
        backupButton = (Button) (findViewById(R.id.callLogBackUpButton_xml));
        chooseFileButton = (Button) (findViewById(R.id.callLogRestoreChooseFile_xml));
        validateFileButton = (Button) (findViewById(R.id.callLogRestoreValidateFile_xml));
        restoreButton = (Button) (findViewById(R.id.callLogRestoreRestoreFile_xml));
        statisticsText = (TextView) (findViewById(R.id.backupStatistics));
        outputFilePathText = (TextView) (findViewById(R.id.outputFilePathWithFinalName));
        restoreFileText = (TextView) (findViewById(R.id.smsRestoreFile));
        backupButton.setOnClickListener(this);
        chooseFileButton.setOnClickListener(this);
        validateFileButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        useToast = false;
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        fileNameInput = (EditText) (findViewById(R.id.input_fileName));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        // Toolbar setup errors are ignored so the screen still opens.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorWhite));
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.callLogBackupRestore));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = prefs.edit();
        // Clears the one-shot skip-native-ad flag for users who are not premium.
        if (!PremiumChecker.isPremium(getApplicationContext())
                && AppPreferenceHelper.shouldSkipNativeAd(this)) {
            AppPreferenceHelper.setSkipNativeAd(calllog_backup_restore_activity.this, false);
        }

        // 0 is the default, so the notice appears until the user has pressed OK once.
        if (prefs.getInt("callLogBackUPAlert", 0) == 0) {
            showFirstTimeNotice();
        }
        fileNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Editing the file name hides the previous backup's statistics and output path.
                statisticsText.setText("");
                statisticsText.setVisibility(View.GONE);
                outputFilePathText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


    }

    /**
     * The premium menu is inflated only for users who are not premium; returning true shows
     * whatever menu was built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Boolean premium = PremiumChecker.isPremium(getApplicationContext());
        if (!premium) {
            getMenuInflater().inflate(R.menu.be_premium_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Up finishes the screen but falls through to return false. The premium and where-is-my-files
     * items are handled and return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:
                finish();
                break;
            case R.id.feelPremium:
                startActivity(new Intent(this, Subscription_Activity.class));
                return true;
            case R.id.whereIsMyFiles:
                showOutputFolderDialog();
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, such as from an interrupted request, is ignored.
        if (grantResults == null || grantResults.length < 1) {
            return;
        }
        try {
            // Code 1 comes from runBackupTask and code 6 from startRestore; a grant restarts the
            // matching flow, and a denial shows a Toast.
            if (requestCode == 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(R.string.permissionToReadCallLog), Toast.LENGTH_SHORT).show();
                } else {
                    startBackup();
                }
            }
            if (requestCode == 6) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(R.string.permissionToWriteCallLog), Toast.LENGTH_SHORT).show();
                } else {
                    startRestore();
                }
            }
        } catch (Exception e) {
        }
    }
}
