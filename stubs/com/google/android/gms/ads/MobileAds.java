// Stand-in for Google Mobile Ads' MobileAds (not served here): initialisation, answered on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    /** Nothing to start here: the listener hears that initialisation is complete. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // This status carries no adapter statuses, whereas the SDK's InitializationStatus offers
        // getAdapterStatusMap.
        InitializationStatus status = new InitializationStatus() {
        };
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
