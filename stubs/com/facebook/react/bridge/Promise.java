// Stand-in for React Native's Promise: the host hears the value a module resolves it with.
package com.facebook.react.bridge;

public interface Promise {
    /**
     * Only resolve is declared; React Native's Promise also has reject.
     */
    void resolve(Object value);
}
