package com.weldelin.jakpat

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.jakpat.fragments.DownloadingFragment
import com.weldelin.jakpat.fragments.LoginFragment
import com.weldelin.jakpat.fragments.PhoneInputFragment
import com.weldelin.jakpat.fragments.PhoneVerifyFragment
import com.weldelin.jakpat.fragments.ReferralFragment
import com.weldelin.jakpat.fragments.TermsFragment

/**
 * Onboarding host. Pages, in order: login, terms, phone input, phone verify, referral, download;
 * the "pos" extra picks the first page and "move_to" events jump by the same index. Once the
 * download completes it opens MainActivity with its own extras and finishes.
 */
class RegistrationActivity : GITActivity(), EventEmitter.EventEmitterListener {

    private var currentPos = POS_LOGIN
    private var current: GITFragment? = null

    override fun getLayoutResources(): Int = R.layout.activity_registration

    override fun afterViews() {
        EventEmitter.instance.registerListener(this)
        moveTo(intent.getIntExtra(KEY_POS, POS_LOGIN))
        if (intent.getBooleanExtra(KEY_RE_LOGIN, false) && currentPos == POS_LOGIN) {
            (current as LoginFragment).reLogin()
        }
    }

    override fun onDestroy() {
        EventEmitter.instance.unregisterListener(this)
        super.onDestroy()
    }

    private fun createPage(pos: Int): GITFragment = when (pos) {
        POS_LOGIN -> LoginFragment.getInstance()
        POS_TERMS -> TermsFragment.getInstance()
        POS_PHONE_INPUT -> PhoneInputFragment.getInstance(false)
        POS_PHONE_VERIFY -> PhoneVerifyFragment.instance
        POS_REFERRAL -> ReferralFragment.getInstance()
        // The tab to open afterwards is downloaded first; the settings tab has no page of its own.
        else -> DownloadingFragment.getInstance(
                intent.getIntExtra(KEY_PAGE, 1).let { if (it < ListURLs.PAGE_URLS.size) it else 1 })
    }

    /**
     * The page is made current before it is added, so checks made in its first lifecycle calls
     * pass, and again once its view exists, so the pages that need their views start then.
     */
    private fun moveTo(pos: Int, data: Bundle? = null) {
        current?.setCurrent(false)
        val fragment = createPage(pos)
        data?.let { fragment.setDataMessage(it) }
        currentPos = pos
        current = fragment
        fragment.setCurrent(true)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss()
        findViewById<View>(R.id.container).post {
            if (current === fragment) fragment.setCurrent(true)
        }
    }

    private fun toMain() {
        val i = Intent(this, MainActivity::class.java)
        intent.extras?.let { i.putExtras(it) }
        startActivity(i)
        finish()
    }

    override fun on(eventName: String, data: Bundle?) {
        if (isFinishing) return
        when (eventName) {
            LoginFragment.EVENT_SUCCESS_LOGIN -> moveTo(if (app.isTncChecked) POS_PHONE_INPUT else POS_TERMS)
            PhoneInputFragment.EVENT_PHONE_INPUTTED -> moveTo(POS_PHONE_VERIFY, data)
            "move_to" -> moveTo(data?.getInt(KEY_POS, currentPos + 1) ?: currentPos + 1)
            "to_next" -> moveTo(currentPos + 1)
            DownloadingFragment.KEY_DOWNLOAD_COMPLETE -> toMain()
        }
    }

    companion object {
        private const val KEY_POS = "pos"
        private const val KEY_RE_LOGIN = "re-login"
        private const val KEY_PAGE = "page"

        private const val POS_LOGIN = 0
        private const val POS_TERMS = 1
        private const val POS_PHONE_INPUT = 2
        private const val POS_PHONE_VERIFY = 3
        private const val POS_REFERRAL = 4
    }
}
