/*
 * Opens the thank-you screen and checks three things: the toolbar title is "E2PDF", the Lottie
 * celebration composition finishes loading, and the close view finishes the activity.
 */
package com.belrofen.pdfexporter.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.belrofen.pdfexporter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThankYouActivityTest {

    @Test
    public void showsCelebrationUnderTitle_andCloseFinishes() throws Exception {
        ThankYouActivity activity = Robolectric.buildActivity(ThankYouActivity.class).setup().get();

        assertEquals("E2PDF", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        LottieAnimationView celebration = activity.findViewById(R.id.animation_celebration);
        // The composition arrives asynchronously through the main looper. The loop sleeps 100 ms
        // and idles, up to 50 times (about 5 seconds), before assertNotNull decides.
        for (int i = 0; i < 50 && celebration.getComposition() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(celebration.getComposition());

        activity.findViewById(R.id.thank_you_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
