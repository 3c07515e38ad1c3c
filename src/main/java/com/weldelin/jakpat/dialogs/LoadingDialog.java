/*
 * Shows an AlertDialog whose content is an animated image loaded by Glide at a pixel size picked
 * in the constructor from the resolution argument, on a transparent window. Pressing back never
 * closes it: a Bundle with cancel_upload set to yes is posted on the default EventBus, and
 * subscribers decide what follows.
 */
package com.weldelin.jakpat.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.weldelin.jakpat.R;

import de.greenrobot.event.EventBus;

public class LoadingDialog extends AlertDialog{
    private Context context;
    private int width;
    private int height;

    public LoadingDialog(Context context, float resolution) {
        super(context);
        this.context = context;
        // Matches are exact comparisons, and any value not listed, such as 2.5 or 4, falls to the
        // last branch and gets 585 by 244, the same as 3.
        if (resolution == 0.75) {
            width = 147;
            height = 62;
        } else if (resolution == 1) {
            width = 195;
            height= 62;
        } else if (resolution == 1.5) {
            width = 294;
            height = 123;
        } else if (resolution == 2) {
            width = 390;
            height = 163;
        } else if (resolution == 3) {
            width = 585;
            height = 244;
        } else {
            width = 585;
            height = 244;
        }
    }

    @Override
    public void show() {
        super.show();
        // The layout is set only after super.show(), so findViewById can find iv_owl and Glide's
        // override scales the image to width by height.
        setContentView(R.layout.dialog_loading);

        ImageView iv = findViewById(R.id.iv_owl);
        Glide.with(context).load(R.drawable.ani_loading).override(width, height).into(iv);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("cancel_upload","yes");
        EventBus.getDefault().post(bundle);
    }
}
