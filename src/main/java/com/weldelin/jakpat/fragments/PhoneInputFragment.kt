/*
 * Collects a phone number and country code, validates and normalizes the number, and submits it
 * through PhoneVerificationController, whose progress callbacks come back to progressStatus.
 * processInput shows a loading dialog and calls sendPhone. Status 0 dismisses that dialog and
 * re-reads the fields in onInputSuccess, which emits EVENT_PHONE_INPUTTED with phone_number and
 * country_code; status -1 shows either a phone-used dialog or a not-connected dialog. The country
 * fields swallow touches. A skip button, hidden when the hide_skip argument is true, asks for
 * confirmation before destroying the controller instance and emitting move_to with position 4.
 */
package com.weldelin.jakpat.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.canShowDialog
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.jakpat.R
import com.weldelin.jakpat.controller.ui.Controller
import com.weldelin.jakpat.controller.ui.PhoneVerificationController
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.LoadingDialogFragment
import com.weldelin.jakpat.factories.DialogFactory
import com.neopixl.pixlui.components.button.Button
import com.neopixl.pixlui.components.edittext.EditText
import com.neopixl.pixlui.components.textview.TextView
import org.jetbrains.anko.onClick

@Suppress("DEPRECATION")
class PhoneInputFragment : GITFragment(),
    Controller.ProgressListener,
    View.OnTouchListener,
    LoadingDialogFragment.CancelListener {

    companion object {
        const val EVENT_PHONE_INPUTTED = "phone_inputted"

        private val TAG = PhoneInputFragment::class.java.simpleName
        private const val KEY_HIDE = "hide_skip"

        /**
         * When hideSkip is true, the skip button is made invisible and never gets a click
         * listener.
         */
        fun getInstance(hideSkip: Boolean): PhoneInputFragment {
            val fragment = PhoneInputFragment()
            val args = Bundle()
            args.putBoolean(KEY_HIDE, hideSkip)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays null until initController runs with the view available; processInput and the
     * not-connected dialog dereference it with !!, so they depend on afterViews or
     * setCurrent(true) having assigned it.
     */
    private var controller: PhoneVerificationController? = null
    private var loadingDialog: LoadingDialogFragment? = null
    /**
     * Non-null while showLoading's dialog is tracked; showLoading creates nothing when this is
     * set, so repeated taps do not stack loading dialogs.
     */
    private var progress: LoadingDialog? = null

    override fun getLayoutResources(): Int {
        return R.layout.fragment_phone_input
    }

    override fun afterViews() {
        // Hides the extra-point image and description when the login session already holds a
        // non-empty phone number.
        if (app.loginSession.phoneNumber != null && (!TextUtils.isEmpty(
                app.loginSession.phoneNumber) || app.loginSession.phoneNumber != "")) {
            hideExtraPointDesc()
        }

        view!!.findViewById<Button>(R.id.verificationButton).onClick {
            processInput()
        }

        // Both branches attach the touch blockers and acquire the controller; this branch returns
        // early so the shared lines below do not run twice.
        if (arguments != null && arguments!!.getBoolean(KEY_HIDE, false)) {
            view!!.findViewById<Button>(R.id.skipButton).visibility = View.INVISIBLE
            view!!.findViewById<EditText>(R.id.countryCodeEditText).setOnTouchListener(this)
            view!!.findViewById<EditText>(R.id.countryNameEditText).setOnTouchListener(this)

            initController()
            return
        } else {
            view!!.findViewById<Button>(R.id.skipButton).setOnClickListener(object : View.OnClickListener{
                override fun onClick(it: View) {
                    processSkip()
                }
            })
        }


        view!!.findViewById<EditText>(R.id.countryCodeEditText).setOnTouchListener(this)
        view!!.findViewById<EditText>(R.id.countryNameEditText).setOnTouchListener(this)

        initController()
    }

    private fun hideExtraPointDesc() {
        view!!.findViewById<ImageView>(R.id.inputImageView).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.inputDescTextView).visibility = View.GONE
    }

    override fun setCurrent(current: Boolean) {
        super.setCurrent(current)
        if (current) {
            initController()
        }
    }

    override fun setDataMessage(data: Bundle) {}

    /**
     * Re-reads and re-normalizes the fields instead of reusing what processInput sent, so the
     * event carries the current field contents; for example, 0812345 becomes 812345, and 0628123
     * becomes 628123 and then 8123.
     */
    private fun onInputSuccess() {
        if (!isCurrent) {
            return
        }

        val countryCode = view!!.findViewById<EditText>(R.id.countryCodeEditText).text.toString()
        var phoneNumber = view!!.findViewById<EditText>(R.id.phoneNumberEditText).text.toString()

        val number = "[0-9]+".toRegex()

        // Requires digits only and more than two of them: "081" passes, while "08" and "08-1"
        // fail.
        if(number.matches(phoneNumber) && phoneNumber.length > 2){

            // Drop a leading zero and the "62" country prefix
            if (phoneNumber.startsWith("0")) {
                phoneNumber = phoneNumber.substring(1)
            }

            if (phoneNumber.startsWith("62")) {
                phoneNumber = phoneNumber.substring(2)
            }

            val bundle = Bundle()
            bundle.putString("phone_number", phoneNumber)
            bundle.putString("country_code", countryCode)

            EventEmitter.instance
                .emit(EVENT_PHONE_INPUTTED, bundle)
        }else{
            view!!.findViewById<EditText>(R.id.phoneNumberEditText).setError(getString(R.string.phone_only_number))
        }
    }

    private fun initController() {
        if (isViewAvailable) {
            // Assigns only while the view is available; otherwise the previous controller,
            // possibly null, is kept.
            controller = PhoneVerificationController.getInstance(this, this)
        }
    }

    private fun showLoading() {
        if (progress==null){
            // Falls back to the fragment's own resolution when app is null.
            progress = LoadingDialog(activity, if (app != null) app.resolution else resolution)
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
        }
    }

    /**
     * The reference is cleared only after a dialog that is still showing has been dismissed.
     */
    private fun dismissLoading() {
        if (progress!=null){
            if (progress!!.isShowing()){
                progress!!.dismiss()
                progress = null
            }
        }
    }

    private fun processInput() {
        val countryCode = view!!.findViewById<EditText>(R.id.countryCodeEditText).text.toString()
        var phoneNumber = view!!.findViewById<EditText>(R.id.phoneNumberEditText).text.toString()

        val number = "[0-9]+".toRegex()

        if(number.matches(phoneNumber) && phoneNumber.length > 2){

            // Drop a leading zero and the "62" country prefix
            if (phoneNumber.startsWith("0")) {
                phoneNumber = phoneNumber.substring(1)
            }

            if (phoneNumber.startsWith("62")) {
                phoneNumber = phoneNumber.substring(2)
            }

            // Stripping can empty the number: "062" becomes "62" and then an empty string, which
            // is reported as not inputted instead of being sent.
            if (!TextUtils.isEmpty(phoneNumber)) {
                showLoading()
                controller!!.sendPhone(countryCode, phoneNumber)
            } else {
                view!!.findViewById<EditText>(R.id.phoneNumberEditText).setError(getString(R.string.phone_not_inputed))
            }

        }else{
            view!!.findViewById<EditText>(R.id.phoneNumberEditText).setError(getString(R.string.phone_only_number))
        }
    }

    fun processSkip() {
        // A missing activity or context is reported to crash reporting and stops here, because
        // setSkipPhoneDialog dereferences activity with !!.
        val activity = activity
        if (activity == null || activity.baseContext == null
            || activity.applicationContext == null) {
            app?.sendErrorToCrashlytic("phone input skip context null")
            return
        }

        setSkipPhoneDialog()
    }

    private fun setSkipPhoneDialog() {
        val activity = activity!!

        // Only the positive button acts: it destroys the shared controller instance before
        // emitting move_to with pos 4, and other buttons trigger nothing here.
        val dialog = DialogFactory.createDialog(activity, DialogFactory.SKIP_PHONE_DIALOG) { which ->
            when(which){
                    DialogInterface.BUTTON_POSITIVE -> {
                        val bundle = Bundle()
                        bundle.putInt("pos", 4)
                        PhoneVerificationController.destroyInstance()
                        EventEmitter.instance
                            .emit("move_to", bundle)
                    }
                }
            }

        // The dialog is shown only while the activity exists and is not finishing.
        if (dialog != null && this.activity != null && !this.activity!!.isFinishing) {
            dialog.show()
        }
    }

    /**
     * The loading dialog is dismissed before either outcome so it does not stay over the result;
     * other statuses are ignored.
     */
    override fun progressStatus(status: Int, message: String?) {
        when (status) {
            0 -> {
                dismissLoading()
                onInputSuccess()
            }

            -1 -> {
                dismissLoading()

                // A failure message equal to PHONE_USED selects the phone-used dialog; any other
                // message, including null, is treated as a connection failure.
                if (message != null && message == PhoneVerificationController.PHONE_USED) {
                    setPhoneUserDialog()
                } else {
                    setNotConnectedDialog()
                }
            }
        }
    }

    private fun setNotConnectedDialog() {
        val activity = activity!!

        val dialog = DialogFactory.createDialog(activity, DialogFactory.NOT_CONNECTED_DIALOG) { which ->
            when (which) {
                // The positive button asks the controller to resend with 2; the negative button
                // clears the downloading controller and finishes the activity, the same exit the
                // downloading screen uses.
                DialogInterface.BUTTON_POSITIVE -> controller!!.resend(2)

                DialogInterface.BUTTON_NEGATIVE -> {
                    app.getDownloadingController(null).clear()
                    getActivity()?.finish()
                }
            }
        }

        if (dialog != null) {
            val currentActivity = getActivity()
            if (currentActivity != null && currentActivity.canShowDialog()) {
                dialog.show()
            }
        }
    }

    private fun setPhoneUserDialog() {
        val activity = activity!!

        // The listener ignores the button pressed, so this dialog only informs the user.
        val dialog = DialogFactory.createDialog(activity, DialogFactory.PHONE_USED_DIALOG) { _ ->
        }

        if (dialog != null) {
            val currentActivity = getActivity()
            if (currentActivity != null && currentActivity.canShowDialog()) {
                dialog.show()
            }
        }
    }

    // Consumes touches so the country fields can't be edited
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    /**
     * Called when the loading dialog fragment is cancelled, dropping its reference.
     */
    override fun onCancel() {
        loadingDialog = null
    }

}
