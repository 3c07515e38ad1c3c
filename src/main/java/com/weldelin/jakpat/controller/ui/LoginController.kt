/*
 * Runs Facebook sign-in followed by registration with the app's server, reporting progress through
 * the ProgressListener. Calling retry() drives the flow. At step 0 it gets a Facebook token with
 * the configured read permissions, then makes a Graph "me" request. The Graph callback checks the
 * friend count and sends registration request 23, then sets step to 1. After that, a retry resends
 * the registration instead of logging in again. The onEvent methods handle request 23: a success
 * stores the session on the application, starts downloads and sends the FCM token. Status codes
 * are 1 and 2 while working, 0 for success, and -1 for failure with an optional reason.
 */
package com.weldelin.jakpat.controller.ui

import android.os.Bundle
import android.util.Log
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.jakpat.R
import com.weldelin.jakpat.entities.UserEntity
import com.weldelin.jakpat.network.entities.GCMRegistrationEntity
import com.weldelin.jakpat.network.entities.ReferralV3SendEntity
import com.weldelin.jakpat.network.entities.RegistrationEntity
import com.weldelin.jakpat.network.responses.RegistrationResponse
import com.weldelin.jakpat.network.senders.GcmSender
import com.weldelin.jakpat.network.senders.RegistrationSender
import com.pixplicity.easyprefs.library.Prefs
import java.util.Arrays
import org.json.JSONException
import org.json.JSONObject

class LoginController(private val fragment: GITFragment?,
                      private val listener: Controller.ProgressListener,
                      private val app: GITApplication) : Controller(), GraphRequest.GraphJSONObjectCallback, FacebookCallback<LoginResult> {

    /**
     * A single sender is kept so that resend() in step 1 can repeat the registration that
     * processFbUser sent through it.
     */
    private val sender: RegistrationSender = RegistrationSender(app, app.versionCode)
    private var entity: UserEntity? = null
    private var fbAccessToken: String? = null
    /**
     * Selects the retry() branch: 0 means registration has not been sent yet, and 1 means it has,
     * so a retry only resends it.
     */
    private var step: Int = 0

    override fun start() {}

    override fun retry() {
        when (step) {
            0 -> {
                // Login needs the fragment and its activity, so without them retry returns before
                // any status is reported.
                if (fragment == null || fragment.activity == null) return

                listener.progressStatus(1, null)

                // A cached token skips the login dialog and goes straight to the permission check.
                if (AccessToken.getCurrentAccessToken() == null) {
                    LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList(*fragment.resources.getStringArray(R.array.fb_read_permissions)))
                } else {
                    onFbSessionStateChange(AccessToken.getCurrentAccessToken()!!)
                }
            }

            1 -> {
                listener.progressStatus(1, null)
                resendRegistrationDetail()
            }
        }
    }

    /**
     * A JSON or Graph failure here ends the flow. Only a Graph error reports -1; a JSONException
     * is just printed.
     */
    override fun onCompleted(json: JSONObject, response: GraphResponse?) {
        if (response != null && response.error == null) {
            try {
                processFbUser(json)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else {
            listener.progressStatus(-1, "Failed to get FB User")
        }
    }

    override fun onSuccess(loginResult: LoginResult) {
        listener.progressStatus(1, null)
        Log.i(TAG, "onSuccess: $loginResult")
        onFbSessionStateChange(loginResult.accessToken)
    }

    override fun onCancel() {

    }

    override fun onError(error: FacebookException) {
        Log.i(TAG, "onError: $error")
        listener.progressStatus(-1, null)
    }

    /**
     * If any permission is missing, the login is started again to ask for it, and a granted result
     * comes back through onSuccess.
     */
    private fun onFbSessionStateChange(accessToken: AccessToken) {
        val permissions = app.resources.getStringArray(R.array.fb_read_permissions)

        if (isPermissionGranted(accessToken, permissions)) {
            listener.progressStatus(2, null)
            requestFbUser(accessToken)
        } else {
            LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList(*fragment!!.resources.getStringArray(R.array.fb_read_permissions)))
        }
    }

    /**
     * Every configured permission must appear in the token. An empty permissions array returns
     * true.
     */
    private fun isPermissionGranted(accessToken: AccessToken, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            Log.i(TAG, permission + " is granted? " + accessToken.permissions.contains(permission))
            if (!accessToken.permissions.contains(permission)) {
                return false
            }
        }

        return true
    }

    private fun requestFbUser(accessToken: AccessToken) {
        // Stored because the Graph callback receives only JSON, and graphToEntity needs the token
        // for the user entity.
        fbAccessToken = accessToken.token
        val params = Bundle()
        // The friends field carries the summary that getFriendCount reads.
        params.putString("fields", "id,name,verified,friends")

        val request = GraphRequest.newMeRequest(accessToken, this)
        request.parameters = params
        request.executeAsync()
    }

    @Throws(JSONException::class)
    private fun processFbUser(user: JSONObject) {
        // At least 50 friends are required, unless running under a monkey test
        if (getFriendCount(user) >= 50 || isUserAMonkey) {
            // Kept in a field so that onEvent can add the server's token, link and referral data
            // to the same user once request 23 answers.
            entity = graphToEntity(user)
            Log.d(TAG, "" + entity!!)

            val regEntity = generateRegistrationEntity(entity!!)
            regEntity.referrer = generateReferrer()
            sender.send(23, regEntity)

            // Set only after sending, so a failed registration can be retried with resend()
            // instead of a new Facebook login.
            step = 1

        } else {
            listener.progressStatus(-1, INSUFFICIENT_FRIENDS)
        }
    }

    private fun generateReferrer(): ReferralV3SendEntity {
        // Falls back to empty strings when no referral code or source has been stored.
        val code = Prefs.getString("referral_v3_code", "")
        val source = Prefs.getString("referral_v3_source", "")
        val referral = ReferralV3SendEntity()

        referral.jakpat_id = code
        referral.source = source
        return referral
    }

    /**
     * Reads friends.summary.total_count. For example, {"friends":{"summary":{"total_count":120}}}
     * gives 120. A missing friends or summary object gives 0, which fails the 50-friend check.
     */
    private fun getFriendCount(jsonObject: JSONObject): Int {
        Log.i(TAG, "jsonObject = $jsonObject")
        val friends = jsonObject.optJSONObject("friends")
        return if (friends != null) {
            val summary = friends.optJSONObject("summary") ?: return 0
            summary.optInt("total_count")
        } else {
            0
        }

    }

    private fun generateRegistrationEntity(entity: UserEntity): RegistrationEntity {
        val registrationEntity = RegistrationEntity()
        registrationEntity.androidId = app.androidId
        registrationEntity.uuid = app.uuid
        registrationEntity.setEmail(app.email)
        registrationEntity.versionCode = app.versionCode
        registrationEntity.setFbId(entity.fbId)
        registrationEntity.setFbName(entity.fbName)
        registrationEntity.setFbToken(entity.fbToken)
        registrationEntity.setFbUsername(entity.username)
        registrationEntity.setPlatform()
        registrationEntity.setPlatformVersion()
        registrationEntity.setPhoneModel(app.deviceName)
        return registrationEntity
    }

    private fun graphToEntity(user: JSONObject): UserEntity {
        return UserEntity().apply {
            fbId = user.optString("id")
            username = user.optString("username")
            fbName = user.optString("name")
            fbToken = fbAccessToken
        }
    }

    private fun resendRegistrationDetail() {
        sender.resend()
    }

    private fun sendFCMToServer(token: String) {
        val gcmSender = GcmSender(app, app.versionCode)
        val entity = GCMRegistrationEntity().apply {
            gcmId = token
            androidId = app.androidId
            uuid = app.uuid
            versionCode = app.versionCode
        }

        gcmSender.send(1020, entity)
    }

    /**
     * Only request 23 is handled. A false status reports -1 with no reason, and a refused login
     * reports DUPLICATE_DEVICE. Otherwise the server fields are copied into the stored user, who
     * then becomes the login session.
     */
    fun onEvent(response: RegistrationResponse) {
        Log.i(TAG, "response " + response)
        when (response.requestCode) {
            23 -> {
                if (response.isStatus) {
                    if (response.isEnableLogin) {
                        entity?.token = response.token
                        entity?.link = response.link
                        entity?.phoneNumber = response.phoneNumber
                        entity?.referral = response.referral
                        entity?.referralV3 = response.referralV3
                        app.isNewUser = response.isNewUser
                        app.setLoginSession(entity)
                        app.setAlreadyReLogin(true)

                        // The downloading controller is requested with null, and the user's page
                        // and the asset version check both start once the session is set.
                        app.getDownloadingController(null).downloadMyPage()
                        app.getDownloadingController(null).checkAssetVersion()

                        // Registers the app's messaging token under request code 1020. No reply to
                        // it is handled here.
                        sendFCMToServer(app.gcmId)

                        // Success is reported only after the session, downloads and token upload
                        // have been started.
                        listener.progressStatus(0, null)
                    } else {
                        listener.progressStatus(-1, DUPLICATE_DEVICE)
                    }
                } else {
                    listener.progressStatus(-1, null)
                }
            }
        }
    }

    /**
     * Only errors on registration request 23 reach the listener. Errors carrying other request
     * codes are dropped.
     */
    fun onEvent(response: ErrorResponse) {
        when (response.requestCode) {
            23 -> {
                Log.e(TAG, "error on " + response.requestCode + " cause by " + response.message)
                listener.progressStatus(-1, null)
            }
        }
    }

    companion object {

        private val TAG = LoginController::class.java.simpleName

        val NOT_VERIFIED = "not-verified"
        val DUPLICATE_DEVICE = "duplicate-device"

        val INSUFFICIENT_FRIENDS = "insufficient-friends"
    }
}
