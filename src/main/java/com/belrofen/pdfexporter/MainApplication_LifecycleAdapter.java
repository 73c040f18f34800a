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
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean hasExecutedMethodsCache, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // When the methods cache has already run for this event, returning here keeps
        // onMoveToForeground from being called twice.
        if (hasExecutedMethodsCache) {
            return;
        }
        if (event == Lifecycle.Event.ON_START && (!hasLogger || logger.approveCall("onMoveToForeground", 1))) {
            this.application.onMoveToForeground();
        }
    }
}
