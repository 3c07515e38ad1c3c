/*
 * Launch screen that decides which screen comes next. afterViews creates a SplashController and a
 * TncVersionLoader and passes any Firebase dynamic link to the controller, and onResume starts the
 * controller. onEvent reacts only to request code 29: it either opens RegistrationActivity with a
 * "re-login" flag or runs the terms version check. That check opens TermsActivity when the
 * server's version is newer than the stored one, and RegistrationActivity otherwise. A language
 * dialog listener and run() also navigate, and most navigation goes through toNextPage, which does
 * nothing while isMaintenance is true.
 */
package com.weldelin.jakpat

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.app.SessionManager
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.jakpat.controller.ui.Controller
import com.weldelin.jakpat.controller.ui.SplashController
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.network.loaders.TncVersionLoader
import com.weldelin.jakpat.network.responses.RefreshFBTokenResponse
import com.weldelin.jakpat.network.responses.TncVersionResponse
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import java.util.Locale

class SplashActivity : GITActivity(), Runnable {

    companion object {
        private val TAG = SplashActivity::class.java.simpleName
        private const val KEY_FROM_SPLASH = "fromSplash"
    }

    /**
     * Set in afterViews and cleared in onDestroy; onResume dereferences it with !!, so afterViews
     * must have run first.
     */
    private var controller: Controller? = null
    /**
     * Created in afterViews; checkTermAndCondition uses it with !!, so it cannot run before that.
     */
    private var loader: TncVersionLoader? = null

    override fun getLayoutResources(): Int {
        return R.layout.activity_splash
    }

    override fun afterViews() {
        app = application as GITApplication
        controller = SplashController(this)

        val version = app.versionCode
        loader = TncVersionLoader(app, version)
        getReferral()
    }

    override fun onResume() {
        super.onResume()
        controller!!.start()
    }

    override fun onDestroy() {
        controller = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.i(TAG, "onConfigurationChanged " + newConfig)
        super.onConfigurationChanged(newConfig)
    }

    private val languageListener = DialogInterface.OnClickListener { dialog, which ->
        Log.i(TAG, "dialog " + dialog)
        Log.i(TAG, "which " + which)

        // which is the zero-based list index, while the preference is stored one-based. Picking
        // the second item (which = 1) stores 2, and the locale work runs only when that differs
        // from the stored value.
        if (app.languagePreference != which + 1) {
            app.languagePreference = which + 1
            val locale = Locale(app.languagePreferenceText!!)
            Locale.setDefault(locale)
            val config = resources.configuration
            // API 17 and above set the locale on the configuration; older versions update the
            // resources' configuration directly.
            if (Build.VERSION.SDK_INT >= 17) {
                config.setLocale(locale)
                createConfigurationContext(config)
            } else {
                config.locale = locale
                resources.updateConfiguration(config, resources.displayMetrics)
            }

            // Redraws the splash title in the newly chosen language.
            changeText()
        }

        // The dialog's list view carries the intent of the next page as its tag
        val selected = (dialog as AlertDialog).getListView().tag as Intent
        Log.i(TAG, "intent after = " + selected)
        toNextPage(selected)
    }

    private fun changeText() {
        query.id(R.id.tv_splash_title).text(R.string.splash_title)
    }

    /**
     * A needed token refresh goes straight to registration with the "re-login" extra; otherwise
     * the terms version check decides the next screen.
     */
    private fun prepareNextPage(needRefreshFBToken: Boolean) {
        var intent = Intent(this, RegistrationActivity::class.java)

        if (needRefreshFBToken) {
            Log.i(TAG, "re login")
            intent.putExtra("re-login", true)
            toNextPage(intent)
        } else {
            checkTermAndCondition()
        }
    }

    /**
     * Internal so the retry button of the not-connected dialog can run the check again; each
     * result arrives in onTnCResponse.
     */
    internal fun checkTermAndCondition() {
        loader!!.loadData(onTnCResponse)
    }

    internal fun toNextPage(i: Intent) {
        // While in maintenance the splash stays open and nothing is started.
        if (!isMaintenance) {
            startActivity(i)
            finish()
        }
    }

    /**
     * The Runnable entry opens registration with no extras at all.
     */
    override fun run() {
        toNextPage(Intent(this, RegistrationActivity::class.java))
    }

    fun onEvent(response: RefreshFBTokenResponse) {
        Log.i(TAG, "response " + response)
        // A response with a false status is handled as if no token refresh were needed.
        if (response.requestCode == 29) {
            if (response.isStatus) {
                prepareNextPage(response.isTokenNeedRefresh)
            } else {
                prepareNextPage(false)
            }
        }
    }

    /**
     * A failed request 29 does not stop the flow; it moves on to the terms check.
     */
    fun onEvent(response: ErrorResponse) {
        if (response.requestCode == 29) {
            prepareNextPage(false)
        }
    }

    /**
     * The isFinishing guard stops a dialog or a new screen from appearing once the splash is
     * closing. Only a null response is handled as an error; the error argument is not read.
     */
    private val onTnCResponse: (TncVersionResponse?,ErrorResponse?) -> Unit = {response,error ->
        if (!isFinishing) {
            if (response == null) {
                Log.i(TAG, "onEvent: TNC error response $response")
                // Negative closes the splash and positive retries the load, so repeated failures
                // show this dialog again. createDialog may return null, hence the safe call on
                // show.
                var dialog = DialogFactory.createDialog(this, DialogFactory.NOT_CONNECTED_DIALOG, DialogInterface.OnClickListener { _, state ->
                    when (state) {
                        DialogInterface.BUTTON_NEGATIVE -> finish()
                        DialogInterface.BUTTON_POSITIVE -> checkTermAndCondition()
                        else -> {}
                    }
                })
                dialog?.show()
            } else {
                // When status is false, neither branch runs, so no navigation happens.
                if (response.isStatus) {
                    // With a server version of 3 and a stored version of 2, terms are shown. The
                    // terms screen stores 3 when the user agrees.
                    if (response.version > app.tncVersion) {
                        val intent = Intent(this, TermsActivity::class.java)
                                .putExtra(KEY_FROM_SPLASH, true)
                                .putExtra(SessionManager.KEY_TNC_VERSION, response.version)
                        // Started directly rather than through toNextPage, so isMaintenance is not
                        // checked on this path.
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(this, RegistrationActivity::class.java)
                        intent.putExtra("pos", 5)
                        toNextPage(intent)
                    }
                }
            }
        }
    }


    /**
     * Must run after controller is assigned, since the success listener casts it to
     * SplashController. Registering with this activity ties the listener to the activity's
     * lifecycle.
     */
    private fun getReferral() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    (controller as SplashController).processDeeplink(pendingDynamicLinkData)
                }
    }
}
