package com.weldelin.jakpat.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.weldelin.jakpat.R

/**
 * Tells the user the referral code was accepted; OK is the only way out and runs callback.
 */
class ReferralSuccessPopup(context: Context, val callback: (() -> Unit)) : AlertDialog(context) {

    init {
        setCancelable(false)
        setTitle(R.string.referral_success_title)
        setMessage(context.getString(R.string.referral_success_message))
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.referral_success_ok)) { _, _ ->
            callback()
        }
    }
}
