/*
 * Drives phone verification by sending a country code and number, then a one-time code, and
 * turning the EventBus responses into progressStatus calls on the current listener. One shared
 * instance lives in the companion object. getInstance rebinds it to the latest fragment and
 * listener and keeps it registered on EventBus until destroyInstance is called. The code arrives
 * either from the user through sendVerify or from the SMS Retriever, whose receiver listenForSMS
 * registers on the fragment's activity and stopListenSMS removes.
 */
package com.weldelin.jakpat.controller.ui

import android.content.IntentFilter
import android.util.Log
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.fragments.PhoneVerifyFragment
import com.weldelin.jakpat.network.entities.PhoneNumberEntity
import com.weldelin.jakpat.network.entities.VerifyEntity
import com.weldelin.jakpat.network.responses.PhoneNumberResponse
import com.weldelin.jakpat.network.responses.VerifyResponse
import com.weldelin.jakpat.network.senders.PhoneNumberSender
import com.weldelin.jakpat.network.senders.VerifyCodeSender
import com.weldelin.jakpat.receivers.SMSBroadcastReceiver
import com.google.android.gms.auth.api.phone.SmsRetriever
import de.greenrobot.event.EventBus

class PhoneVerificationController private constructor(fragment: GITFragment, listener: Controller.ProgressListener) : Controller() {

    /**
     * The fragment must be attached when the controller is built, or the !! throws.
     */
    private val app : GITApplication = fragment.activity!!.application as GITApplication
    private val numberSender : DataSender<PhoneNumberEntity, PhoneNumberResponse> =
        PhoneNumberSender(
            app,
            app.versionCode
        )
    private val codeSender : DataSender<VerifyEntity, VerifyResponse> =
        VerifyCodeSender(
            app,
            app.versionCode
        )
    private var listener: Controller.ProgressListener? = null
    private var fragment: GITFragment? = null

    /**
     * Only destroyInstance sets this flag, and getInstance builds a new controller when it finds
     * the flag set on the cached one.
     */
    private var isDestroyed = false

    private var smsReceiver: SMSBroadcastReceiver? = null
    /**
     * Tracks whether smsReceiver is registered with an activity, so stopListenSMS only unregisters
     * a receiver that was registered.
     */
    private var isReceiverRegistered : Boolean = false

    init {
        this.fragment = fragment
        this.listener = listener
    }

    companion object {
        val NOT_VERIFIED: String  = "not-verified"
        val PHONE_USED: String = "phone-used"

        private val TAG = PhoneVerificationController::class.java.simpleName

        private var instance: PhoneVerificationController? = null

        /**
         * Reuses the cached instance unless it is absent or destroyed, and in that case rebinds it
         * to the caller's fragment and listener. Both paths register on EventBus, and the
         * isRegistered check stops a second registration.
         */
        fun getInstance(fragment: GITFragment, listener: Controller.ProgressListener): PhoneVerificationController {
            if (instance == null || instance?.isDestroyed == true) {
                instance = PhoneVerificationController(fragment, listener)
            } else {
                instance?.listener = listener
                instance?.fragment = fragment
            }
            instance?.registerEventBus()
            return instance as PhoneVerificationController
        }

        /**
         * Unregisters from EventBus and marks the old object destroyed before clearing the cached
         * reference.
         */
        fun destroyInstance() {
            instance?.unRegisterEventBus()
            instance?.isDestroyed = true
            instance = null
        }
    }

    override fun start() {
    }

    override fun retry() {

    }

    private fun registerEventBus() {
        if (instance?.let { EventBus.getDefault().isRegistered(it) } == false) {
            instance?.let { EventBus.getDefault().register(it) }
        }
    }

    private fun unRegisterEventBus() {
        if (instance?.let { EventBus.getDefault().isRegistered(it) } == true) {
            instance?.let { EventBus.getDefault().unregister(it) }
        }
    }

    /**
     * Only the first call after creation or after stopListenSMS builds and registers a receiver.
     * setSMSRetriever runs first so that its success callback has a receiver to inject into.
     */
    fun listenForSMS() {
        if(smsReceiver == null) {
            smsReceiver = SMSBroadcastReceiver()
            setSMSRetriever()
            fragment!!.activity!!.registerReceiver(smsReceiver!!, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION))
            isReceiverRegistered = true
        }
    }

    /**
     * smsReceiver is cleared even when it could not be unregistered, so the next listenForSMS
     * starts with a fresh receiver.
     */
    fun stopListenSMS() {
        if(smsReceiver != null) {
            if(isFragmentAvailableAndIsReceiverRegistered()) {
                try {
                    fragment!!.activity!!.unregisterReceiver(smsReceiver)
                    isReceiverRegistered = false
                } catch (exception: IllegalArgumentException) {
                    exception.printStackTrace()
                }
            } else {
                Log.i(TAG, "fragment is null? $fragment")
                Log.i(TAG, "getActivity is null? ${fragment?.activity}")
            }
            smsReceiver = null
        }
    }

    private fun isFragmentAvailableAndIsReceiverRegistered() : Boolean {
        return fragment != null && fragment?.activity != null && isReceiverRegistered
    }

    /**
     * The listener is attached only once the retriever task succeeds, and it forwards each
     * received code to sendVerify. If smsReceiver has been cleared by then, nothing is attached.
     */
    private fun setSMSRetriever() {
        val client = SmsRetriever.getClient(app.applicationContext)
        val retriever = client.startSmsRetriever()

        retriever.addOnSuccessListener {
            smsReceiver?.injectListener(object : SMSBroadcastReceiver.SMSListener {
                override fun onSMSReceived(otp: String) {
                    logIfDebug("SMS $otp")
                    sendVerify(otp)
                }

                override fun onTimeOut() {
                    logIfDebug("READ SMS TIMEOUT")
                }

            })
        }

        retriever.addOnFailureListener {
            logIfDebug("SMS ERROR ${it.localizedMessage}")
        }
    }

    fun logIfDebug(message: String) {
    }

    /**
     * The result comes back through EventBus as a PhoneNumberResponse with request code 3.
     */
    fun sendPhone(countryCode: String, phoneNumber: String) {
        val entity = PhoneNumberEntity()
        entity.countryCode = countryCode
        entity.phoneNumber = phoneNumber
        entity.versionCode = app.versionCode

        numberSender.send(3, entity)

    }

    fun sendVerify(verifyCode: String) {
        val entity = VerifyEntity()
        entity.token = app.token
        entity.versionCode = app.versionCode
        entity.verifyCode = verifyCode
        codeSender.send(4, entity)
    }

    /**
     * Page 2 repeats the last number request and page 3 the last code request. Any other page does
     * nothing.
     */
    fun resend(page: Int) {
        if (page == 2) {
            numberSender.resend()
        } else if (page == 3) {
            codeSender.resend()
        }
    }

    private fun savePhoneNumber() {
        (numberSender as PhoneNumberSender).savePhoneNumber()
    }

    fun onEvent(response: PhoneNumberResponse) {
        when (response.requestCode) {
            3 -> processResultPhoneNumberVerification(response)
        }
    }

    /**
     * A successful request for a number already in use reports -1 with PHONE_USED. Any other
     * success reports 0, with "pos" only when the bound fragment is a PhoneVerifyFragment, and a
     * failed status reports -1 with null.
     */
    private fun processResultPhoneNumberVerification(response: PhoneNumberResponse) {
        if (response.isStatus) {
            if (response.isAlreadyUsed) {
                listener!!.progressStatus(-1, PHONE_USED)
            } else {
                listener!!.progressStatus(0, if (fragment is PhoneVerifyFragment) "pos" else null)
            }
        } else {
            listener!!.progressStatus(-1, null)
        }
    }

    fun onEvent(response: VerifyResponse) {
        when (response.requestCode) {
            4 -> processResultOTPVerification(response)
        }
    }

    /**
     * Status and verified must both be true to report 0, and only then is the number saved. The
     * message is the point count as text, so point 50 gives "50", and it is null when point is 0
     * or less. A failure carries NOT_VERIFIED when the code was not verified, and null when only
     * status was false.
     */
    private fun processResultOTPVerification(response: VerifyResponse) {
        if (response.isStatus && response.isVerified) {
            listener!!.progressStatus(0, if (response.point > 0) "" + response.point else null)
            savePhoneNumber()
        } else {
            listener!!.progressStatus(-1, if (!response.isVerified) NOT_VERIFIED else null)
        }
    }

    /**
     * Errors for either request code are reported as -1 on the activity's UI thread, so the
     * fragment must still be attached.
     */
    fun onEvent(response: ErrorResponse) {
        when (response.requestCode) {
            3, 4 -> {
                Log.d(TAG, "error on ${response.requestCode} caused by ${response.message}")
                fragment!!.activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        listener!!.progressStatus(-1, null)
                    }
                })
            }
        }
    }

}
