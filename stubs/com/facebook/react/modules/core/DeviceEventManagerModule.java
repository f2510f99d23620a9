// Stand-in for React Native's DeviceEventManagerModule: the host implements the emitter to hear
// every device event a module sends.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    /**
     * A plain interface here, whereas in React Native it is a JavaScriptModule.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
