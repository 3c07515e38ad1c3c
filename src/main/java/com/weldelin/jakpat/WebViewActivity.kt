/*
 * Hosts one web page in an ObservableWebView, in one of two modes chosen by whether the launching
 * intent carries an action type extra. Without it, the page comes from the url extra and gets the
 * "android" JavaScript interface. Links outside the internal app url prefixes open in other apps,
 * and share and home floating buttons may appear. With it, the page comes from the form link extra
 * and may first show a tutorial image; a bottom button, optionally delayed by a countdown, leads
 * through confirmation dialogs to a RESULT_OK carrying the question id and action type. Page
 * progress callbacks drive the loading indicators and the tutorial overlay.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.support.design.widget.FloatingActionButton
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Toast
import com.androidquery.AQuery
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.view.ObservableWebView
import com.weldelin.global.helper.webs.GITBridgeWebViewClient
import com.weldelin.global.helper.webs.GITWebChromeClient
import com.weldelin.global.helper.webs.GITWebViewClient
import com.weldelin.jakpat.adapters.ShareItemAdapter
import com.weldelin.jakpat.behaviour.LoadingBehaviour
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.LoadingDialogFragment
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.helpers.JavaScriptInterfaces
import com.weldelin.jakpat.helpers.JsBridge.BridgeHandler
import com.weldelin.jakpat.helpers.JsBridge.CallBackFunction
import com.weldelin.jakpat.helpers.TimerFormatHelper
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acts as its own web client, chrome client, loading, cancel, scroll, click, list item and share
 * info listener, so callbacks from the web view, dialogs and share adapter all land in this one
 * instance and share its fields.
 */
class WebViewActivity : GITActivity(),
        GITWebViewClient.WebViewListener, GITWebChromeClient.WebChromeListener,
        LoadingBehaviour, LoadingDialogFragment.CancelListener, ObservableWebView.OnScrollChangedCallback,
        View.OnClickListener, AdapterView.OnItemClickListener, ShareItemAdapter.ShareItemListener {

    /**
     * Set only from the toggle extra; onScroll shows or hides the floating buttons only while this
     * is true.
     */
    private var isShowFloatingButton = false
    /**
     * Copy of ListURLs.PAGE_URLS that reformatPageUrls rewrites in place; cloning keeps the shared
     * array unchanged.
     */
    private var pageUrls: Array<String>? = null
    /**
     * Url prefixes that keep navigation inside the web view; starts empty and is replaced in
     * afterViews from ListURLs.shared.
     */
    private var internalAppPageUrls: Array<String>? = arrayOf()
    /**
     * From the mode extra, default 0; only mode 0 sets up the share and home buttons.
     */
    private var pageMode: Int = 0
    internal var fabShare: FloatingActionButton? = null
    internal var fabHome: FloatingActionButton? = null
    internal var fabShareFb: FloatingActionButton? = null
    internal var fabShareTwit: FloatingActionButton? = null
    private var webView: ObservableWebView? = null
    /**
     * Address actually loaded: the form link in action mode, otherwise the url extra. It is also
     * the text the share buttons send, and an empty or null value closes the activity.
     */
    private var url: String? = null
    /**
     * When the from extra is true, finishing() starts MainActivity before closing.
     */
    private var fromNotif: Boolean = false
    private var adapter: ShareItemAdapter? = null
    /**
     * Share targets delivered by onReceiveInfo for fab_share_fb and fab_share_twitter; a null one
     * keeps its button hidden when onScroll reveals the others.
     */
    private var fbInfo: ResolveInfo? = null
    private var twitInfo: ResolveInfo? = null

    /**
     * Created by showLoadingSurvey and cleared by dismissLoadingSurvey; a non-null value stops a
     * second dialog from being created.
     */
    private var progress: LoadingDialog? = null
    private var ivTutorial: ImageView? = null
    private var imageTutorial: String? = null
    private var formLink: String? = null
    /**
     * Parsed from a string extra with Boolean.parseBoolean, so only a case-insensitive "true"
     * turns it on.
     */
    private var isShowTutor: Boolean = false
    private var type: String? = null
    private var followUpPointTimeEstimation: String? = null
    private var questionId: String? = null
    private var actionType: String? = null
    /**
     * Countdown for the delayed bottom button; onDestroy cancels it so no tick touches views after
     * the activity is gone.
     */
    private var timer: CountDownTimer? = null
    private var ivTargetTutorial: GlideDrawableImageViewTarget? = null
    /**
     * Delay in whole seconds as a string, parsed with Long.valueOf in afterViews.
     */
    private var btnDelayTime: String? = null
    /**
     * Lets the tutorial overlay appear only once per activity, even though progress(100) can
     * arrive many times.
     */
    private var isTutorShowed: Boolean = false
    /**
     * Passed back in the result only when the link dialog is confirmed.
     */
    private var nativeImplVersion: String? = null
    private var jsInterfaces: JavaScriptInterfaces? = null

    override fun getLayoutResources(): Int {
        return R.layout.activity_web_view
    }

    /**
     * Runs once the layout is inflated. checkIntentExtra must fill actionType, isShowTutor and the
     * other fields before the branches below read them, and url must be set before the empty check
     * decides whether to finish.
     */
    override fun afterViews() {
        ivTutorial = findViewById(R.id.iv_tutorial) as ImageView
        fabShare = query.id(R.id.fab_share).view as FloatingActionButton
        fabHome = query.id(R.id.fab_home).view as FloatingActionButton
        fabShareFb = query.id(R.id.fab_share_fb).view as FloatingActionButton
        fabShareTwit = query.id(R.id.fab_share_twitter).view as FloatingActionButton
        checkIntentExtra()
        query.id(R.id.layer_load).gone()

        // A non-null action type selects form mode: the page is the form link, and the bottom
        // button path replaces the share buttons.
        if (actionType != null) {
            if (isShowTutor) {
                query.id(R.id.layer_load).visible()
                query.id(R.id.btn_next_bottom).invisible()
                // AQuery's clicked(handler, name) calls goneTutorialScreen by its name, so that
                // method must stay public and keep that exact name.
                query.id(R.id.btn_get_it_tutor).clicked(this, "goneTutorialScreen")
                Log.i(TAG, "afterViews: " + imageTutorial!!)

                // The button text is set and the button enabled only in onResourceReady, after the
                // image arrives. A failed load returns false, so Glide handles the error itself
                // and the button stays as the layout defined it.
                ivTargetTutorial = GlideDrawableImageViewTarget(ivTutorial!!)
                Glide.with(this)
                        .load(imageTutorial)
                        .listener(object : RequestListener<String, GlideDrawable> {
                            override fun onException(e: Exception, model: String, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            override fun onResourceReady(resource: GlideDrawable, model: String,
                                                         target: Target<GlideDrawable>, isFromMemoryCache: Boolean,
                                                         isFirstResource: Boolean): Boolean {

                                query.id(R.id.btn_get_it_tutor).text(getString(R.string.get_it_btn))
                                query.id(R.id.btn_get_it_tutor).enabled(true)
                                return false
                            }
                        })
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(ivTargetTutorial!!)

            } else {
                // Without a tutorial, the without_redirect type shows the bottom button at once as
                // an enabled finish button. With a tutorial, goneTutorialScreen shows it when the
                // overlay closes.
                if ("without_redirect" == type) {
                    query.id(R.id.btn_next_bottom).visible()
                    query.id(R.id.btn_next_bottom).enabled(true)
                    query.id(R.id.btn_next_bottom).text(getString(R.string.finish))
                }
            }
            
            if (btnDelayTime != null) {
                Log.i(TAG, "afterViews: btn delay not null")
                query.id(R.id.btn_next_bottom).visible()
                query.id(R.id.btn_next_bottom).enabled(false)
                // Seconds to milliseconds: "15" gives 15000. A non-numeric extra throws
                // NumberFormatException here.
                val delayMillis = java.lang.Long.valueOf(btnDelayTime) * 1000
                // counts the remaining seconds down on the button before it can be pressed
                timer = object : CountDownTimer(delayMillis, 1000) {
                    // Shows whole seconds left, rounded down: the first tick at about 15000 ms
                    // shows 15, and 1500 ms left shows 1.
                    override fun onTick(millisUntilFinished: Long) {
                        query.id(R.id.btn_next_bottom).text("" + millisUntilFinished / 1000)
                    }

                    // Only from this point can the user press the button, which runs onClickNext.
                    override fun onFinish() {
                        query.id(R.id.btn_next_bottom).enabled(true)
                        query.id(R.id.btn_next_bottom).text(getString(R.string.finish))
                    }
                }.start()
            }
            // In action mode the inline progress bar starts hidden.
            query.id(R.id.progress_loading).gone()
            url = formLink
        } else {
            url = intent.getStringExtra(KEY_URL)
        }

        query.id(R.id.layer_load).gone()
        // Also wired by name; onClickNext acts only for the work_external_survey and link action
        // types.
        query.id(R.id.btn_next_bottom).clicked(this, "onClickNext")

        fromNotif = intent.getBooleanExtra(KEY_FROM_NOTIF, false)
        pageMode = intent.getIntExtra(KEY_MODE, 0)
        // TextUtils.isEmpty is true for both null and "", so a missing url or form link closes the
        // activity without setting up the web view.
        if (TextUtils.isEmpty(url)) {
            finish()
        } else {
            webView = findViewById(R.id.web_view) as ObservableWebView

            jsInterfaces = JavaScriptInterfaces(webView, this@WebViewActivity, this@WebViewActivity)
            webView!!.setOnScrollChangedCallback(this)
            // GITBridgeWebViewClient takes the web view and this activity as its listener;
            // overrideUrl and onErrorReceived are this activity's side of that listener.
            webView!!.webViewClient = GITBridgeWebViewClient(webView!!, this)
            webView!!.webChromeClient = GITWebChromeClient(this)
            webView!!.isVerticalScrollBarEnabled = false
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.allowFileAccess = true
            // an action's outside page (a link or an external survey form) gets no app bridge
            if (TextUtils.isEmpty(actionType)) {
                webView!!.addJavascriptInterface(jsInterfaces, "android")
            }
            // On API 16 and above, pages loaded from file URLs also may not read other file URLs
            // or other origins, which narrows what allowFileAccess opens.
            if (Build.VERSION.SDK_INT >= 16) {
                webView!!.settings.setAllowUniversalAccessFromFileURLs(false)
                webView!!.settings.setAllowFileAccessFromFileURLs(false)
            }
            // listenHandler runs after loadUrl and registers the bridge handler on the same web
            // view.
            webView!!.loadUrl(url)
            listenHandler()

            pageUrls = ListURLs.PAGE_URLS.clone()
            internalAppPageUrls = ListURLs.shared?.INTERNAL_APP_URLS

            // Must run after pageUrls is assigned. Each entry is used as a format string filled
            // with base url, token, version code and language text, in that order.
            reformatPageUrls()
            // Share and home buttons exist only outside action mode.
            if (TextUtils.isEmpty(actionType)) {
                processNeedShowShare()
            }
        }
    }

    /**
     * Registers a bridge handler the page can call by the name surveyItem_questionActionCompleted.
     * The data it sends is ignored, and the call ends the activity with RESULT_OK carrying the
     * question id and action type, the same result the confirmation dialogs produce.
     */
    private fun listenHandler() {
        webView!!.registerHandler("surveyItem_questionActionCompleted", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                val intent = Intent()
                intent.putExtra(KEY_Q_ID, questionId)
                intent.putExtra(KEY_ACTION_TYPE, actionType)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    /**
     * Called by name from the tutorial button. Ticking cb_hide_tutorial stores the current
     * timestamp, which progress() later compares against so the overlay stays away for 12 days.
     */
    fun goneTutorialScreen() {
        query.id(R.id.ll_tutorial).gone()
        if (type == "without_redirect") {
            query.id(R.id.btn_next_bottom).visible()
        }
        if (query.id(R.id.cb_hide_tutorial).isChecked) {
            app.lastShowTutor = TimerFormatHelper.getTimestamp()
        }
    }

    /**
     * Reads the action type from the intent, the same extra that fills the actionType field. Any
     * other value, including null, does nothing.
     */
    fun onClickNext() {
        when (intent.getStringExtra(KEY_ACTION_TYPE)) {
            "work_external_survey" -> {
                // External surveys need two confirmations: this dialog's positive button opens
                // showNotice, and the positive button there returns the result.
                val dialog = DialogFactory.createDialog(this, DialogFactory.NOTICE_NEXT_EXTERNAL_SURVEY, DialogInterface.OnClickListener { dialogInterface, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE ->
                            showNotice()
                        DialogInterface.BUTTON_NEGATIVE ->
                            dialogInterface.dismiss()
                        else -> {
                        }
                    }
                })
                // Skipped when DialogFactory returns null or the activity is closing, because
                // showing a dialog on a finishing activity can fail.
                if (dialog != null && !isFinishing) {
                    dialog.show()
                }
            }
            "link" -> {
                // A link needs one confirmation, and only this path adds nativeImplVersion to the
                // result.
                val dialogLink = DialogFactory.createDialog(this, DialogFactory.NOTICE_NEXT_Q_LINK, DialogInterface.OnClickListener { dialogInterface, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            val intent = Intent()
                            intent.putExtra(KEY_Q_ID, questionId)
                            intent.putExtra(KEY_ACTION_TYPE, actionType)
                            intent.putExtra(KEY_NATIVE_IMPL, nativeImplVersion)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                        DialogInterface.BUTTON_NEGATIVE ->
                            dialogInterface.dismiss()
                        else -> {
                        }
                    }
                })
                if (dialogLink != null && !isFinishing) {
                    dialogLink.show()
                }
            }
        }
    }

    /**
     * followUpPointTimeEstimation is asserted non-null, so the follow up point time extra must
     * come with the work_external_survey action type.
     */
    private fun showNotice() {
        val dialog = DialogFactory.createDialog(
                this@WebViewActivity,
                DialogFactory.NOTICE_NEXT_EXTERNAL_SURVEY_END,
                followUpPointTimeEstimation!!,
                DialogInterface.OnClickListener { dialogInterface, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            val intent = Intent()
                            intent.putExtra(KEY_Q_ID, questionId)
                            intent.putExtra(KEY_ACTION_TYPE, actionType)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                        else -> {
                        }
                    }
                })
        if (dialog != null && !isFinishing) {
            dialog.show()
        }
    }

    /**
     * Copies each known extra into its field only when present, leaving the defaults otherwise.
     * All of them except the floating button flag are read with getString, so the launcher must
     * supply them as strings. isShowTutor also parses a string rather than reading a boolean
     * extra.
     */
    private fun checkIntentExtra() {
        if (intent.hasExtra(KEY_BTN_DELAY_TIME)) {
            btnDelayTime = intent.extras!!.getString(KEY_BTN_DELAY_TIME)
        }
        if (intent.hasExtra(KEY_Q_ID)) {
            questionId = intent.extras!!.getString(KEY_Q_ID)
        }
        if (intent.hasExtra(KEY_IS_SHOW_TUTORIAL)) {
            isShowTutor = java.lang.Boolean.parseBoolean(intent.extras!!.getString(KEY_IS_SHOW_TUTORIAL))
        }
        if (intent.hasExtra(KEY_IMAGE_TUTORIAL)) {
            imageTutorial = intent.extras!!.getString(KEY_IMAGE_TUTORIAL)
        }
        if (intent.hasExtra(KEY_FORM_LINK)) {
            formLink = intent.extras!!.getString(KEY_FORM_LINK)
        }
        if (intent.hasExtra(KEY_TYPE)) {
            type = intent.extras!!.getString(KEY_TYPE)
        }
        if (intent.hasExtra(KEY_FOLLOW_UP_POINT_TIME)) {
            followUpPointTimeEstimation = intent.extras!!.getString(KEY_FOLLOW_UP_POINT_TIME)
        }
        if (intent.hasExtra(KEY_ACTION_TYPE)) {
            actionType = intent.extras!!.getString(KEY_ACTION_TYPE)
        }
        if (intent.hasExtra(KEY_NATIVE_IMPL)) {
            nativeImplVersion = intent.extras!!.getString(KEY_NATIVE_IMPL)
        }
        if (intent.hasExtra(KEY_TOGGLE_FLOATING_BUTTON)) {
            isShowFloatingButton = intent.getBooleanExtra(KEY_TOGGLE_FLOATING_BUTTON, false)
        }
    }

    /**
     * In action mode, back asks for confirmation through showNoticeBack instead of leaving.
     * Otherwise super.onBackPressed finishes the activity, and finishing() then only starts
     * MainActivity when fromNotif is set, because isFinishing is already true.
     */
    override fun onBackPressed() {
        if (actionType != null) {
            showNoticeBack()
        } else {
            super.onBackPressed()
            finishing()
        }
    }

    /**
     * Confirming leaves through finishing() without setting a result, so the caller receives
     * RESULT_CANCELED.
     */
    private fun showNoticeBack() {
        val dialog = DialogFactory.createDialog(this, DialogFactory.NOTICE_BACK_ON_EXTERNAL, DialogInterface.OnClickListener {
            dialogInterface, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> finishing()
                DialogInterface.BUTTON_NEGATIVE -> dialogInterface.dismiss()
                else -> {
                }
            }
        })

        if (dialog != null && !isFinishing) {
            dialog.show()
        }
    }


    /**
     * Cancels the timer so no tick updates views after destruction, and switches JavaScript off on
     * the web view if it was created.
     */
    override fun onDestroy() {
        timer?.cancel()
        webView?.settings?.javaScriptEnabled = false
        super.onDestroy()
    }

    /**
     * Mode 0 only: shows the share and home buttons with this activity as click handler and fills
     * the share list. The adapter is given this activity as its ShareItemListener, whose callback
     * is onReceiveInfo.
     */
    private fun processNeedShowShare() {

        if (pageMode == 0) {
            query.id(R.id.fab_share).visible().clicked(this)
            query.id(R.id.fab_home).visible().clicked(this)
            adapter = ShareItemAdapter(this@WebViewActivity)
            adapter!!.loadData()
            query.id(R.id.lv_share_item).adapter(adapter).itemClicked(this)
        }
    }

    /**
     * Rewrites each entry in place with String.format; a pattern with fewer placeholders ignores
     * the extra arguments.
     */
    private fun reformatPageUrls() {
        for (i in pageUrls!!.indices) {
            pageUrls!![i] = String.format(pageUrls!![i],
                    ListURLs.shared?.BASE_URL_WEB, app.token,
                    app.versionCode, app.languagePreferenceText)
        }
    }

    /**
     * Returns RESULT_OK with a page extra the caller can use to pick a page; fab_home passes 1.
     */
    private fun backToMainActivity(page: Int) {
        val intent = Intent()
        intent.putExtra("page", page)
        setResult(Activity.RESULT_OK, intent)
        finishing()
    }

    /**
     * Common exit used by back, cancel and the back dialog. MainActivity is started first when
     * fromNotif is set, and finish is skipped if one is already under way, as after
     * super.onBackPressed.
     */
    private fun finishing() {
        if (fromNotif) {
            val intent = Intent(this@WebViewActivity, MainActivity::class.java)
            startActivity(intent)
        }
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * Returns true when the activity has handled the url itself and the web view must not load it.
     * Urls are only checked outside action mode, and one with no internal prefix is sent to an app
     * through ACTION_VIEW. Example: a market link with no matching app shows the toast and returns
     * true because it does not start with http. An unmatched http link returns false, so it still
     * loads in the web view.
     */
    override fun overrideUrl(url: String): Boolean {
        val isOverrided: Boolean

        if (actionType == null) {
            if (handleUrlExternally(url)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // MATCH_DEFAULT_ONLY keeps only activities that can receive the implicit intent
                // that startActivity would send.
                val resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resolveInfoList.size <= 0) {
                    Toast.makeText(
                            this@WebViewActivity,
                            "Tidak bisa menghandle\n" + url + "\nPastikan aplikasinya terinstall",
                            Toast.LENGTH_LONG
                    ).show()
                    isOverrided = !url.startsWith("http")
                } else {
                    startActivity(intent)
                    isOverrided = true
                }
            } else
                isOverrided = false
        } else
            isOverrided = false
        return isOverrided
    }

    // urls starting with one of the internal app urls stay inside the web view
    private fun handleUrlExternally(url: String): Boolean {

        // Matches by prefix, so an internal entry for a base address also covers every path below
        // it; an empty prefix list sends every url out.
        for (internalUrl in internalAppPageUrls!!) {
            Log.i(TAG, "url $url")
            Log.i(TAG, "string $internalUrl")

            if (url.startsWith(internalUrl)) {
                return false
            }
        }

        return true
    }

    /**
     * Load failures are only reported through app.sendErrorToCrashlytic; the page is left as the
     * web view shows it.
     */
    override fun onErrorReceived(description: String, failingUrl: String) {
        val message = "failed to load $failingUrl.\ndescription = $description"
        app?.sendErrorToCrashlytic(message)
    }

    /**
     * Below 100, shows either the LoadingDialog, when type is set, or the inline progress bar with
     * the percentage. At 100 the tutorial overlay may appear and all loading indicators are
     * removed; the dismiss calls do nothing harmful when nothing is shown.
     */
    override fun progress(progress: Int) {
        if (progress < 100) {
            if (type != null) {
                showLoadingSurvey()
            } else {
                showLoading()
                showProgress(progress)
            }
        }
        else {
            // Shown at most once per activity, when the tutorial is enabled and either no hide
            // timestamp exists (-1) or it was stored at least 12 days ago. Example: hidden 11 days
            // ago gives 11 and the overlay stays away; 12 days shows it.
            if (isShowTutor
                    && (app.lastShowTutor == -1L || daysSinceTutorShown() >= 12)
                    && !isTutorShowed) {
                isTutorShowed = true
                query.id(R.id.ll_tutorial).visible()
            }
            if (query == null) {
                query = AQuery(this)
            }
            query.id(R.id.layer_load).gone()
            dismissLoadingSurvey()
            dismissLoading()
        }
    }

    /**
     * Returns 0 when no timestamp is stored, although progress() already checks for -1 before
     * calling this.
     */
    private fun daysSinceTutorShown() : Long {
        return if (app.lastShowTutor != -1L) getDiffDays() else 0
    }

    // whole days between the last tutorial timestamp and now
    private fun getDiffDays(): Long {
        // Both instants are formatted and parsed back with the same pattern, which drops
        // sub-second parts; the stored seconds values are multiplied by 1000 before formatting.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        var diff : Long = 0
        try {
            val lastShown = dateFormat.parse(TimerFormatHelper.getDateTime(app.lastShowTutor * 1000))
            val now = dateFormat.parse(TimerFormatHelper.getDateTime(TimerFormatHelper.getTimestamp() * 1000))

            diff = now.time - lastShown.time
            // Integer division truncates: 36 hours gives 1 day. A parse failure leaves diff at 0,
            // so the 12-day rule does not show the tutorial.
            diff /= 1000 * 60 * 60 * 24
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return diff
    }

    private fun showProgress(progress: Int) {
        if (query != null) {
            query.id(R.id.progress_loading).progressBar.progress = progress
        }
    }

    /**
     * Scrolling up makes oldt minus t positive and reveals the buttons; scrolling down or not
     * moving hides them and the share list. Example: oldt 300 and t 280 give 20, which shows them.
     * The isShown checks stop show or hide from repeating on every scroll step.
     */
    override fun onScroll(l: Int, t: Int, oldl: Int, oldt: Int) {

        if (isShowFloatingButton) {
            val numberOfPixelsScrolled = oldt - t
            if (numberOfPixelsScrolled > 0) {
                if (!fabShare?.isShown!!) {
                    fabShare?.show()
                    fabHome?.show()
                    // The two direct share buttons appear only when a target for them has arrived.
                    if (fbInfo != null) fabShareFb?.show()
                    if (twitInfo != null) fabShareTwit?.show()
                }
            } else {
                if (fabShare?.isShown!!) {
                    fabShare?.hide()
                    fabHome?.hide()
                    fabShareFb?.hide()
                    fabShareTwit?.hide()
                    query.id(R.id.lv_share_item).gone()
                }
            }
        }
    }

    /**
     * fab_home returns page 1 to the caller, and fab_share toggles the share list with a slide
     * animation. The two direct buttons send an ACTION_SEND straight to the component taken from
     * their ResolveInfo.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fab_home -> {
                backToMainActivity(1)
            }
            R.id.fab_share -> {
                if (query.id(R.id.lv_share_item).view.visibility == View.VISIBLE) {
                    query.id(R.id.lv_share_item).gone().animate(R.anim.abc_slide_out_bottom)
                } else {
                    query.id(R.id.lv_share_item).visible().animate(R.anim.abc_slide_in_bottom)
                }
            }
            R.id.fab_share_fb -> {
                val intent = Intent()
                val activity = ComponentName(fbInfo!!.activityInfo.packageName, fbInfo!!.activityInfo.name)
                intent.component = activity
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_SUBJECT, "SurveyHub")
                // This button shares the bare url, while the other button and the list put the
                // share_hasil string in front of it.
                intent.putExtra(Intent.EXTRA_TEXT, url)
                intent.type = "text/plain"
                startActivity(intent)
            }
            R.id.fab_share_twitter -> {
                val i = Intent()
                val activity = ComponentName(twitInfo!!.activityInfo.packageName, twitInfo!!.activityInfo.name)
                i.component = activity
                i.action = Intent.ACTION_SEND
                i.putExtra(Intent.EXTRA_SUBJECT, "SurveyHub")
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_hasil) + " " + url)
                i.type = "text/plain"
                startActivity(i)
            }
        }
    }

    /**
     * Builds an ACTION_SEND for the chosen list entry. Packages containing android.email are
     * targeted by package with message/rfc822, so that app picks its own activity. All others get
     * the exact component: android.gm also uses message/rfc822, and the rest use text/plain.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val ri = adapter!!.getItem(position)
        val targetShareIntent = Intent()
        val pkg = ri.activityInfo.packageName
        Log.i("TAG", "package $pkg")
        targetShareIntent.action = Intent.ACTION_SEND
        targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, "SurveyHub")
        targetShareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_hasil) + " " + url)
        if (pkg.contains("android.email")) {
            targetShareIntent.type = "message/rfc822"
            targetShareIntent.`package` = pkg
        } else {
            val name = ComponentName(pkg, ri.activityInfo.name)
            targetShareIntent.component = name
            if (pkg.contains("android.gm")) {
                targetShareIntent.type = "message/rfc822"
            } else {
                targetShareIntent.type = "text/plain"
            }
        }
        startActivity(targetShareIntent)
    }

    /**
     * Creates and shows the dialog only when none is held, so repeated progress calls below 100 do
     * not stack dialogs. Back can cancel it, but a touch outside cannot.
     */
    fun showLoadingSurvey() {
        if (progress == null) {
            progress = LoadingDialog(this, app.resolution)
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
        }
    }

    /**
     * Clears the reference only after dismissing a dialog that is showing.
     */
    fun dismissLoadingSurvey() {
        if (progress != null) {
            if (progress!!.isShowing) {
                progress!!.dismiss()
                progress = null
            }
        }
    }

    /**
     * Recreates the AQuery helper if it is null before using it; does nothing while the activity
     * is finishing.
     */
    override fun showLoading() {
        if (!isFinishing) {
            if (query == null) {
                query = AQuery(this)
            }
            query.id(R.id.progress_loading).visible()
        }
    }

    override fun dismissLoading() {
        if (!isFinishing) {
            if (query == null) {
                query = AQuery(this)
            }
            query.id(R.id.progress_loading).gone()
        }
    }

    /**
     * Cancelling the loading dialog fragment leaves the activity through finishing().
     */
    override fun onCancel() {
        finishing()
    }

    /**
     * Stores the two targets for onScroll and onClick. For each non-null one it shows its button
     * with the target app's icon; if the package cannot be found, the button is still visible and
     * clickable but has no icon.
     */
    override fun onReceiveInfo(fbInfo: ResolveInfo?, twitInfo: ResolveInfo?) {
        this.fbInfo = fbInfo
        this.twitInfo = twitInfo
        if (fbInfo != null) {
            Log.i(TAG, "package " + fbInfo.activityInfo.packageName)
            try {
                query.id(R.id.fab_share_fb).visible()
                        .clicked(this)
                        .image(packageManager.getApplicationIcon(fbInfo.activityInfo.packageName))
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        }
        if (twitInfo != null) {
            try {
                query.id(R.id.fab_share_twitter).visible()
                        .clicked(this)
                        .image(packageManager.getApplicationIcon(twitInfo.activityInfo.packageName))
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Each key callback reports the event as handled when app.isDisableButton is true, so the
     * default key handling is skipped; otherwise the normal handling runs.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return app.isDisableButton || super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return app.isDisableButton || super.onKeyMultiple(keyCode, repeatCount, event)
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return app.isDisableButton || super.onKeyShortcut(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return app.isDisableButton || super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return app.isDisableButton || super.onKeyDown(keyCode, event)
    }

    /**
     * Extra names shared by the launching code, this activity and its result intents. KEY_Q_ID,
     * KEY_ACTION_TYPE and KEY_NATIVE_IMPL are both read from the launch intent and written into
     * the result.
     */
    companion object {
        private val TAG = WebViewActivity::class.java.simpleName
        val KEY_URL = "url"
        val KEY_FROM_NOTIF = "from"
        val KEY_MODE = "mode"
        val KEY_Q_ID = "question_id"
        val KEY_FORM_LINK = "form_link"
        val KEY_IMAGE_TUTORIAL = "image"
        val KEY_IS_SHOW_TUTORIAL = "show"
        val KEY_TYPE = "type"
        val KEY_ACTION_TYPE = "action_type"
        val KEY_FOLLOW_UP_POINT_TIME = "follow_up_point_time_estimation"
        val KEY_BTN_DELAY_TIME = "button_delay_time"
        val KEY_NATIVE_IMPL = "native_implementation"
        val KEY_TOGGLE_FLOATING_BUTTON = "is_show_floating_button"
    }
}
