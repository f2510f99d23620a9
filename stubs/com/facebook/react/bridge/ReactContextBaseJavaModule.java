// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context.
package com.facebook.react.bridge;

import android.app.Activity;
import android.util.Log;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public abstract String getName();

    protected final Activity getCurrentActivity() {
        return reactContext == null ? null : reactContext.getCurrentActivity();
    }

    protected final ReactApplicationContext getReactApplicationContextIfActiveOrWarn() {
        // Only a null context warns here; React Native also gives null without an active instance.
        if (reactContext == null) {
            Log.w("ReactNative", getName() + ": no active React context");
        }
        return reactContext;
    }
}
