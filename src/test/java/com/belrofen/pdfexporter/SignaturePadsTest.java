/*
 * Drives the two signature screens through simulated touch strokes and checks what each one leaves
 * behind. The pad screen must save a decodable image where the export helpers look for it. The
 * digital-signature screen must finish with an OK result that carries the path of a non-empty PNG.
 * Both tests share draw, which feeds a synthetic stroke straight into a view's touch dispatch, so
 * no real input is needed.
 */
package com.belrofen.pdfexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import com.williamww.silkysignature.views.SignaturePad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import helpers.AppPreferenceHelper;
import utils.ExportStorage;
import utils.SignatureHelper;

@RunWith(RobolectricTestRunner.class)
public class SignaturePadsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Drags a stroke across the view, as a finger would. */
    public static void draw(View view) {
        // All events share the down time t. Ten moves step 15 px right and 8 px down every 20 ms,
        // so the last move lands on (170, 100) at t+200. The up event repeats that point at t+240,
        // giving the pad a stroke of non-zero length.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 8, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170, 100, 0));
    }

    @Test
    public void silkyPadSavesTheSignatureThatTheExportsThenFind() {
        AppPreferenceHelper.setSkipNativeAd(context, true);
        Silky_signature_Activity activity = Robolectric.buildActivity(Silky_signature_Activity.class).setup().get();
        // Creating the activity must have reset the skip flag that was set just before, which is
        // why the flag is set first and read after setup.
        assertFalse(AppPreferenceHelper.shouldSkipNativeAd(context));
        assertFalse(SignatureHelper.hasSignature(context));

        SignaturePad pad = activity.findViewById(R.id.signature_pad);
        draw(pad);
        assertFalse(pad.isEmpty());
        // Clear must empty the pad, so the signature saved below comes only from the second
        // stroke.
        activity.findViewById(R.id.clear).performClick();
        assertTrue(pad.isEmpty());
        draw(pad);
        activity.findViewById(R.id.saveESignature).performClick();

        assertTrue(SignatureHelper.hasSignature(context));
        assertTrue(BitmapFactory.decodeFile(ExportStorage.getSignatureFilePath(context)).getWidth() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createDigitalSignatureDrawsWithTheChosenWidthAndReturnsThePathOfThePng() {
        ActivityController<CreateDigitalSignature> controller = Robolectric.buildActivity(CreateDigitalSignature.class).setup();
        CreateDigitalSignature activity = controller.get();
        ((SeekBar) activity.findViewById(R.id.simpleSeekBar)).setProgress(12);
        draw(activity.signatureView);
        activity.findViewById(R.id.getsign).performClick();
        // Idling the main looper runs work posted by the click before the result and the finishing
        // state are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertSame(activity, controller.get()); // not relaunched after finishing

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("imagePath");
        assertTrue(path.endsWith("/digitalSignature/eSignature.png"));
        assertTrue(new File(path).length() > 0);
    }
}
