package com.weldelin.jakpat.helpers.JsBridge;

/**
 * Answers calls whose handler name is not registered, so the page still gets a reply.
 */
public class DefaultHandler implements BridgeHandler {

    static final String NO_HANDLER_ANSWER = "{\"status\":false,\"message\":\"no handler\"}";

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack(NO_HANDLER_ANSWER);
    }
}
