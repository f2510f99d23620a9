// Stand-in for React Native's ReactPackage: the host calls createNativeModules to load modules.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    /**
     * Raw List here, where React Native returns List<NativeModule>.
     */
    List createNativeModules(ReactApplicationContext reactContext);

    List createViewManagers(ReactApplicationContext reactContext);
}
