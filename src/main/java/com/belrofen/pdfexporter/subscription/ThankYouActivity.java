package com.belrofen.pdfexporter.subscription;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.belrofen.pdfexporter.ColorRes;
import com.belrofen.pdfexporter.IdRes;
import com.belrofen.pdfexporter.LayoutRes;
import com.belrofen.pdfexporter.StringRes;

import java.util.Objects;

public class ThankYouActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.a0);
        final Toolbar toolbar = findViewById(IdRes.z2);
        final LottieAnimationView animation_celebration = findViewById(IdRes.t2);
        animation_celebration.setRepeatCount(20);
        animation_celebration.setSpeed(0.9f);
        animation_celebration.s();
        try {
            toolbar.setTitleTextColor(ContextCompat.c(getApplicationContext(), ColorRes.f));
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).w(StringRes.b);
            Objects.requireNonNull(getSupportActionBar()).r(true);
            Objects.requireNonNull(getSupportActionBar()).s(true);
        } catch (Exception ignored) {
        }

        final ThankYouActivity activity = ThankYouActivity.this;
        findViewById(IdRes.s2).setOnClickListener(view -> activity.finish());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            ThankYouActivity.this.finish();
        }
        return false;
    }
}
