/*
 * Frameless, transparent loading dialog that starts the frame animation set as the background of
 * iv_owl once its view is ready. The host activity, or else the parent fragment, must implement
 * CancelListener, or onAttach throws. Back cancels the dialog and onCancel passes that on to the
 * listener, while taps outside are ignored. dismiss does nothing unless a fragment manager exists
 * and isSafeState() agrees.
 */
package com.weldelin.jakpat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.weldelin.global.helper.dialogs.GITDialogFragment;
import com.weldelin.jakpat.R;

public class LoadingDialogFragment extends GITDialogFragment {

    private AnimationDrawable animationDrawable;

    public interface CancelListener {
        void onCancel();
    }

    private CancelListener cancelListener;

    public LoadingDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is checked first, so when both it and the parent fragment implement
        // CancelListener, the activity receives the callback.
        if (activity instanceof CancelListener)
            cancelListener = (CancelListener) activity;
        else if (getParentFragment() instanceof CancelListener)
            cancelListener = (CancelListener) getParentFragment();
        else
            throw new RuntimeException("Activity or Parent Fragment that call this dialog must implement CancelListener");
    }

    @Override
    public int getLayoutResource() {
        return R.layout.dialog_loading;
    }

    @Override
    public void afterViews() {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The image's background must be an AnimationDrawable or this cast throws
        // ClassCastException; start is posted so it runs on a later pass of the view's message
        // queue rather than during view setup.
        animationDrawable = (AnimationDrawable) query.id(R.id.iv_owl).getImageView().getBackground();
        query.id(R.id.iv_owl).getView().post(new Runnable() {
            @Override
            public void run() {
                animationDrawable.start();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelListener.onCancel();
    }

    @Override
    public void dismiss() {
        if (getFragmentManager() != null
                && isSafeState())
            super.dismiss();
    }
}
