/*
 * Runs the Facebook login screen. Facebook login results go through a CallbackManager to a
 * LoginController, which reports back through progressStatus. That callback shows the loading
 * dialog, error dialogs, referral popups or a share prompt, and each path ends by emitting
 * EVENT_SUCCESS_LOGIN once the user finishes the post-login popup. The required order is: onCreate
 * builds the controller and callback manager, afterViews wires the login button, and onResume
 * registers the controller on EventBus and starts it. The loginSuccess and needShowLoading flags
 * are saved across recreation, so onResume can show the loading dialog again or re-emit success.
 */
package com.weldelin.jakpat.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.weldelin.global.helper.canShowDialog
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.jakpat.R
import com.weldelin.jakpat.controller.ui.Controller
import com.weldelin.jakpat.controller.ui.LoginController
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.LoadingDialogFragment
import com.weldelin.jakpat.dialogs.ReferralSuccessPopup
import com.weldelin.jakpat.factories.DialogFactory
import de.greenrobot.event.EventBus

class LoginFragment : GITFragment(), Controller.ProgressListener, LoadingDialogFragment.CancelListener {
    /**
     * True while the loading dialog should be visible. showLoading sets it and dismissLoading
     * clears it, and it is saved so onResume can reopen the dialog after recreation.
     */
    private var needShowLoading = false
    /**
     * Assigned only by initReferralSuccessPopup when an activity is attached, so
     * showReferralSuccessPopup must not run before afterViews.
     */
    private lateinit var successPopup: ReferralSuccessPopup

    /**
     * Remembers a reLogin call made before the controller and view were ready, so afterViews can
     * replay it.
     */
    private var needReLogin = false
    /**
     * Created lazily by showLoading and set back to null once a visible dialog is dismissed.
     */
    private var progress: LoadingDialog? = null
    private var callbackManager: CallbackManager? = null
    private var controller: LoginController? = null
    /**
     * Set once the share dialog has been launched, and saved in state. While it is true, every
     * onResume emits the success event, which covers returning from the share screen.
     */
    private var loginSuccess = false

    override fun getLayoutResources(): Int {
        return R.layout.fragment_login
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment passes itself for both listener parameters, and the host application must
        // be a GITApplication.
        controller = LoginController(this, this, (this.activity?.application as GITApplication))
        callbackManager = CallbackManager.Factory.create()
        // The same callbackManager and controller are registered again on the login button in
        // afterViews.
        LoginManager.getInstance().registerCallback(callbackManager, controller)
        if (savedInstanceState != null) {
            loginSuccess = savedInstanceState.getBoolean(KEY_LOGIN_SUCCESS, false)
            needShowLoading = savedInstanceState.getBoolean(KEY_SHOW_LOADING,false)
        }
    }

    override fun afterViews() {
        initReferralSuccessPopup()

        // The login button is bound to this fragment, so the Facebook result arrives in
        // onActivityResult here and is forwarded to callbackManager.
        val loginButton = query.id(R.id.fb_login).view as LoginButton
        val perm = resources.getStringArray(R.array.fb_read_permissions)
        loginButton.setReadPermissions(
            *perm
        )
        loginButton.setFragment(this@LoginFragment)
        loginButton.registerCallback(callbackManager, controller)
        // Replays a reLogin that was requested before the view existed.
        if (needReLogin)
            reLogin()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_LOGIN_SUCCESS, loginSuccess)
        outState.putBoolean(KEY_SHOW_LOADING, needShowLoading)
        super.onSaveInstanceState(outState)
    }

    override fun setDataMessage(data: Bundle) {
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful share result is only logged. Every result, login included, is then passed
        // to callbackManager so the registered callbacks receive it.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode() && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "onActivityResult: " + data!!)
        }
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        if(needShowLoading){
            Log.i(TAG,"onResume: showloading")
            showLoading()
        }
        // greenrobot EventBus rejects a second registration of the same subscriber, so this
        // registers only when needed.
        if (!EventBus.getDefault().isRegistered(controller)) {
            EventBus.getDefault().register(controller!!)
        }
        // The controller is started on every resume, not just once.
        controller!!.start()
        if (loginSuccess)
            onLoginSuccess()

    }

    override fun onPause() {
        // Unregistering while paused stops the controller from handling events when the screen is
        // not in front.
        if (EventBus.getDefault().isRegistered(controller)) {
            EventBus.getDefault().unregister(controller)
        }
        super.onPause()
    }

    /**
     * If the controller is missing or the view is unavailable, the retry is deferred through
     * needReLogin instead of being dropped.
     */
    fun reLogin() {
        if (controller != null && isViewAvailable) {
            needReLogin = false
            controller!!.retry()
        } else {
            needReLogin = true
        }
    }

    private fun onLoginSuccess() {
        // The event is emitted only while this fragment is current, otherwise nothing happens.
        if (isCurrent) {
            EventEmitter.instance.emit(EVENT_SUCCESS_LOGIN, null)
        }


    }

    /**
     * Builds link content from string resources. loginSuccess is set even when the dialog cannot
     * be shown, so the next onResume still emits success.
     */
    private fun postToFB() {
        val shareDialog = ShareDialog(this)
        val sharing = ShareLinkContent.Builder()
            .setContentTitle(resources.getString(R.string.fb_share_app_name))
            .setContentDescription(resources.getString(R.string.fb_share_desc))
            .setImageUrl(Uri.parse(resources.getString(R.string.fb_share_pics)))
            .setContentUrl(Uri.parse(resources.getString(R.string.play_store_link))).build()
        if (activity?.canShowDialog() == true) shareDialog.show(sharing)
        this.loginSuccess = true

    }


    private fun publishFeedDialog() {
        // Shares the same content in FEED mode, but only when a Facebook access token exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            val sharing = ShareLinkContent.Builder()
                .setContentTitle(resources.getString(R.string.fb_share_app_name))
                .setContentDescription(resources.getString(R.string.fb_share_desc))
                .setImageUrl(Uri.parse(resources.getString(R.string.fb_share_pics)))
                .setContentUrl(Uri.parse(resources.getString(R.string.play_store_link))).build()
            val feedDialog = ShareDialog(this)
            if (activity?.canShowDialog() == true) feedDialog.show(
                sharing,
                ShareDialog.Mode.FEED
            )

        }

    }

    internal fun showLoading() {
        // An existing dialog is reused. A new one takes the resolution from app when available,
        // otherwise from the fragment's own resolution.
        if (progress == null) {
            progress = if (null != app) {
                LoadingDialog(activity, app!!.getResolution())
            } else {
                LoadingDialog(activity,resolution)
            }

            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
        }

        progress!!.show()
        needShowLoading = true
    }

    internal fun dismissLoading() {
        // The flag is cleared first so a later save records false. The instance is released only
        // if it was showing, so a hidden dialog is kept for reuse.
        needShowLoading = false
        if (progress != null) {
            if (progress!!.isShowing) {
                progress!!.dismiss()
                progress = null
            }
        }
    }

    private fun forceFbLogout() {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null) {
            LoginManager.getInstance().logOut()
        } else {
            Log.i(TAG, "acs token: null")
        }
    }

    /**
     * Status 1 or 2 means in progress, -1 failure and 0 success, and other values are ignored.
     * Example: -1 with DUPLICATE_DEVICE hides the loading dialog and shows the duplicate-device
     * dialog. A -1 with a null message is treated as no connection. The context checks skip the UI
     * when the fragment is detached.
     */
    override fun progressStatus(status: Int, message: String?) {
        when (status) {
            1, 2 -> showLoading()
            -1 -> {
                dismissLoading()
                if (message != null) {
                    when (message) {
                        LoginController.INSUFFICIENT_FRIENDS -> {
                            if (activity?.baseContext != null && activity?.applicationContext != null)
                                showDialogUnsufficientFriend()
                        }
                        LoginController.DUPLICATE_DEVICE -> {
                            if (activity?.baseContext != null && activity?.applicationContext != null)
                                showDialogDuplicateDevice()
                        }
                        else -> {
                            if (activity?.baseContext != null && activity?.applicationContext != null)
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    if (activity?.baseContext != null && activity?.applicationContext != null)
                        showDialogNotConnected()
                }
            }
            0 -> {
                dismissLoading()
                // On success, an optional message is toasted before the post-login popup.
                message?.let { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
                if (activity?.baseContext != null && activity?.applicationContext != null) {
                    showPopupAfterLogin()
                }
            }
        }
    }

    //====================== DIALOG POPUP ========================
    /**
     * dialog after success login from FB
     */
    private fun showDialogShareFb() {
        // The factory may return null, and the dialog is shown only when the activity can display
        // one.
        createDialogShareFb()?.let {
            if (activity?.canShowDialog() == true) {
                it.show()
            }
        }
    }

    /**
     * Chooses a popup from the referral status in the login session. For example,
     * "already_registered" shows the failed popup with the already-respondent text, and
     * "success_join" shows the success popup. Any other value, including null or "no_referral",
     * falls through to the share prompt.
     */
    private fun showPopupAfterLogin() {
        val loginSession = app.getLoginSession()
        val referralStatus = loginSession.referralV3?.status
        when(referralStatus){
            KEY_REFERRAL_ALREADY_REGISTERED -> {
                showReferralFailedPopup(
                    activity!!.getString(R.string.referral_failed_message_already_respondent)
                )
            }
            KEY_REFERRAL_ALREADY_JOIN_OTHER_CAMPAIGN -> {
                showReferralFailedPopup(
                    activity!!.getString(R.string.referral_failed_message_already_join_another_program)
                )
            }
            KEY_REFERRAL_SUCCESS -> {
                showReferralSuccessPopup(isShowed = true)
            }
            else -> {
                showDialogShareFb()
            }
        }
    }

    private fun showToast(str: String) {
        Toast.makeText(activity, str, Toast.LENGTH_LONG).show()
        Log.e(TAG, str)
    }

    private fun initReferralSuccessPopup() {
        activity?.let {
            // Closing the success popup emits the success event and then dismisses the popup.
            successPopup = ReferralSuccessPopup(context = it, callback = {
                onLoginSuccess()
                showReferralSuccessPopup(false)
            })

        }
    }

    private fun showReferralSuccessPopup(isShowed: Boolean) {
        if (isShowed) {
            successPopup.show()
        } else {
            successPopup.dismiss()
        }
    }

    /**
     * The factory is given an empty click handler, so only cancelling acts, by finishing the
     * activity. Facebook logout happens only after the dialog is actually shown.
     */
    private fun showDialogUnsufficientFriend() {
        val dialog = DialogFactory.createDialog(
            activity!!,
            DialogFactory.INSUFFICIENT_FRIENDS_DIALOG
        ) {}
        dialog?.let {
            if (activity?.canShowDialog() == true) {
                it.setCanceledOnTouchOutside(false)
                it.setCancelable(true)
                it.setOnCancelListener(finishOnCancel)
                it.show()
                forceFbLogout()
            }

        }
    }

    /**
     * Handles cancel the same way as the insufficient-friends dialog but leaves the Facebook
     * session in place.
     */
    private fun showDialogDuplicateDevice() {
        val dialog = DialogFactory.createDialog(
            activity!!,
            DialogFactory.DUPLICATE_DEVICE_DIALOG
        ) {}

        dialog?.let {
            if (activity?.canShowDialog() == true) {
                it.setCanceledOnTouchOutside(false)
                it.setCancelable(true)
                it.setOnCancelListener(finishOnCancel)
                it.show()
            }
        }
    }

    /**
     * Clears the downloading controller and then finishes the activity. It does nothing when the
     * fragment has no activity.
     */
    private val finishOnCancel = object : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            activity?.let {

                app.getDownloadingController(null).clear()
                it.finish()
            }
        }

    }

    private fun createDialogShareFb(): AlertDialog? {
        // The positive button launches the Facebook share, and the negative button emits the
        // success event directly.
        return DialogFactory.createDialog(activity!!, DialogFactory.POST_TO_FB_DIALOG) {
            when (it) {
                // positif button
                DialogInterface.BUTTON_POSITIVE -> postToFB()
                // negatif button
                DialogInterface.BUTTON_NEGATIVE -> onLoginSuccess()
            }
        }

    }

    internal fun showDialogNotConnected() {
        DialogFactory.createDialog(activity!!, DialogFactory.NOT_CONNECTED_DIALOG) {
            when (it) {
                // Retry asks the controller to try again. The negative button clears the
                // downloading controller and closes the activity.
                DialogInterface.BUTTON_POSITIVE -> controller!!.retry()

                DialogInterface.BUTTON_NEGATIVE -> {
                    app.getDownloadingController(null).clear()
                    activity?.finish()
                }
            }
        }?.let {
            if (activity?.canShowDialog() == true) {
                it.show()
            }
        }
    }

    /**
     * Called through LoadingDialogFragment.CancelListener. It hides the loading dialog and clears
     * needShowLoading.
     */
    override fun onCancel() {
        dismissLoading()
    }

    private fun showReferralFailedPopup(message:String){
        // This popup cannot be cancelled, so OK is its only way out, and OK lets login finish
        // through onLoginSuccess.
        DialogFactory.createDialog(
            context = activity!!,
            title = null,
            content = message,
            positiveButton = "OK",
            negativeButton = null,
            listener = object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, p1: Int) {
                    dialogInterface?.dismiss()
                    onLoginSuccess()
                }
            },
            cancelable = false
        )?.let {
            if (activity?.canShowDialog() == true) {
                it.show()
            }
        }
    }

    companion object {
        /**
         * Bundle keys used by onSaveInstanceState and onCreate.
         */
        private const val KEY_LOGIN_SUCCESS = "is_logged_in"
        private const val KEY_SHOW_LOADING = "need_to_show_loading"
        private val TAG = LoginFragment::class.java.simpleName
        fun getInstance(): LoginFragment {
            return LoginFragment()
        }

        /**
         * Event name emitted through EventEmitter when login is complete.
         */
        const val EVENT_SUCCESS_LOGIN = "Success Login"
        /**
         * Compared against referralV3.status in showPopupAfterLogin. "no_referral" has no branch
         * there and takes the share-prompt path.
         */
        private var KEY_REFERRAL_NO_REFERRAL = "no_referral"
        private var KEY_REFERRAL_ALREADY_REGISTERED = "already_registered"
        private var KEY_REFERRAL_ALREADY_JOIN_OTHER_CAMPAIGN = "already_joined_other_campaign"
        private var KEY_REFERRAL_SUCCESS = "success_join"
    }
}
