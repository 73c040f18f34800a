// Stand-in for Google Mobile Ads' banner AdView (not served here): a view that stays empty, as no banner is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The request gets no fill: the banner shows nothing, and no listener is set by its caller. */
    public void loadAd(AdRequest adRequest) {
        removeAllViews();
    }
}
