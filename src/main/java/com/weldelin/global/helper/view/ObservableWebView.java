/*
 * Extends the bridge web view so that each scroll position change is first handled by the base
 * class and then passed on to one optional listener set through a setter.
 */
package com.weldelin.global.helper.view;

import android.content.Context;
import android.util.AttributeSet;

import com.weldelin.jakpat.helpers.JsBridge.BridgeWebView;

/**
 * A bridge web view that reports its scrolling to a callback.
 */
public class ObservableWebView extends BridgeWebView {

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedCallback onScrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Holds a single listener: a later call replaces the earlier one, and passing null stops the
     * reports.
     */
    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling still works through the base view but is not reported.
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(l, t, oldl, oldt);
        }
    }
}
