// Stand-in for React Native's Callback: a JS function the host calls with these arguments.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
