// Stand-in for Google Mobile Ads' LoadAdError (not served here): why an ad request failed.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
