package com.belrofen.pdfexporter.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    public void playsCelebrationUnderTitle_andCloseFinishes() {
        ThankYouActivity activity = Robolectric.buildActivity(ThankYouActivity.class).setup().get();

        assertEquals("E2PDF", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((LottieAnimationView) activity.findViewById(R.id.animation_celebration)).isAnimating());

        activity.findViewById(R.id.thank_you_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
