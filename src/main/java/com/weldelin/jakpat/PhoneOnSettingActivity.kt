package com.weldelin.jakpat

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.jakpat.fragments.PhoneInputFragment
import com.weldelin.jakpat.fragments.PhoneVerifyFragment

/**
 * Changes the phone number from the settings: the number is entered without a skip button, then
 * verified; a verified number ends the screen with RESULT_OK.
 */
class PhoneOnSettingActivity : GITActivity(), EventEmitter.EventEmitterListener {

    private var current: GITFragment? = null

    override fun getLayoutResources(): Int = R.layout.activity_phone_on_setting

    override fun afterViews() {
        EventEmitter.instance.registerListener(this)
        show(PhoneInputFragment.getInstance(true))
    }

    override fun onDestroy() {
        EventEmitter.instance.unregisterListener(this)
        super.onDestroy()
    }

    /**
     * Made current before it is added and again once its view exists, as the verify page starts
     * its countdown only then.
     */
    private fun show(fragment: GITFragment) {
        current?.setCurrent(false)
        current = fragment
        fragment.setCurrent(true)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss()
        findViewById<View>(R.id.container).post {
            if (current === fragment) fragment.setCurrent(true)
        }
    }

    override fun on(eventName: String, data: Bundle?) {
        if (isFinishing) return
        when (eventName) {
            PhoneInputFragment.EVENT_PHONE_INPUTTED -> {
                val verify = PhoneVerifyFragment.instance
                data?.let { verify.setDataMessage(it) }
                show(verify)
            }
            "to_next" -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
