package com.weldelin.jakpat.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever

/**
 * Reads the verification code (the first run of digits) from the SMS retriever broadcast and
 * hands it to the listener; a broadcast without a code means the retriever timed out.
 */
class SMSBroadcastReceiver : BroadcastReceiver() {

    private var listener: SMSListener? = null

    fun injectListener(listener: SMSListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            val otp = message?.let { CODE.find(it)?.value }
            if (otp != null) {
                listener?.onSMSReceived(otp)
            } else {
                listener?.onTimeOut()
            }
        }
    }

    interface SMSListener {
        fun onSMSReceived(otp: String)
        fun onTimeOut()
    }

    companion object {
        private val CODE = Regex("\\d+")
    }
}
