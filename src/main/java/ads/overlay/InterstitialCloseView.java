package ads.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import ads.client.ClientRegistry;
import ads.client.FlagRegistry;
import ads.internal.RuntimeServices;
import ads.res.Drawables;

import com.google.android.gms.internal.ads.ds;
import com.google.android.gms.internal.ads.fg0;
import com.google.android.gms.internal.ads.ls;
import com.google.android.gms.internal.ads.mg0;

import platform.PlatformVersion;

/**
 * A frame holding a single image button. Taps on the frame and on the button both reach onClick,
 * so the whole view acts as the close target.
 */
public final class InterstitialCloseView extends FrameLayout implements View.OnClickListener {

    private final CloseHandler listener;
    private final ImageButton closeButton;

    public InterstitialCloseView(Context context, CloseButtonSettings closeButtonSettings, CloseHandler listener) {
        super(context);
        this.listener = listener;

        setOnClickListener(this);

        this.closeButton = new ImageButton(context);
        // The button field must be assigned first, because updateCloseImage sets the image on it.
        updateCloseImage();

        this.closeButton.setBackgroundColor(0);
        this.closeButton.setOnClickListener(this);

        ClientRegistry.get();
        final int paddingLeftPx = fg0.z(context, closeButtonSettings.paddingLeft);
        ClientRegistry.get();
        final int paddingRightPx = fg0.z(context, closeButtonSettings.paddingRight);
        ClientRegistry.get();
        final int paddingTopPx = fg0.z(context, 0);
        ClientRegistry.get();
        final int paddingBottomPx = fg0.z(context, closeButtonSettings.paddingBottom);
        // The arguments run left, top, right, bottom.
        this.closeButton.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
        this.closeButton.setContentDescription("Interstitial close button");

        ClientRegistry.get();
        // The button's width covers the icon plus both side paddings, and its height covers the
        // icon plus the bottom padding. For example, size 32 with paddings 8, 8 and 4 gives 48
        // wide by 36 high before fg0.z.
        final int buttonWidthPx = fg0.z(context,
                (closeButtonSettings.size + closeButtonSettings.paddingLeft + closeButtonSettings.paddingRight));
        ClientRegistry.get();
        final int buttonHeightPx = fg0.z(context,
                (closeButtonSettings.size + closeButtonSettings.paddingBottom));
        addView(closeButton, new LayoutParams(buttonWidthPx, buttonHeightPx, Gravity.CENTER));

        // The delay flag is used as the fade length. The button starts transparent and reaches
        // full opacity after that many milliseconds. Zero or less leaves it fully visible at once.
        final ds delayMetadataKey = ls.R0;
        final long interstitialCloseButtonDelayMillis = (Long) FlagRegistry.getReader().read(delayMetadataKey);
        if (interstitialCloseButtonDelayMillis <= 0) {
            // Early exit for no delay on showing the close button.
            return;
        }
        // A listener is attached only when the second flag is on. Otherwise the fade runs with no
        // listener.
        final CloseButtonFadeListener animationListener;
        final ds fadeListenerMetadataKey = ls.S0;
        Boolean fadeInListenerEnabled = (Boolean) FlagRegistry.getReader().read(fadeListenerMetadataKey);
        if (fadeInListenerEnabled) {
            animationListener = new CloseButtonFadeListener(this);
        } else {
            animationListener = null;
        }

        closeButton.setAlpha(0f);
        closeButton.animate().alpha(1f).setDuration(interstitialCloseButtonDelayMillis).setListener(animationListener);
    }

    static ImageButton getCloseButton(InterstitialCloseView rootView) {
        return rootView.closeButton;
    }

    /**
     * Only "white" and "black" pick a custom drawable. An unsupported platform, an empty or
     * "default" style, missing resources, an unknown style or a failed lookup all end on the
     * platform dialog icon.
     */
    private void updateCloseImage() {
        final ds metadataKey = ls.Q0;
        final String style = (String) FlagRegistry.getReader().read(metadataKey);
        if (!PlatformVersion.isSupported() || TextUtils.isEmpty(style) || "default".equals(style)) {
            this.closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }

        Resources resources = RuntimeServices.getResourceProvider().getResources();
        if (resources == null) {
            this.closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }

        Drawable drawable = null;
        try {
            if ("white".equals(style)) {
                drawable = resources.getDrawable(Drawables.closeWhite);
            } else if ("black".equals(style)) {
                drawable = resources.getDrawable(Drawables.closeBlack);
            }
        } catch (Resources.NotFoundException e) {
            mg0.b("Close button resource not found, falling back to default.");
        }
        if (drawable == null) {
            this.closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }

        this.closeButton.setImageDrawable(drawable);
        // CENTER draws the drawable unscaled in the middle of the padded button.
        this.closeButton.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * True hides the button (GONE) and false shows it. Showing it again does not restart the fade.
     */
    public final void setCloseButtonVisible(boolean hidden) {
        if (hidden) {
            closeButton.setVisibility(View.GONE);

            // The flag is read again here, so its current value decides whether a running fade is
            // cancelled.
            final ds delayMetadataKey = ls.R0;
            final long interstitialCloseButtonDelayMillis = (Long) FlagRegistry.getReader().read(delayMetadataKey);
            if (interstitialCloseButtonDelayMillis > 0) {
                closeButton.animate().cancel();
                closeButton.clearAnimation();
            }
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // With no handler, clicks do nothing.
        if (listener != null) {
            listener.handleClose();
        }
    }
}
