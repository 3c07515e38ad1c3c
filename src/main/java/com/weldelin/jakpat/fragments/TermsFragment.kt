/*
 * Shows the terms page in a WebView and keeps the next button disabled until the agree checkbox is
 * checked. Tapping the button records that the terms were accepted. It then emits "to_next"
 * through EventEmitter, but only while this fragment is current.
 */
package com.weldelin.jakpat.fragments

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.CompoundButton
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.jakpat.R

class TermsFragment : GITFragment() {
    internal var agreeCheckBox: CheckBox? = null

    override fun getLayoutResources(): Int {
        return R.layout.fragment_terms
    }

    override fun afterViews() {
        // The checkbox is looked up in the host activity's views. If it is not found, no listener
        // is attached and the button stays disabled.
        agreeCheckBox = activity!!.findViewById<View>(R.id.cb_agree) as CheckBox?
        query.id(R.id.btn_terms).text(resources.getString(R.string.next))
                .enabled(false)
        query.id(R.id.btn_terms).clicked(this, "onClickTerms")
        if (agreeCheckBox != null) {
            // The button follows the checkbox both ways: unchecking disables it again.
            agreeCheckBox!!.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
                if (isChecked)
                    query.id(R.id.btn_terms).enabled(true)
                else
                    query.id(R.id.btn_terms).enabled(false)
            }
        }
        val webView = query.id(R.id.web_view).view as WebView
        // Setting a WebViewClient makes links load inside this WebView instead of opening an
        // outside browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(ListURLs.shared?.TERMS_URL)
    }

    override fun setDataMessage(data: Bundle) {

    }

    private fun onTermsSuccess() {
        // The step moves on only while this fragment is current.
        if (isCurrent)
            EventEmitter.instance.emit("to_next", null)
    }

    fun onClickTerms() {
        app.setTncChecked(true)
        onTermsSuccess()
    }

    companion object {
        fun getInstance(): TermsFragment {
            return TermsFragment()
        }
    }


}
