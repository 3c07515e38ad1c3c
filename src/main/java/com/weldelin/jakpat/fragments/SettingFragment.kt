/*
 * Shows the account settings screen, keeps its labels in step with the app's login session and
 * account status, and sends each tap to a handler or to another screen. Taps are bound in
 * afterViews, and refreshContent redraws the screen on resume, when the fragment becomes current,
 * and after a change screen returns OK. Cancelling a deletion request runs as a round trip:
 * sendCancelReqDelAcc sends with request code 50 and shows a loading dialog. The EventBus handlers
 * then close that dialog and open a success or failure dialog. The fragment is registered on
 * EventBus only between onResume and onStop, so replies that arrive while it is stopped do not
 * reach it. Picking a language in the dialog comes back through onClick, which changes the stored
 * preference and the resource locale.
 */
package com.weldelin.jakpat.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.weldelin.global.helper.app.textColorId
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.jakpat.DeleteAccountActivity
import com.weldelin.jakpat.MainActivity
import com.weldelin.jakpat.PhoneOnSettingActivity
import com.weldelin.jakpat.R
import com.weldelin.jakpat.RegistrationActivity
import com.weldelin.jakpat.TermsActivity
import com.weldelin.jakpat.WebViewActivity
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.network.entities.EmptyEntity
import com.weldelin.jakpat.network.senders.CancelReqDelSender
import de.greenrobot.event.EventBus
import java.util.Locale

class SettingFragment : GITFragment(), DialogInterface.OnClickListener {
    /**
     * Loading dialog for the cancel request; showLoading creates it only while this is null, and
     * dismissLoading clears it again after closing it.
     */
    private var progress: LoadingDialog? = null


    /**
     * Built in afterViews, so the cancel-request methods need afterViews to have run first.
     */
    private var sender: CancelReqDelSender? = null

    override fun getLayoutResources(): Int = R.layout.fragment_setting

    override fun afterViews() {
        // Each handler is given as a method name in a string, so renaming a public function below
        // also means changing its string here. Four views share moveToActivityFragment, which
        // tells them apart by view id.
        query.id(R.id.tv_extra_point).clicked(this, "moveToActivityFragment")
        query.id(R.id.ll_phone_number).clicked(this, "changePhoneNumber")
        query.id(R.id.ll_email).clicked(this, "moveToActivityFragment")
        query.id(R.id.tv_notification).clicked(this@SettingFragment, "moveToActivityFragment")
        query.id(R.id.tv_bahasa).clicked(this, "changeLanguage")
        query.id(R.id.tv_help).clicked(this, "openHelp")
        query.id(R.id.tv_privacy).clicked(this, "privacyPolicy")
        query.id(R.id.tv_contact).clicked(this, "contactUs")
        query.id(R.id.tv_reload).clicked(this@SettingFragment, "reloadAsset")
        query.id(R.id.ll_jakpat_id).clicked(this@SettingFragment, "moveToActivityFragment")
        query.id(R.id.tv_del_acc).clicked(this@SettingFragment, "delAccountPlease")
        query.id(R.id.tv_btn_del_acc).clicked(this@SettingFragment, "cancelDelAcc")

        sender = CancelReqDelSender(app, app.versionCode)

        query.id(R.id.tv_version).text(String.format(getString(R.string.setting_version), app.appVersion))
        query.id(R.id.tv_version_asset).text(getString(R.string.setting_asset_version) + " " + app.assetVersion)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The refresh runs on every resume so that changes made on other screens, such as email or
        // phone, show here.
        refreshContent()
    }

    override fun setCurrent(isCurrent: Boolean) {
        super.setCurrent(isCurrent)
        if (isCurrent)
            refreshContent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Both changePhoneNumber and moveToActivityFragment use this code. Only RESULT_OK
            // reloads the profile through the host MainActivity and redraws; a cancelled result
            // leaves the screen as it is.
            CHANGE_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val mainController = (activity as MainActivity).mainController
                    mainController!!.loadProfile()
                    refreshContent()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showLoading() {
        if (progress == null) {
            // Takes the resolution from app when app is set, and otherwise from the fragment's own
            // resolution.
            progress = if (app != null) LoadingDialog(activity, app.resolution) else LoadingDialog(activity, resolution)
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
        }
    }

    private fun dismissLoading() {
        // Closes and clears the dialog only while it is showing; a dialog that is not showing
        // stays in the field.
        if (progress != null && progress!!.isShowing) {
            progress!!.dismiss()
            progress = null
        }
    }

    override fun onStop() {
        // Unregistering here pairs with the register call in onResume and stops StatusResponse and
        // ErrorResponse events from reaching a stopped fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }


    private fun refreshContent() {
        // Skips the whole refresh when no view is available, since every step below writes into
        // views.
        if (isViewAvailable) {

            // An empty status leaves the deletion views as they were. "waiting" shows the cancel
            // panel and hides the delete link. "approved" hides both. "canceled" and any other
            // value show only the delete link.
            if ("" != app.statusAcc) {
                if (app.statusAcc == "waiting") {
                    query.id(R.id.ll_del_acc).visible()
                    query.id(R.id.tv_del_acc).gone()
                } else if (app.statusAcc == "canceled") {
                    query.id(R.id.ll_del_acc).gone()
                    query.id(R.id.tv_del_acc).visible()
                } else if (app.statusAcc == "approved") {
                    query.id(R.id.ll_del_acc).gone()
                    query.id(R.id.tv_del_acc).gone()
                }else{
                    query.id(R.id.ll_del_acc).gone()
                    query.id(R.id.tv_del_acc).visible()
                }
            }

            val loginSession = app.loginSession
            // An empty email shows the register prompt in black and hides the change label.
            // invisible keeps that label's space in the layout, unlike gone.
            if (TextUtils.isEmpty(loginSession.email)) {
                query.id(R.id.tv_email).text(R.string.daftar_email)
                        .textColorId(android.R.color.black)
                query.id(R.id.tv_ganti_email).invisible()
            } else {
                query.id(R.id.tv_email).text(loginSession.email)
                        .textColorId(R.color.light_blue)
                query.id(R.id.tv_ganti_email).visible()
            }
            if (TextUtils.isEmpty(loginSession.phoneNumber)) {
                query.id(R.id.tv_phone_number).text(R.string.verify_phone)
                        .textColorId(android.R.color.black)
                query.id(R.id.tv_ganti_phone).invisible()
            } else {
                query.id(R.id.tv_phone_number).text(loginSession.phoneNumber)
                        .textColorId(R.color.light_blue)
                query.id(R.id.tv_ganti_phone).visible()
            }

            if (TextUtils.isEmpty(loginSession.jakpatId))
                query.id(R.id.tv_jakpat_id).text(R.string.create)
            else
                query.id(R.id.tv_jakpat_id).text(loginSession.jakpatId)

            // The version row becomes clickable only when an update is needed, and nothing here
            // removes that binding once it is set.
            if (app.isNeedToUpdateApp) {
                query.id(R.id.tv_update).visible()
                query.id(R.id.ll_version).clicked(this, "updateApp")
            }

            val referralStatus = loginSession.referral
            // The extra-point entry appears only when a referral exists and its status flag is
            // true; a null referral hides it.
            if(referralStatus != null && referralStatus.isStatus){
                query.id(R.id.tv_extra_point).visible()
            } else query.id(R.id.tv_extra_point).gone()
        }
    }

    override fun setDataMessage(data: Bundle) {

    }

    fun reloadAsset() {
        // Sets the asset version to 0 and clears the downloading controller. It then hands off to
        // RegistrationActivity with "pos" 5 and finishes the current activity, so the user cannot
        // come back here.
        app.setLogOnReload()
        app.setAssetVersion(0)
        app.setDownloadingController(null)
        val i = Intent(activity, RegistrationActivity::class.java)
        i.putExtra("pos", 5)
        activity!!.startActivity(i)
        activity!!.finish()
    }

    fun cancelDelAcc() {
        // Confirming runs the cancel request; the negative button only closes the dialog, and the
        // neutral button does nothing.
        val dialog = DialogFactory.createDialog(activity!!, DialogFactory.NOTICE_CANCEL_DEL_ACCOUNT, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                when (i) {
                    DialogInterface.BUTTON_NEGATIVE -> dialogInterface.dismiss()
                    DialogInterface.BUTTON_POSITIVE -> {
                        sendCancelReqDelAcc()
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                    }
                }
            }

        })
        dialog?.show()
    }

    private fun sendCancelReqDelAcc() {
        val entity = EmptyEntity()
        // Request code 50 is the value the onEvent handlers check to know that a response belongs
        // to this request.
        sender!!.send(50, entity)
        showLoading()
    }


    fun contactUs() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"
        // The recipient address comes from the host MainActivity, so this cast needs that host.
        // The chooser lets the user pick which mail app sends the message.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf((activity as MainActivity).email))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources
                .getString(R.string.contact_us_subject))
        startActivity(Intent.createChooser(emailIntent, activity!!
                .getString(R.string.hubungi_kami_title)))
    }

    fun openHelp() {
        val i = Intent(activity, WebViewActivity::class.java)
        i.putExtra(WebViewActivity.KEY_URL, ListURLs.shared?.PAGE_HELP_URL)
        i.putExtra(WebViewActivity.KEY_MODE, 4)
        startActivity(i)
    }

    fun privacyPolicy() {
        startActivity(Intent(activity, TermsActivity::class.java))
    }

    fun updateApp() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // Tries the market: scheme first. If no activity can handle it,
            // ActivityNotFoundException falls back to the web store page for the same package.
            intent.data = Uri.parse("market://details?id=" + activity!!.packageName)
            startActivity(intent)
        } catch (error: android.content.ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + activity!!.packageName)
            startActivity(intent)
        }

    }

    fun changeLanguage() {
        val dialog = DialogFactory.createDialog(activity!!, DialogFactory.LANGUAGE_SELECTOR,
                this)
        // Shows the dialog only while the host activity is still running, because showing a dialog
        // on a finishing activity can fail.
        if (dialog != null && activity != null && !activity!!.isFinishing)
            dialog.show()
    }

    fun changePhoneNumber() {
        val i = Intent(activity, PhoneOnSettingActivity::class.java)
        startActivityForResult(i, CHANGE_CODE)
    }

    fun moveToActivityFragment(v: View) {
        val i = Intent(activity, com.weldelin.jakpat.FragmentActivity::class.java)
        // The id of the tapped view travels as "mode", so the target activity decides what to show
        // from which of the four bound views was tapped.
        i.putExtra("mode", v.id)
        startActivityForResult(i, CHANGE_CODE)
    }

    fun delAccountPlease() {
        startActivity(Intent(activity, DeleteAccountActivity::class.java))
    }


    override fun onClick(dialog: DialogInterface, which: Int) {
        Log.i(TAG, "dialog " + dialog)
        Log.i(TAG, "which " + which)
        // which is the zero-based index of the chosen item, and preferences start at 1; for
        // example, picking item 0 stores 1. Nothing changes when the choice matches the current
        // preference.
        if (app.languagePreference != which + 1) {
            app.setLanguagePreference(which + 1)
            val locale = Locale(app.languagePreferenceText)
            Locale.setDefault(locale)
            val config = resources.configuration
            config.locale = locale
            // Updates the default locale and the resource configuration; text that is already on
            // screen keeps its old language until it is loaded again.
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }

    private fun successCancelRequest() {
        val dialog = DialogFactory.createDialog(activity!!, DialogFactory.NOTICE_SUCCESS_CANCEL_DEL, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                when (i) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        dialogInterface.dismiss()
                        // Marks the account as canceled locally, so the refresh that follows hides
                        // the cancel panel and shows the delete link again.
                        app.statusAcc = "canceled"
                        refreshContent()
                    }

                }
            }

        })
        dialog?.show()
    }

    private fun failedCancelRequest() {
        val dialog = DialogFactory.createDialog(activity!!, DialogFactory.NOTICE_FAILED_CANCEL_DEL, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                when (i) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialogInterface.dismiss()
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Retrying sends the request again, which brings the loading dialog and
                        // the EventBus round trip back.
                        sendCancelReqDelAcc()
                    }

                }
            }

        })
        dialog?.show()
    }

    fun onEvent(response: StatusResponse) {
        dismissLoading()
        // The loading dialog closes on any status event, but the success dialog opens only for a
        // true status on request 50. A false status closes the dialog and shows nothing else.
        if (response.isStatus && response.requestCode == 50) {
            successCancelRequest()
        }
    }

    fun onEvent(error: ErrorResponse) {
        dismissLoading()
        // Every error event closes the loading dialog, and only errors for request 50 open the
        // retry dialog.
        if (error.requestCode == 50) {
            failedCancelRequest()
        }
    }

    companion object {
        private val TAG = SettingFragment::class.java.simpleName
        private var CHANGE_CODE = 20
    }
}
