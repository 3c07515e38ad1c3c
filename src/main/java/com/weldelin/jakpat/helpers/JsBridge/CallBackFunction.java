package com.weldelin.jakpat.helpers.JsBridge;

/**
 * Carries a handler's answer back to the page call that started it.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
