package com.belrofen.pdfexporter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Result screen of the call log and SMS backup screens: says what was done (CREATED_FILE_PATH,
 * ACTION_TYPE BACKUP_CREATED or BACKUP_RESTORED, ACTION_SUB_TYPE CALL_LOG or SMS, ITEM_COUNT).
 */
public class BackupCreatedSuccessFully extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_created_successfully);
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("CREATED_FILE_PATH");
        boolean restored = "BACKUP_RESTORED".equals(intent.getStringExtra("ACTION_TYPE"));
        String subject = getString("SMS".equals(intent.getStringExtra("ACTION_SUB_TYPE"))
                ? R.string.backupResult_sms : R.string.backupResult_callLog);
        int itemCount = intent.getIntExtra("ITEM_COUNT", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(restored ? R.string.backupResult_restoredTitle : R.string.backupResult_createdTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView message = (TextView) findViewById(R.id.backupResultMessage);
        message.setText(getString(restored ? R.string.backupResult_restored : R.string.backupResult_created, subject, itemCount));
        TextView fileText = (TextView) findViewById(R.id.backupResultFile);
        fileText.setText(getString(restored ? R.string.backupResult_restoredFrom : R.string.backupResult_savedAt, filePath));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
