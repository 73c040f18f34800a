/*
 * Builds the animation view in code, starts it and sets it as the dialog's custom view under the
 * title and message. Back and taps outside cannot dismiss the dialog, so the button, which writes
 * the preference, is the only way out.
 */
package h8;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.belrofen.pdfexporter.R;

/**
 * The info alert ChatScreen shows on open: a title, a Lottie animation from the assets and a
 * message. Confirming it stores "smsAlert" = 1, which ChatScreen reads to show it only once.
 */
public class DialogHelper {

    public static void showInfoAlert(final Activity activity, String title, String message, String lottieAsset) {
        LottieAnimationView animationView = new LottieAnimationView(activity);
        // The asset name is a path inside the app's assets, loaded by Lottie; the animation starts
        // before the dialog is shown.
        animationView.setAnimation(lottieAsset);
        animationView.playAnimation();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(animationView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // apply writes to disk in the background, but the new value is readable at once.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("smsAlert", 1).apply();
            }
        });
        builder.show();
    }
}
