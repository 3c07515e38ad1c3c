package com.weldelin.global.helper.webs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the page's link loads and load errors to the screen that shows it.
 */
public class GITWebViewClient extends WebViewClient {

    public interface WebViewListener {
        void onErrorReceived(String description, String failingUrl);

        /**
         * True when the screen handled the url itself and the web view must not load it.
         */
        boolean overrideUrl(String url);
    }

    protected final WebViewListener listener;

    public GITWebViewClient(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return listener.overrideUrl(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        listener.onErrorReceived(description, failingUrl);
    }
}
