/*
 * Sends the account deletion request when the button is tapped and shows a loading dialog until
 * the reply arrives on the EventBus. A status or error event carrying request code 49 closes the
 * dialog and leads to the success dialog or to a retry dialog. Events with any other request code
 * are ignored, so replies meant for other screens pass by untouched.
 */
package com.weldelin.jakpat

import android.content.DialogInterface
import android.view.View
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.network.entities.EmptyEntity
import com.weldelin.jakpat.network.senders.ReqDelSender

/**
 * Asks the server to delete the account. A sent request leaves the account "waiting", which the
 * settings show together with the button that cancels the request.
 */
class DeleteAccountActivity : GITActivity() {

    private var sender: ReqDelSender? = null
    private var progress: LoadingDialog? = null

    override fun getLayoutResources(): Int = R.layout.activity_delete_account

    override fun afterViews() {
        sender = ReqDelSender(app, app.versionCode)
        findViewById<View>(R.id.btn_delete_account).setOnClickListener { sendReqDelAcc() }
    }

    private fun sendReqDelAcc() {
        // The request is sent before the dialog is shown. A retry from the failure dialog comes
        // through here again, and showLoading adds no second dialog while one is still held.
        sender!!.send(REQ_CODE, EmptyEntity())
        showLoading()
    }

    private fun showLoading() {
        if (progress == null) {
            progress = LoadingDialog(this, resolution)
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

    /**
     * OK on the success dialog closes the screen.
     */
    private fun successRequest() {
        // Set before the dialog appears, so the waiting state is recorded even if the screen is
        // left without pressing OK.
        app.statusAcc = "waiting"
        DialogFactory.createDialog(this, DialogFactory.NOTICE_SUCCESS_SEND_DEL_ACCOUNT) { finish() }?.show()
    }

    /**
     * The failure dialog asks whether to try again.
     */
    private fun failedRequest() {
        // Any button other than the positive one only closes the dialog. The ?. call skips showing
        // when the factory returns null.
        DialogFactory.createDialog(this, DialogFactory.NOTICE_FAILED_SEND_DEL_ACCOUNT) { which ->
            if (which == DialogInterface.BUTTON_POSITIVE) sendReqDelAcc()
        }?.show()
    }

    fun onEvent(response: StatusResponse) {
        if (response.requestCode == REQ_CODE) {
            dismissLoading()
            if (response.isStatus) successRequest() else failedRequest()
        }
    }

    fun onEvent(error: ErrorResponse) {
        if (error.requestCode == REQ_CODE) {
            dismissLoading()
            failedRequest()
        }
    }

    companion object {
        private const val REQ_CODE = 49
    }
}
