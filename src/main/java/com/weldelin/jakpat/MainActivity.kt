/*
 * Builds or finds the five tab fragments once, keeps them all added but hidden, and shows one at a
 * time through selectTab. selectTab also moves the current flag and the tab button's selected
 * state. Loading dialog requests arrive by name through EventEmitter, page reloads and point
 * popups through EventBus Bundles, and survey results through onActivityResult. currentTab starts
 * at -1, meaning no tab is shown yet.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.jakpat.controller.ui.MainController
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.PointDialogFragment
import com.weldelin.jakpat.fragments.SettingFragment
import com.weldelin.jakpat.fragments.WebViewFragment

/**
 * Tabs host: tabs 0 to 3 show the downloaded pages of ListURLs.PAGE_URLS in WebViewFragments and
 * tab 4 the settings. The "page" extra and the survey screens' results pick the tab; earned points
 * are shown in the point popup.
 */
class MainActivity : GITActivity(), EventEmitter.EventEmitterListener {

    var mainController: MainController? = null
    private var progress: LoadingDialog? = null
    private var currentTab = -1
    /**
     * There is one slot per button in TAB_IDS, and every slot is filled in afterViews. Later code
     * reads the slots with !!.
     */
    private val tabs = arrayOfNulls<GITFragment>(TAB_IDS.size)

    override fun getLayoutResources(): Int = R.layout.activity_main

    override fun afterViews() {
        mainController = MainController(this)
        mainController!!.start()
        EventEmitter.instance.registerListener(this)

        val localNames = resources.getStringArray(R.array.local_names)
        val dir = getDir(getString(R.string.dir), Context.MODE_PRIVATE).absolutePath
        val transaction = supportFragmentManager.beginTransaction()
        for (i in tabs.indices) {
            val tag = "tab$i"
            // Looking up by tag reuses fragments the fragment manager restored after a recreation,
            // instead of adding a second copy.
            var tab = supportFragmentManager.findFragmentByTag(tag) as GITFragment?
            if (tab == null) {
                tab = if (i < localNames.size) WebViewFragment.getInstance("file://$dir/${localNames[i]}.html", i)
                else SettingFragment()
                transaction.add(R.id.container, tab, tag)
            }
            // Every tab, new or restored, starts hidden, so only the one selectTab shows is
            // visible.
            transaction.hide(tab)
            tabs[i] = tab
            findViewById<View>(TAB_IDS[i]).setOnClickListener { selectTab(i) }
        }
        transaction.commitAllowingStateLoss()
        // Defaults to tab 1 when the extra is absent. An index outside 0 to 4 leaves no tab shown,
        // as selectTab ignores it.
        val page = intent.getIntExtra(KEY_PAGE, 1)
        // Selected once the tabs have their views, since a web tab downloads its page then.
        findViewById<View>(R.id.container).post { selectTab(page) }
    }

    override fun onDestroy() {
        EventEmitter.instance.unregisterListener(this)
        dismissLoading()
        super.onDestroy()
    }

    private fun selectTab(index: Int) {
        // Reselecting the current tab, an out-of-range index, and calls while finishing all do
        // nothing.
        if (index == currentTab || index !in tabs.indices || isFinishing) return
        val transaction = supportFragmentManager.beginTransaction()
        if (currentTab >= 0) {
            tabs[currentTab]!!.setCurrent(false)
            transaction.hide(tabs[currentTab]!!)
            findViewById<View>(TAB_IDS[currentTab]).isSelected = false
        }
        currentTab = index
        // commitNow applies the show at once, so the fragment is visible before setCurrent(true)
        // is called on it below.
        transaction.show(tabs[index]!!).commitNowAllowingStateLoss()
        findViewById<View>(TAB_IDS[index]).isSelected = true
        tabs[index]!!.setCurrent(true)
    }

    fun finishing() {
        if (!isFinishing) finish()
    }

    private fun showPoint(points: Int) {
        // Zero or negative points show no popup.
        if (points > 0 && !isFinishing) PointDialogFragment.getInstance(points).show(supportFragmentManager, TAG)
    }

    private fun showLoading() {
        if (progress == null) {
            progress = LoadingDialog(this, resolution)
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
        }
    }

    /**
     * Also called from onDestroy. It acts only on a dialog that is held and still showing.
     */
    private fun dismissLoading() {
        if (progress != null && progress!!.isShowing) {
            progress!!.dismiss()
            progress = null
        }
    }

    override fun on(eventName: String, data: Bundle?) {
        when (eventName) {
            "show_loading" -> if (!isFinishing) showLoading()
            "dismiss_loading" -> dismissLoading()
        }
    }

    /**
     * EventBus Bundles from the web tabs: "page_code" reloads that tab after a saved answer was
     * sent, and the point bundle of a sent final answer opens its tab and shows the points.
     */
    fun onEvent(b: Bundle) {
        // The settings tab is not a WebViewFragment, so the as? cast gives null for index 4 and
        // nothing reloads.
        if (b.containsKey(KEY_PAGE_CODE)) {
            (tabs[b.getInt(KEY_PAGE_CODE)] as? WebViewFragment)?.downloadPage()
        }
        if (b.containsKey(KEY_POSITION_POINT)) {
            selectTab(b.getInt(KEY_POSITION_POINT))
            // The points arrive as a string. A missing key or text that is not a number becomes 0,
            // so no popup is shown; for example "12" shows 12 and "abc" shows nothing.
            showPoint(b.getString(KEY_SURVEY_POINT)?.toIntOrNull() ?: 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SURVEY_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // Without a page extra the current index is passed, which selectTab ignores, so the
            // shown tab stays.
            selectTab(data.getIntExtra(KEY_PAGE, currentTab))
            showPoint(data.getIntExtra(KEY_RESULT_POINT, 0))
        }
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
        private const val KEY_PAGE = "page"
        private const val KEY_PAGE_CODE = "page_code"
        private const val KEY_POSITION_POINT = "positionss"
        private const val KEY_SURVEY_POINT = "survey_pointss"
        private const val KEY_RESULT_POINT = "survey_point"
        /**
         * Request code the web tabs start the survey and link screens with.
         */
        private const val SURVEY_CODE = 15
        private val TAB_IDS = intArrayOf(R.id.tab_home, R.id.tab_my_page, R.id.tab_survey, R.id.tab_store, R.id.tab_setting)
    }
}
