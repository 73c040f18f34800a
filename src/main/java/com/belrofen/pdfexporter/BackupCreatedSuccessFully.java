/*
 * Reads the result extras once in onCreate and picks the title, message and file line from them.
 * Only a created backup whose file still exists gets a working share button; otherwise the button
 * is hidden. The file is kept in a field so the click handler can share it later through a
 * FileProvider.
 */
package com.belrofen.pdfexporter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Result screen of the call log and SMS backup screens: says what was done (CREATED_FILE_PATH,
 * ACTION_TYPE BACKUP_CREATED or BACKUP_RESTORED, ACTION_SUB_TYPE CALL_LOG or SMS, ITEM_COUNT)
 * and shares a created backup file, which lives in the app's cache directory.
 */
public class BackupCreatedSuccessFully extends AppCompatActivity {

    private File backupFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_created_successfully);
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("CREATED_FILE_PATH");
        // Any ACTION_TYPE other than BACKUP_RESTORED, a missing one included, is treated as a
        // created backup.
        boolean restored = "BACKUP_RESTORED".equals(intent.getStringExtra("ACTION_TYPE"));
        // In the same way, anything other than SMS names the call log.
        String subject = getString("SMS".equals(intent.getStringExtra("ACTION_SUB_TYPE"))
                ? R.string.backupResult_sms : R.string.backupResult_callLog);
        // A missing count shows as 0.
        int itemCount = intent.getIntExtra("ITEM_COUNT", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(restored ? R.string.backupResult_restoredTitle : R.string.backupResult_createdTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView message = (TextView) findViewById(R.id.backupResultMessage);
        // The message string is formatted with the subject text and the count, in that order.
        message.setText(getString(restored ? R.string.backupResult_restored : R.string.backupResult_created, subject, itemCount));
        TextView fileText = (TextView) findViewById(R.id.backupResultFile);
        // filePath may be null here; it is passed to the format as it is.
        fileText.setText(getString(restored ? R.string.backupResult_restoredFrom : R.string.backupResult_savedAt, filePath));

        Button shareButton = (Button) findViewById(R.id.backupResultShare);
        backupFile = filePath == null ? null : new File(filePath);
        // Sharing is offered only when a file was created and is still on disk; a restore result,
        // a missing path or a deleted file hides the button.
        if (!restored && backupFile != null && backupFile.exists()) {
            shareButton.setOnClickListener(view -> shareBackupFile());
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    private void shareBackupFile() {
        // getUriForFile throws IllegalArgumentException unless a provider with the authority
        // package name plus .provider covers this file. The read grant flag lets the chosen app
        // open the Uri.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", backupFile);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/xml");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.backupResult_share)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
