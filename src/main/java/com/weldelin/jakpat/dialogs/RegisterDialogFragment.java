/*
 * Non-cancelable pop-up with a transparent background that closes itself DELAY (2500 ms) after it
 * is shown. Either show override calls delayDismiss; when isViewAvailable() is false at that
 * moment, needToDelayDismiss is set and afterViews retries once views exist.
 */
package com.weldelin.jakpat.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.weldelin.global.helper.dialogs.GITDialogFragment;
import com.weldelin.jakpat.R;

public class RegisterDialogFragment extends GITDialogFragment {

    private static final long DELAY = 2500;

    private boolean needToDelayDismiss;

    public RegisterDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after recreation gets no show call, so afterViews schedules its dismiss.
        if (savedInstanceState != null)
            needToDelayDismiss = true;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.dialog_first_pop_up;
    }

    @Override
    public void afterViews() {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Retries a dismiss deferred because no view was available or the state was not safe, or
        // that a restored dialog needs.
        if (needToDelayDismiss)
            delayDismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        delayDismiss();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int i = super.show(transaction, tag);
        delayDismiss();
        return i;
    }

    /**
     * The posted task dismisses only when isSafeState() holds, the dialog is showing and the
     * fragment is resumed. If the state is unsafe the flag is set for the next afterViews;
     * otherwise it is cleared even when no dismiss ran, so a dialog that was not showing or not
     * resumed gets no retry from here.
     */
    private void delayDismiss() {
        if (isViewAvailable())
            query.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isSafeState()) {
                        if (getDialog() != null &&
                                getDialog().isShowing() && isResumed()) {
                            try {
                                // An IllegalArgumentException from dismiss is swallowed and
                                // counted as done.
                                dismiss();
                            } catch (IllegalArgumentException exception) {
                                // ignored
                            }
                        }
                        needToDelayDismiss = false;
                    } else
                        needToDelayDismiss = true;
                }
            }, DELAY);
        else
            needToDelayDismiss = true;
    }
}
