// Stand-in for Google Mobile Ads' NativeAdOptions (not served here): how native ads are requested.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

/**
 * Both options are stored but unreadable in this stub, while the SDK's class offers
 * getMediaAspectRatio and getVideoOptions.
 */
public final class NativeAdOptions {

    private final int mediaAspectRatio;
    private final VideoOptions videoOptions;

    private NativeAdOptions(int mediaAspectRatio, VideoOptions videoOptions) {
        this.mediaAspectRatio = mediaAspectRatio;
        this.videoOptions = videoOptions;
    }

    public static final class Builder {
        private int mediaAspectRatio = 1;
        private VideoOptions videoOptions;

        public Builder setMediaAspectRatio(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(mediaAspectRatio, videoOptions);
        }
    }
}
