/*
 * Hands React Native one BottomSheet module built on the context it is given, and no views.
 */
package io.dortatec.client.android.bottomsheet;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the BottomSheet native module with React Native and supplies no view managers.
 */
public final class BottomSheetPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new BottomSheet, so two calls give two separate modules on the same
        // context.
        return Collections.singletonList(new BottomSheet(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
