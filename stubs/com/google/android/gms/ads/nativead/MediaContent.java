// Stand-in for Google Mobile Ads' MediaContent (not served here): the main image or video of a native ad.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoController;

public interface MediaContent {
    VideoController getVideoController();
}
