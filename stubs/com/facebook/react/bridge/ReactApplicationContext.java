// Stand-in for React Native's ReactApplicationContext: holds the current activity the host gives
// it and hands every emitted event to the host's emitter.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    private Activity currentActivity;

    public ReactApplicationContext(
            Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        super(base);
        this.emitter = emitter;
    }

    /** The host's activity came to the front (null: there is none). */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        // Every interface gets the one emitter, so any it doesn't implement throws
        // ClassCastException.
        return moduleInterface.cast(emitter);
    }
}
