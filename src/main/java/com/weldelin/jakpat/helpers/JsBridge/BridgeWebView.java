package com.weldelin.jakpat.helpers.JsBridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose page calls native handlers by name: the page runs
 * {@code bridge.call(handlerName, data, callbackId)} and, when callbackId is not null, the
 * handler's answer comes back as {@code JsBridge.answer(callbackId, data)}. The small script
 * that defines {@code JsBridge.callHandler(handlerName, data, callback)} on the page is loaded by
 * {@link #injectBridgeScript()} once a page has finished loading.
 */
public class BridgeWebView extends WebView {

    public static final String INTERFACE_NAME = "bridge";

    static final String BRIDGE_SCRIPT = "(function(){if(window.JsBridge)return;"
            + "var callbacks={},next=0;"
            + "window.JsBridge={"
            + "callHandler:function(name,data,callback){var id=null;"
            + "if(callback){id='cb'+(++next);callbacks[id]=callback;}"
            + INTERFACE_NAME + ".call(name,typeof data==='string'?data:JSON.stringify(data),id);},"
            + "answer:function(id,data){var callback=callbacks[id];delete callbacks[id];"
            + "if(callback)callback(data);}};})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler = new DefaultHandler();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addJavascriptInterface(new PageInterface(), INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Runs the handler registered under handlerName (else the default handler) with the data,
     * on the calling thread, as a call from the page does on the main thread.
     */
    public void dispatch(String handlerName, String data, CallBackFunction function) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        handler.handler(data, function);
    }

    /**
     * Defines JsBridge on the loaded page.
     */
    public void injectBridgeScript() {
        loadUrl("javascript:" + BRIDGE_SCRIPT);
    }

    private void answer(String callbackId, String data) {
        loadUrl("javascript:JsBridge.answer(" + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(data) + ")");
    }

    /**
     * The object the page sees as {@code bridge}. Its method runs on the WebView's script
     * thread, so the call is handed to the main thread.
     */
    private class PageInterface {

        @JavascriptInterface
        public void call(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(handlerName, data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            if (callbackId != null) {
                                answer(callbackId, answer);
                            }
                        }
                    });
                }
            });
        }
    }
}
