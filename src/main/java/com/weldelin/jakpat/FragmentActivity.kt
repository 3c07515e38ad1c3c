/*
 * Shows one of four fragments in a single container, picked by an integer mode extra, and closes
 * at once when the mode matches none of them. generateFragment both creates the fragment and sets
 * the title label and analytics screen name for it. afterViews then marks the fragment current and
 * puts it in R.id.container. The mode constants reuse view resource ids, so callers must pass one
 * of those id values. While started, the activity listens on the shared EventEmitter, and a
 * "to_next" or "success" event ends it with RESULT_OK.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.jakpat.fragments.CreateJakpatIdFragment
import com.weldelin.jakpat.fragments.InputEmailFragment
import com.weldelin.jakpat.fragments.NotificationSettingFragment
import com.weldelin.jakpat.fragments.ReferralFragment
import com.neopixl.pixlui.components.textview.TextView
import org.jetbrains.anko.onClick

class FragmentActivity : GITActivity(), EventEmitter.EventEmitterListener {

    override fun getLayoutResources(): Int = R.layout.activity_fragment

    override fun afterViews() {

        // A missing extra gives -1, which goes through the same mode matching as any other value.
        val currentMode = intent.getIntExtra(KEY_MODE, -1)

        // Closing here sets no result, so the caller gets the default RESULT_CANCELED.
        findViewById<LinearLayout>(R.id.homeButton).onClick { finish() }
        val frag = generateFragment(currentMode)

        if (frag == null) {
            // An unmatched mode finishes the activity before any fragment is added.
            finish()
        } else {
            // Made current, as its host's only page: the referral page moves on only when current.
            frag.setCurrent(true)
            supportFragmentManager.beginTransaction().replace(R.id.container, frag).commit()
        }
    }

    /**
     * Relies on the activity's layout already being set, because every branch looks up titleLabel
     * before returning its fragment.
     */
    private fun generateFragment(mode: Int): GITFragment? {
        when (mode) {
            MODE_REFERRAL -> {
                app.analyticsTracker.setScreenName(ReferralFragment::class.java.simpleName)
                findViewById<TextView>(R.id.titleLabel).setText(getString(R.string.know_jakpat_from_friend))
                return ReferralFragment.getInstance().hideSkip()
            }
            MODE_EMAIL -> {
                app.analyticsTracker.setScreenName(InputEmailFragment::class.java.simpleName)
                findViewById<TextView>(R.id.titleLabel).setText(getString(R.string.email_title))
                return InputEmailFragment.getInstance()
            }
            MODE_SETTING -> {
                app.analyticsTracker.setScreenName(NotificationSettingFragment::class.java.simpleName)
                findViewById<TextView>(R.id.titleLabel).setText(getString(R.string.setting_notification))
                return NotificationSettingFragment()
            }
            MODE_CREATE_ID -> {
                app.analyticsTracker.setScreenName(CreateJakpatIdFragment::class.java.simpleName)
                findViewById<TextView>(R.id.titleLabel).setText(getString(R.string.user_id))
                return CreateJakpatIdFragment()
            }
        }
        return null
    }

    /**
     * KEY_MODE is public so callers can set the extra; the mode values are private, so this class
     * alone does the matching.
     */
    companion object {
        const val KEY_MODE = "mode"
        private val MODE_REFERRAL = R.id.tv_extra_point
        private val MODE_EMAIL = R.id.ll_email
        private val MODE_SETTING = R.id.tv_notification
        private val MODE_CREATE_ID = R.id.ll_jakpat_id
        private val TAG: String = FragmentActivity::class.java.simpleName
    }

    /**
     * Event names other than the two handled here are ignored.
     */
    override fun on(eventName: String, data: Bundle?) {
        when (eventName) {
            "to_next", "success" -> {
                // The settings reload the profile only on RESULT_OK.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and removing in onStop means events sent while the activity is
        // stopped never reach it.
        EventEmitter.instance.registerListener(this)
    }

    override fun onStop() {
        super.onStop()
        EventEmitter.instance.unregisterListener(this)
    }
}
