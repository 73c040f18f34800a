package ads.overlay;

import android.app.Activity;
import android.os.Bundle;

import ads.util.AdLog;

/**
 * This overlay never shows content. Every onCreate logs an error and finishes the host activity.
 */
public final class AdOverlayActivity extends BaseAdOverlay {

    public AdOverlayActivity(final Activity activity) {
        super(activity);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // No valid overlay can be shown, so the hosting activity is closed right away.
        AdLog.logError("AdOverlayParcel is null or does not contain valid overlay type.");
        closeState = 4;
        activity.finish();
    }
}
