/*
 * Carries a list of WebViewOptionsEntity options and an isReload flag as plain get/set fields;
 * toString prints only the options list, through each option's own toString, and leaves isReload
 * out.
 */
package com.weldelin.jakpat.entities;

import java.util.List;

public class WebViewAnswerEntity {

    private List<WebViewOptionsEntity> options;
    private boolean isReload;

    public List<WebViewOptionsEntity> getOptions() {
        return options;
    }

    public void setOptions(List<WebViewOptionsEntity> options) {
        this.options = options;
    }

    public boolean isReload() {
        return isReload;
    }

    public void setIsReload(boolean isReload) {
        this.isReload = isReload;
    }

    @Override
    public String toString() {
        return "WebViewAnswerEntity{" + "options=" + options + '}';
    }
}
