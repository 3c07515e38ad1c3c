package com.weldelin.global.helper.webs;

import android.webkit.WebView;

import com.weldelin.jakpat.helpers.JsBridge.BridgeWebView;

/**
 * A GITWebViewClient that makes the bridge script available on every page the bridge web view
 * finishes loading.
 */
public class GITBridgeWebViewClient extends GITWebViewClient {

    private final BridgeWebView webView;

    public GITBridgeWebViewClient(BridgeWebView webView, WebViewListener listener) {
        super(listener);
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.injectBridgeScript();
    }
}
