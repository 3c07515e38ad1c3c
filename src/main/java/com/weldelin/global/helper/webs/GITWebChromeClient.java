/*
 * Passes every progress value the web view reports straight on to the one listener given at
 * construction.
 */
package com.weldelin.global.helper.webs;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Reports the page's loading progress (0 to 100) to the screen that shows it.
 */
public class GITWebChromeClient extends WebChromeClient {

    public interface WebChromeListener {
        void progress(int progress);
    }

    private final WebChromeListener listener;

    public GITWebChromeClient(WebChromeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Called on every change with no null check, so the listener given to the constructor must
        // not be null.
        listener.progress(newProgress);
    }
}
