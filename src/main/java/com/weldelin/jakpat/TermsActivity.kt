package com.weldelin.jakpat

import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.app.SessionManager
import com.weldelin.global.helper.network.ListURLs

class TermsActivity : GITActivity() {

    internal var cbAgree: CheckBox? = null
    internal var isFromSplash = false

    override fun getLayoutResources(): Int {
        return R.layout.fragment_terms
    }

    override fun afterViews() {
        isFromSplash = intent.getBooleanExtra(KEY_FROM_SPLASH, false)
        cbAgree = findViewById(R.id.cb_agree)

        // From the splash the button starts disabled until the box is checked. Otherwise, prior
        // acceptance locks the box checked and enables the button.
        if (isFromSplash)
            query.id(R.id.btn_terms).enabled(false)
        else {
            if (app.isTncChecked) {
                cbAgree?.isEnabled = false
                cbAgree?.isChecked = true
                query.id(R.id.btn_terms).enabled(true)
            }
        }

        // The agree button is only usable while the checkbox is checked
        cbAgree?.setOnCheckedChangeListener { buttonView, isChecked -> query.id(R.id.btn_terms).enabled(isChecked) }

        query.id(R.id.btn_terms).text(resources.getString(R.string.agree))
        query.id(R.id.btn_terms).clicked(this, "onClickTerms")

        val webView = query.id(R.id.web_view).view as WebView
        webView.webViewClient = WebViewClient()
        webView.loadUrl(ListURLs.shared?.TERMS_URL)
    }

    fun onClickTerms() {
        // Acceptance and the terms version the splash passed are recorded, and the splash restarted
        // so it runs its routing again. Outside
        // the splash flow, agreeing only closes the screen.
        if (isFromSplash) {
            app.isTncChecked = true
            app.tncVersion = intent.getIntExtra(SessionManager.KEY_TNC_VERSION, app.tncVersion)
            val intent = Intent(this, SplashActivity::class.java)
            startActivity(intent)
        }
        finish()
    }

    companion object {
        /**
         * Must hold the same value as SplashActivity's private KEY_FROM_SPLASH.
         */
        private val KEY_FROM_SPLASH = "fromSplash"
    }
}
