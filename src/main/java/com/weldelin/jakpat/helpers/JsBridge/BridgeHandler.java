package com.weldelin.jakpat.helpers.JsBridge;

/**
 * Native side of a named bridge call: receives the page's data and answers through the function.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
