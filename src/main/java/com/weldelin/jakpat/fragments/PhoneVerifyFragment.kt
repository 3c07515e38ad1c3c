/*
 * Runs the phone verification step: the user types the SMS code, the controller sends it, and
 * progressStatus decides whether to show an error, wait again for an SMS, show awarded points or
 * move on. Each time the fragment becomes current, it gets a PhoneVerificationController bound to
 * itself as listener. It then starts SMS listening and a 30-second countdown, and the resend link
 * stays unclickable until that countdown ends. Phone number and country code come from
 * setDataMessage and are read only when resending without a controller. Verification finishes by
 * emitting "to_next", stopping SMS listening and the timer, and destroying the shared controller
 * instance.
 */
package com.weldelin.jakpat.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.jakpat.R
import com.weldelin.jakpat.controller.ui.Controller.ProgressListener
import com.weldelin.jakpat.controller.ui.PhoneVerificationController
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.LoadingDialogFragment
import com.weldelin.jakpat.dialogs.LoadingDialogFragment.CancelListener
import com.weldelin.jakpat.dialogs.PointDialogFragment
import com.weldelin.jakpat.dialogs.VerificationDialogFragment
import com.weldelin.jakpat.factories.DialogFactory
import kotlinx.android.synthetic.main.fragment_phone_verify.*
import org.jetbrains.anko.onClick

class PhoneVerifyFragment : GITFragment(), ProgressListener, VerificationDialogFragment.OnCompleteListener, CancelListener {
    private var phoneNumber: String? = null
    private var countryCode: String? = null

    private var progress: LoadingDialog? = null

    private var controller: PhoneVerificationController? = null
    private var timer: GITCountDownTimer? = null

    override fun getLayoutResources(): Int {
        return R.layout.fragment_phone_verify
    }

    override fun afterViews() {
        submitButton.onClick { processInput() }
        resendTextView.onClick { resendPhone() }

        resendTextView.isClickable = false
        // One timer per view setup: 30 seconds in total with a tick every second, started later by
        // processWaitSMS.
        timer = GITCountDownTimer((DELAY), INTERVAL)
    }

    override fun setCurrent(isCurrent: Boolean) {
        super.setCurrent(isCurrent)

        if (isCurrent) {
            // The controller is created once and reused, but each time the fragment becomes
            // current, listening and the countdown restart.
            if (controller == null) controller = PhoneVerificationController.getInstance(this, this)
            processWaitSMS()
        }
    }

    override fun setDataMessage(data: Bundle) {
        phoneNumber = data.getString("phone_number")
        countryCode = data.getString("country_code")
    }

    override fun onStop() {
        // Keeps SMS listening and the countdown from running while the fragment is stopped.
        endWaitSMS()
        super.onStop()
    }

    private fun onCodeVerified() {
        if (isCurrent()) {
            EventEmitter.instance.emit("to_next", null)
            endWaitSMS()
            PhoneVerificationController.destroyInstance()
        }
    }

    private fun processInput() {
        if (isViewAvailable()) {
            val verifyCode = verifyCodeEditText.text.toString()

            // Only an empty code is rejected locally; any other text goes to the controller.
            if (verifyCode == "") {
                verifyCodeEditText.error = getString(R.string.incomplete_code)

            } else {
                showLoading()
                // The loading dialog stays up until progressStatus reports an error, points or a
                // plain success.
                if (controller != null) controller!!.sendVerify(verifyCode)
            }
        }
    }

    private fun resendPhone() {
        DialogFactory.createDialog(activity!!, DialogFactory.RESEND_VERIFY_DIALOG) { which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE ->
                    if (controller == null) {
                        controller = PhoneVerificationController.getInstance(this, this)
                        controller!!.sendPhone(countryCode!!, phoneNumber!!)
                    } else {
                        // With an existing controller, this is a resend with argument 2.
                        if (controller != null) controller!!.resend(2)
                    }
            }
        }?.let {
            // The dialog is shown only while the activity is still alive.
            if (activity != null && !activity!!.isFinishing)
                it.show()
        }
    }

    private fun processWaitSMS() {
        if (isViewAvailable()) {
            if (controller != null) controller!!.listenForSMS()
            resendTextView.isClickable = false
            if (timer != null) timer!!.start()
        }
    }

    private fun endWaitSMS() {
        if (controller != null) controller!!.stopListenSMS()
        if (timer != null) {
            timer!!.cancel()
            // CountDownTimer.cancel does not call onFinish, so it is called here to hide the
            // countdown and re-enable resend.
            timer!!.onFinish()
        }
    }

    private fun showLoading() {
        // Prevents stacking dialogs; progress is set back to null only in dismissLoading, after
        // which a new one can be created.
        if (progress == null) {
            progress = LoadingDialog(activity, app?.resolution?: resolution)
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
        }
    }

    private fun dismissLoading() {
        if (progress != null && progress!!.isShowing) {
            progress!!.dismiss()
            progress = null
        }
    }

    private var loadingDialog: LoadingDialogFragment? = null
    private fun showPoint(point: Int) {
        val dialog = PointDialogFragment.getInstance(point)
        dialog.show(childFragmentManager, TAG)

        delayVerified()
    }

    private fun delayVerified() {
        // The 3-second delay leaves the point dialog visible before advancing; onCodeVerified does
        // nothing if the fragment is no longer current by then.
        Handler().postDelayed({
            onCodeVerified()
        }, 3000)
    }

    /**
     * Progress Listener
     */
    override fun progressStatus(status: Int, message: String?) {
        // Status -1 is an error and 0 is a success; other values are ignored.
        when (status) {
            // error
            -1 -> {
                dismissLoading()
                // A null error message is handled as a connection failure. Retry either recreates
                // the controller and resubmits the typed code, or calls resend(3). The negative
                // button clears the downloading controller and closes the activity.
                if (message == null) {
                    DialogFactory.createDialog(activity!!, DialogFactory.NOT_CONNECTED_DIALOG) { which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                showLoading()
                                if (controller == null) {
                                    controller = PhoneVerificationController.getInstance(this, this)
                                    processInput()
                                } else controller!!.resend(3)
                            }
                            DialogInterface.BUTTON_NEGATIVE -> {
                                app.getDownloadingController(null).clear()
                                activity!!.finish()
                            }
                        }
                    }?.let {
                        if (activity != null && !activity!!.isFinishing)
                            it.show()
                    }
                } else if (message == PhoneVerificationController.NOT_VERIFIED) verifyCodeEditText.error = getString(R.string.wrong_code)
            }
            // success
            0 -> {
                if (message != null) {
                    // "pos" restarts waiting for the SMS. A positive number is a point award, for
                    // example "50" shows the point dialog and advances 3 seconds later. Zero or a
                    // negative number leaves the loading dialog up.
                    if (message == "pos") processWaitSMS()
                    else if (message.toInt() > 0) {
                        dismissLoading()
                        showPoint(message.toInt())
                    }

                } else {
                    // A success with no message means the code is verified with no points, so the
                    // step advances at once.
                    dismissLoading()
                    onCodeVerified()
                }
            }
        }
    }


    override fun onComplete() {
        processInput()
    }

    override fun onCancel() {
        loadingDialog = null
    }

    /**
     * Count Down Timer
     */
    inner class GITCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            // Once the view is gone, the timer stops itself rather than touching missing views.
            if (!isViewAvailable()) {
                cancel()
                onFinish()
            } else {
                // Integer division truncates, for example 29,400 ms gives 29. The last tick, under
                // 1000 ms, gives 0, which hides the countdown and enables resend before onFinish
                // runs.
                val countdown = (millisUntilFinished / 1000).toInt()

                if (countdown > 0) {
                    countdownTextView.visibility = View.VISIBLE
                    countdownTextView.text = String.format(getString(R.string.resend_countdown), "" + countdown)

                } else {
                    countdownTextView.visibility = View.INVISIBLE
                    resendTextView.isClickable = true
                }
            }
        }

        override fun onFinish() {
            if (isViewAvailable()) {
                countdownTextView.visibility = View.INVISIBLE
                resendTextView.isClickable = true
            }
        }
    }
    companion object {
        /**
         * Countdown length and tick interval, both in milliseconds.
         */
        private val DELAY = 30000L
        private val INTERVAL = 1000L

        private val TAG = PhoneVerifyFragment::class.java.simpleName

        /**
         * Each access builds a new fragment; nothing is cached.
         */
        val instance: PhoneVerifyFragment
            get() = PhoneVerifyFragment()
    }
}
