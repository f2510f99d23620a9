// Stand-in for React Native's Arguments: makes the maps that modules hand to JS.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
