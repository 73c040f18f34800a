/*
 * Shows a thank-you screen that plays a celebration animation and puts the app name and an up
 * arrow on the toolbar. The close button and the up arrow both finish the activity.
 */
package com.belrofen.pdfexporter.subscription;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.belrofen.pdfexporter.R;

import java.util.Objects;

public class ThankYouActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thank_you);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final LottieAnimationView celebrationAnimation = findViewById(R.id.animation_celebration);
        // The animation plays once, then repeats 20 more times at 0.9 speed before it stops.
        celebrationAnimation.setRepeatCount(20);
        celebrationAnimation.setSpeed(0.9f);
        celebrationAnimation.playAnimation();
        // Any failure while styling or installing the toolbar is swallowed, so the screen still
        // opens and the close button below is still wired.
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_title_color));
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        } catch (Exception ignored) {
        }

        findViewById(R.id.thank_you_close).setOnClickListener(view -> finish());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating a menu, so the bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen,
        // just as the close button does.
        if (item.getItemId() == android.R.id.home) {
            ThankYouActivity.this.finish();
        }
        return false;
    }
}
