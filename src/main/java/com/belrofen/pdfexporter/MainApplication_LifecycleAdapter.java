package com.belrofen.pdfexporter;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Passes ON_START to MainApplication.onMoveToForeground.
 */
public class MainApplication_LifecycleAdapter implements GeneratedAdapter {
    final MainApplication application;

    MainApplication_LifecycleAdapter(MainApplication receiver) {
        this.application = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Lifecycle calls this twice per event, the second time with onAny true for ON_ANY
        // handlers; there are none here, so onMoveToForeground runs only on the first call.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START && (!hasLogger || logger.approveCall("onMoveToForeground", 1))) {
            this.application.onMoveToForeground();
        }
    }
}
