/*
 * Non-cancelable dialog that shows "+ N" for the points given to getInstance and closes itself
 * DELAY (2000 ms) later. Both show overrides ask delayDismiss for the timer, but a show only
 * schedules the fragment transaction, so the view usually does not exist yet; delayDismiss then
 * sets needToCallDelayDismiss and afterViews starts the timer once views are built. The timer is
 * posted on the view, so the 2000 ms count from when the view exists.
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

public class PointDialogFragment extends GITDialogFragment {

    public final static long DELAY = 2000;
    private final static String KEY_POINT = "point";

    private boolean needToCallDelayDismiss;

    public PointDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        setCancelable(false);
    }

    /**
     * Points travel in the arguments Bundle so they survive recreation, and afterViews reads them
     * without a check, so this factory is the way to build one; getInstance(50) later shows "+
     * 50".
     */
    public static PointDialogFragment getInstance(int points) {
        PointDialogFragment dialog = new PointDialogFragment();
        Bundle data = new Bundle();
        data.putInt(KEY_POINT, points);
        dialog.setArguments(data);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after recreation gets no show call, so afterViews schedules its dismiss.
        if (savedInstanceState != null)
            needToCallDelayDismiss = true;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.dialog_point;
    }

    @Override
    public void afterViews() {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int points = getArguments().getInt(KEY_POINT);
        query.id(R.id.tv_points).text("+ " + points);
        // Picks up a dismiss that could not be scheduled before the view existed, that failed
        // last time or that a restored dialog needs.
        if (needToCallDelayDismiss)
            delayDismiss();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int i = super.show(transaction, tag);
        delayDismiss();
        return i;
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        super.show(manager, tag);
        delayDismiss();
    }

    /**
     * If dismiss throws, the flag stays set so the next afterViews run schedules another try; a
     * successful dismiss clears it.
     */
    private void delayDismiss() {
        if (getView() == null)
            needToCallDelayDismiss = true;
        else
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        PointDialogFragment.this.dismiss();
                        needToCallDelayDismiss = false;
                    } catch (Exception exception) {
                        needToCallDelayDismiss = true;
                    }
                }
            }, DELAY);
    }

}
