/*
 * A started service with no binding. Each start command sends one text message to every number in
 * the data Uri, then stops that start. Nothing is sent when the data or the text is missing, but
 * the service still stops.
 */
package com.belrofen.pdfexporter.defaultSMSHandler;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;

/**
 * The quick reply of an incoming call, which the default SMS app must handle (RESPOND_VIA_MESSAGE): sends the
 * text (EXTRA_TEXT) to the number(s) of the intent's data, then stops.
 */
public class RespondViaMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri data = intent.getData();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (data != null && !TextUtils.isEmpty(text)) {
            SmsManager smsManager = SmsManager.getDefault();
            // The numbers are in the Uri's scheme-specific part, split on commas and semicolons,
            // so 123;456 sends twice; blank entries are skipped.
            for (String number : data.getSchemeSpecificPart().split("[,;]")) {
                if (!TextUtils.isEmpty(number.trim())) {
                    smsManager.sendTextMessage(number.trim(), null, text, null, null);
                }
            }
        }
        // stopSelf with startId stops the service only if no newer start has arrived, and
        // START_NOT_STICKY keeps the system from restarting it with a null intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
