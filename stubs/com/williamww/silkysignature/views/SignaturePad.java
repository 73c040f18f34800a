/*
 * Stand-in for silky-signature's SignaturePad (com.williamww:silky-signature, not served). It is
 * gcacace's signature pad (com.github.gcacace:signature-pad, served) under silky's name, with
 * silky's own listener type, for the members the app calls.
 */
package com.williamww.silkysignature.views;

import android.content.Context;
import android.util.AttributeSet;

public class SignaturePad extends com.github.gcacace.signaturepad.views.SignaturePad {

    public interface OnSignedListener {
        void onStartSigning();

        void onSigned();

        void onClear();
    }

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSignedListener(final OnSignedListener listener) {
        super.setOnSignedListener(new com.github.gcacace.signaturepad.views.SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                listener.onStartSigning();
            }

            @Override
            public void onSigned() {
                listener.onSigned();
            }

            @Override
            public void onClear() {
                listener.onClear();
            }
        });
    }
}
