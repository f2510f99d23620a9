/*
 * Registers one native module with React Native, an AppStoreReview built from the given React
 * context, and no view managers; each createNativeModules call builds a new instance.
 */
package io.dortatec.client.android.playstore;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public final class AppStoreReviewPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new AppStoreReview(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
