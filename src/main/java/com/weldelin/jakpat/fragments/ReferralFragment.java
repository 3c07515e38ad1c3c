/*
 * Handles entry of a referral code under a deadline taken from the login session. onStart works
 * out the time left: if it has already passed, onNext emits "to_next"; otherwise a countdown shows
 * the time left as hh:mm:ss each second and finishes the activity when it runs out. Submitting
 * sends the code with request code 27. A successful JakpatIdResponse shows a points dialog, and
 * "to_next" is emitted 3 seconds later. The timer is cancelled in onStop, and EventBus delivers
 * responses only between onResume and onPause.
 */
package com.weldelin.jakpat.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.weldelin.global.helper.app.EventEmitter;
import com.weldelin.global.helper.fragments.GITFragment;
import com.weldelin.global.helper.network.senders.DataSender;
import com.weldelin.jakpat.R;
import com.weldelin.jakpat.controller.ui.Controller;
import com.weldelin.jakpat.dialogs.PointDialogFragment;
import com.weldelin.jakpat.helpers.GitCountDownTimer;
import com.weldelin.jakpat.network.entities.ReferralEntity;
import com.weldelin.jakpat.network.responses.JakpatIdResponse;
import com.weldelin.jakpat.network.senders.ReferralCodeSender;

import de.greenrobot.event.EventBus;

public class ReferralFragment extends GITFragment implements Controller.ProgressListener, View.OnClickListener {

    private static final String TAG = ReferralFragment.class.getSimpleName();

    /**
     * Tick period of the countdown, in milliseconds.
     */
    private static final int INTERVAL = 1000;

    /**
     * Set by hideSkip() when it is called before the views exist; afterViews reads it.
     */
    private boolean hideSkip;


    private GitCountDownTimer gitCountDownTimer;

    private DataSender sender;

    public static ReferralFragment getInstance() {
        return new ReferralFragment();
    }

    public ReferralFragment() {
        // Required empty public constructor
    }

    @Override
    public int getLayoutResources() {
        return R.layout.fragment_referral;
    }

    @Override
    public void afterViews() {
        sender = new ReferralCodeSender(app, app.getVersionCode());
        query.id(R.id.btn_referral_id)
                .clicked(this);

        query.id(R.id.et_referral_id)
                .textChanged(this, "onTextChanged");

        if (hideSkip) {
            query.id(R.id.tv_skip).invisible();
        } else {
            query.id(R.id.tv_skip)
                    .clicked(this, "processSkip");
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // With no session, neither the countdown nor the redirect happens.
        if (app.getLoginSession() != null) {
            // Milliseconds left until the deadline; a deadline 90 seconds ahead gives about 90000.
            long timeOut = app.getLoginSession()
                    .getReferral()
                    .getTimeInMillis() - System.currentTimeMillis();

            Log.i(TAG, "now = " + System.currentTimeMillis());
            Log.i(TAG, "time limit = " + app.getLoginSession().getReferral().getTime());
            Log.i(TAG, "time left = " + timeOut);

            // A deadline equal to now also counts as passed.
            if (timeOut <= 0) {
                onNext();
            } else {
                // A new timer is built on each start; the one from the previous start was
                // cancelled and cleared in onStop.
                gitCountDownTimer = new GitCountDownTimer(timeOut, INTERVAL);
                setCountDownTimer();
                gitCountDownTimer.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void setDataMessage(Bundle message) {

    }

    /**
     * ProgressListener Callbacks *
     */
    @Override
    public void progressStatus(int progress, String message) {

    }

    /**
     * Clearing the field makes repeated calls harmless.
     */
    private void finishing() {
        if (gitCountDownTimer != null) {
            gitCountDownTimer.cancel();
            gitCountDownTimer = null;
        }
    }

    /**
     * Replaces any server message with the default description once the user edits the code.
     */
    public void onTextChanged() {
        query.id(R.id.tv_referral_desc)
                .text(R.string.referral_desc);
    }

    private void onNext()   {
        // Nothing is emitted unless isCurrent() returns true; this also holds for the delayed call
        // from delayVerified.
        if (isCurrent()) EventEmitter.Companion.getInstance().emit("to_next", null);
    }

    public void processSkip() {
        onNext();
    }

    /**
     * Hides the skip link now if the views exist, or sets the flag for afterViews; it returns this
     * so calls can be chained.
     */
    public ReferralFragment hideSkip() {
        if (query != null) {
            query.id(R.id.tv_skip)
                    .invisible();
        } else {
            hideSkip = true;
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_referral_id:
                String code = query.id(R.id.et_referral_id)
                        .getText()
                        .toString();
                Log.i(TAG, "code = " + code);
                // Only empty input is rejected here, using the empty-id message; anything else is
                // sent as typed.
                if (TextUtils.isEmpty(code)) {
                    query.id(R.id.et_referral_id)
                            .getEditText()
                            .setError(getString(R.string.empty_jakpat_id));
                } else {
                    ReferralEntity entity = new ReferralEntity();
                    entity.setCode(code);
                    // 27 is the request code that onEvent matches.
                    sender.send(27, entity);

                }
                break;
        }
    }

    @Override
    public void onStop() {
        finishing();
        super.onStop();
    }

    public void onEvent(JakpatIdResponse response) {
        switch (response.getRequestCode()) {
            case 27:
                if (response.isStatus()) {
                    // On success the server message is shown only if it is not empty, and the
                    // dialog follows either way.
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        query.id(R.id.tv_referral_desc)
                                .text(response.getMessage());
                    }
                    showPointDialog(response.getPoint());
                } else {
                    if (!TextUtils.isEmpty(response.getMessage()))
                        query.id(R.id.tv_referral_desc)
                                .text(response.getMessage());
                }
                break;
        }
    }

    private void showPointDialog(int point) {
        PointDialogFragment pointDialog = PointDialogFragment.getInstance(point);
        pointDialog.show(getChildFragmentManager(), TAG);
        delayVerified();
    }

    private void delayVerified() {
        // The posted runnable is not removed in onStop; the check in onNext decides whether it
        // still emits.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onNext();
            }
        }, 3000);
    }

    /**
     * Must run after gitCountDownTimer has been assigned and before start(), since it injects the
     * listener into that field.
     */
    public void setCountDownTimer() {
        GitCountDownTimer.GitCountDownTimerListener countDownTimerListener = new GitCountDownTimer.GitCountDownTimerListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Once the view is gone the timer cancels itself and draws nothing.
                if (!isViewAvailable()) {
                    gitCountDownTimer.cancel();
                    return;
                }
                // Example: 3725000 ms gives 3725 s, then 62 min and 5 s, then 1 h and 2 min, shown
                // as "01", "02" and "05". Hours are not capped, so 100 or more hours print three
                // digits.
                int second = (int) (millisUntilFinished / 1000);
                int minute = second / 60;
                second %= 60;
                int hour = minute / 60;
                minute %= 60;

                String sec;
                String min;
                String hr;
                if (second < 10) {
                    sec = "0" + second;
                } else {
                    sec = "" + second;
                }
                if (minute < 10) {
                    min = "0" + minute;
                } else {
                    min = "" + minute;
                }
                if (hour < 10) {
                    hr = "0" + hour;
                } else {
                    hr = "" + hour;
                }
                query.id(R.id.tv_referral_time_limit)
                        .text(String.format(getString(R.string.referral_limit_in_hour), hr, min, sec));

            }

            @Override
            public void onFinish() {
                // Guarded against the fragment being detached when the countdown ends.
                if(getActivity() != null) getActivity().finish();
            }
        };

        gitCountDownTimer.injectListener(countDownTimerListener);
    }

}
