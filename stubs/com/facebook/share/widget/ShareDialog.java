// Stand-in for the Facebook SDK's ShareDialog (share service, not served here): starts an ACTION_SHARE intent carrying the post for a result under the Share request code.
package com.facebook.share.widget;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final String ACTION_SHARE = "com.facebook.SHARE";

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void show(ShareLinkContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareLinkContent content, Mode mode) {
        Intent intent = new Intent(ACTION_SHARE)
                .putExtra("mode", mode.name())
                .putExtra("title", content.getContentTitle())
                .putExtra("description", content.getContentDescription())
                .putExtra("image", content.getImageUrl())
                .putExtra("link", content.getContentUrl());
        fragment.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

    public enum Mode {
        AUTOMATIC,
        FEED
    }
}
