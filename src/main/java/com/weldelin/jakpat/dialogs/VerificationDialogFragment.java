/*
 * Non-cancelable dialog that counts down 30 seconds in one-second ticks, writing the remaining
 * seconds into tv_timer, then closes itself and calls OnCompleteListener.onComplete. The
 * isViewAvailable field ties the parts together: show sets it and starts the shared
 * GitCountDownTimer, dismiss clears it, and each tick checks it, cancelling the timer once the
 * dialog is gone. The listener comes from setListener, or after recreation from the parent
 * fragment or activity.
 */
package com.weldelin.jakpat.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.weldelin.global.helper.dialogs.GITDialogFragment;
import com.weldelin.jakpat.R;
import com.weldelin.jakpat.helpers.GitCountDownTimer;

public class VerificationDialogFragment extends GITDialogFragment {
    public interface OnCompleteListener {
        void onComplete();
    }

    private OnCompleteListener onCompleteListener;

    private static final String TAG = VerificationDialogFragment.class.getSimpleName();

    private static final int INTERVAL = 1000;
    private static final int DELAY = 30000;

    private GitCountDownTimer countDownTimer;
    /**
     * True from show until dismiss; it makes a second show or dismiss a no-op and tells ticks
     * whether to keep updating the views.
     */
    private boolean isViewAvailable;

    public VerificationDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        setCancelable(false);
        // The timer and its listener exist from construction but start only in show, or in
        // onCreate for a restored dialog.
        countDownTimer = new GitCountDownTimer(DELAY, INTERVAL);
        // Must come after the assignment above, since setCountDownTimer hands its listener to
        // countDownTimer.
        setCountDownTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after recreation gets no show or setListener call: its countdown
        // starts here, and its host fragment or activity hears the end if it listens.
        if (savedInstanceState != null) {
            this.isViewAvailable = true;
            Object host = getParentFragment() != null ? getParentFragment() : getActivity();
            if (host instanceof OnCompleteListener)
                onCompleteListener = (OnCompleteListener) host;
            countDownTimer.start();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.dialog_verification;
    }

    @Override
    public void afterViews() {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        if (!this.isViewAvailable) {
            super.show(manager, tag);
            this.isViewAvailable = true;
            countDownTimer.start();
        }
    }

    @Override
    public void dismiss() {
        // The flag is cleared before dismissing, so repeated calls, including the one from
        // onFinish, do nothing and any later tick cancels the timer; dismissAllowingStateLoss lets
        // the dismiss go through even after the host's state was saved.
        if (this.isViewAvailable){
            Log.d(TAG, "on dismiss");
            this.isViewAvailable = false;
            // sometimes the error is null pointer
            try {
                dismissAllowingStateLoss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Held only in memory; a recreated dialog relies on its host implementing OnCompleteListener
     * instead.
     */
    public void setListener(OnCompleteListener listener) {
        this.onCompleteListener = listener;
    }

    public void setCountDownTimer() {
        GitCountDownTimer.GitCountDownTimerListener countDownTimerListener = new GitCountDownTimer.GitCountDownTimerListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isViewAvailable)
                    countDownTimer.cancel();
                else {
                    // Whole seconds left, truncated: 9500 ms gives 9, shown as "09", and 12000 ms
                    // gives "12". Below 2 seconds, for example 1500 ms giving "01", tv_second
                    // switches to the R.string.second text; views are touched only while query is
                    // non-null.
                    int detik = (int) (millisUntilFinished / 1000);

                    String sDetik;
                    if (detik < 10) {
                        sDetik = "0" + detik;

                        if (detik < 2 && query != null) {
                            query.id(R.id.tv_second).text(getResources().getText(R.string.second));
                        }
                    } else {
                        sDetik = detik + "";
                    }
                    if (query != null)
                        query.id(R.id.tv_timer).text(sDetik);
                }
            }

            @Override
            public void onFinish() {
                if (isViewAvailable)
                    VerificationDialogFragment.this.dismiss();
                // Runs whether or not the dialog was still showing, when a listener is set.
                if (onCompleteListener != null)
                    onCompleteListener.onComplete();
            }
        };

        countDownTimer.injectListener(countDownTimerListener);
    }
}
