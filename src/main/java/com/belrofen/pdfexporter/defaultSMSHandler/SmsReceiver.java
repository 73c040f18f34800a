/*
 * Turns a received SMS broadcast into one inbox row. The parts carried by the intent are joined in
 * their arrival order into a single body, while the sender address and the timestamp come from the
 * first part only.
 */
package com.belrofen.pdfexporter.defaultSMSHandler;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    public SmsReceiver() {
    }

    /** While this app is the default SMS app, it alone stores a delivered SMS: its parts go into the inbox as one message. */
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // A broadcast that yields no parts is dropped without writing anything.
        if (parts == null || parts.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            body.append(part.getDisplayMessageBody());
        }
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, parts[0].getDisplayOriginatingAddress());
        values.put(Telephony.Sms.BODY, body.toString());
        // The date stored is the first part's timestamp, in milliseconds.
        values.put(Telephony.Sms.DATE, parts[0].getTimestampMillis());
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }
}
