/*
 * Handles a registration screen: it reads a Google sign-in account from an activity result and
 * sends an email entity for a program. It shows loading, error or success on the screen. The
 * activity passed in must be an EcommerceDiarySyncRegistrationActivity, because init casts it;
 * start and retry do nothing.
 */
package com.weldelin.jakpat.controller.ui

import android.app.Activity
import android.content.Intent
import android.os.Handler
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.jakpat.EcommerceDiarySyncRegistrationActivity
import com.weldelin.jakpat.entities.EmailEcommerceDiarySyncEntity
import com.weldelin.jakpat.network.entities.EmailEdsResponseEntity
import com.weldelin.jakpat.network.responses.EcommerceDiarySyncEmailResponse
import com.weldelin.jakpat.network.senders.EcommerceDiarySyncEmailSender
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException

class EcommerceDiarySyncRegistrationController(
    activity: Activity,
    programId: Int
) : Controller() {

    private val app : GITApplication
    private val handler : Handler
    private val emailSender : EcommerceDiarySyncEmailSender
    private val activityEdsForm : EcommerceDiarySyncRegistrationActivity

    init {
        // Both casts throw if the application or the activity has a different type.
        app = activity.application as GITApplication
        handler = Handler()
        emailSender = EcommerceDiarySyncEmailSender(app, app.getVersionCode(), programId)
        activityEdsForm = activity as EcommerceDiarySyncRegistrationActivity
    }

    override fun start() {

    }

    override fun retry() {

    }

    fun getAccountFromEmail(data: Intent?): GoogleSignInAccount? {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        // getResult throws ApiException when sign-in failed, so callers must catch it.
        return task.getResult(ApiException::class.java)
    }

    fun sendEmail(entity: EmailEcommerceDiarySyncEntity) {
        activityEdsForm.showLoading()
        // Loading is dismissed first in every case; a null response shows the error popup, and the
        // error argument is ignored.
        emailSender.send(entity) { response, _ ->
            activityEdsForm.dismissLoading()
            if (response == null) {
                activityEdsForm.showErrorPopup()
            } else {
                setResultSendEmail(response)
            }
        }
    }

    private fun setResultSendEmail(response: EcommerceDiarySyncEmailResponse) {
        if(isResultCorrect(response.auth_codes)){
            //set result was success
            activityEdsForm.showSuccessPopup()
        }
        else{
            //set result was fail
            activityEdsForm.setResponseSendEmail(response.auth_codes)
        }
    }

    /**
     * Returns true only when every entry has a null or blank error, stopping at the first error;
     * an empty list gives true, and ["", "x"] gives false.
     */
    private fun isResultCorrect(authCodes : List<EmailEdsResponseEntity>):Boolean{
        var status = true
        for(item in authCodes){
            if(item.error.isNullOrBlank())
                status = true
            else
                status = false//there is error

            if(status)
                continue
            else
                break
        }
        return status
    }
}
