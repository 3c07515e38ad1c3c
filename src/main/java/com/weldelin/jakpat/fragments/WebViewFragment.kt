/*
 * Shows a survey page in a bridge-enabled WebView and keeps that page's stored survey answers in
 * step with two local databases and the server. Each time the fragment becomes current it
 * downloads its page through DownloadingController. On failure it retries once after a second and
 * then offers a not-connected dialog. It loads the page once progressStatus reports success. The
 * page calls back through three bridge handlers that check, delete and send stored answers.
 * Temporary answers are sent with request code 36 and final ones with 38, and the results return
 * as EventBus events between onStart and onStop.
 */
package com.weldelin.jakpat.fragments

import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.facebook.FacebookSdk
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.webs.GITBridgeWebViewClient
import com.weldelin.global.helper.webs.GITWebChromeClient
import com.weldelin.global.helper.webs.GITWebViewClient
import com.weldelin.jakpat.LocalWebViewActivity
import com.weldelin.jakpat.MainActivity
import com.weldelin.jakpat.R
import com.weldelin.jakpat.WebViewActivity
import com.weldelin.jakpat.apps.JakpatApplication
import com.weldelin.jakpat.behaviour.LoadingBehaviour
import com.weldelin.jakpat.controller.ui.Controller
import com.weldelin.jakpat.controller.ui.DownloadingController
import com.weldelin.jakpat.databases.FinalAnswerDb
import com.weldelin.jakpat.databases.SaveStateDb
import com.weldelin.jakpat.entities.SaveSurveyEntity
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.helpers.JavaScriptInterfaces
import com.weldelin.jakpat.helpers.JsBridge.BridgeHandler
import com.weldelin.jakpat.helpers.JsBridge.BridgeWebView
import com.weldelin.jakpat.helpers.JsBridge.CallBackFunction
import com.weldelin.jakpat.helpers.JsBridge.DefaultHandler
import com.weldelin.jakpat.network.responses.FinalAnswerResponse
import com.weldelin.jakpat.network.senders.SurveyAnswerSender
import com.weldelin.jakpat.network.senders.SurveyFinalAnswerSender
import de.greenrobot.event.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own download-progress, WebView-navigation, chrome, loading and dialog-click
 * listener; the DialogInterface.OnClickListener part serves only the not-connected dialog.
 */
class WebViewFragment : GITFragment(), Controller.ProgressListener, GITWebViewClient.WebViewListener, LoadingBehaviour, GITWebChromeClient.WebChromeListener, DialogInterface.OnClickListener {
    /**
     * Index into ListURLs.PAGE_URLS and the page key passed to DownloadingController; set from the
     * arguments before anything else reads it.
     */
    private var position: Int = 0
    /**
     * Page address from the arguments: loaded into the WebView, and its last path segment names a
     * remote download.
     */
    private var url: String? = null
    /**
     * True allows one automatic retry when a download fails; doAutoReloadPage and a successful
     * load clear it.
     */
    private var isReload: Boolean = true
    /**
     * Set once an external page activity has been opened, so further off-page navigation is
     * swallowed until onResume clears it.
     */
    private var alreadyOverride: Boolean = false
    /**
     * fullUrl plus parameters added by appendRemoteUrl; reset to "" by onStop and by any download
     * by position.
     */
    private var remoteUrl: String? = null
    /**
     * Remote page address built from the position template; overrideUrl compares navigations
     * against it.
     */
    private var fullUrl: String? = null
    private var controller: DownloadingController? = null
    /**
     * When true, the next download uses remoteUrl instead of the position; cleared after a
     * successful load.
     */
    private var showRemote: Boolean = false
    /**
     * Counts navigations that stay on the current page, as detected in overrideUrl.
     */
    private var step: Int = 0

    private var dbHelper: SaveStateDb? = null
    private var finalDbHelper: FinalAnswerDb? = null
    private var timer: CountDownTimer? = null
    private var sender: SurveyAnswerSender? = null
    private var finalSender: SurveyFinalAnswerSender? = null
    private var webView: BridgeWebView? = null
    /**
     * Callback of the latest status request; answered later from the temporary-answer dialog.
     */
    private var callBackTemp: CallBackFunction? = null
    private var surveyId: String? = null
    private var hash: String? = null
    /**
     * Scratch list refilled by the database checks; only its size decides which branch runs.
     */
    private var surveys: MutableList<SaveSurveyEntity>? = null
    /**
     * The answer both senders transmit; the database checks overwrite it.
     */
    private var answerEntity: SaveSurveyEntity? = null
    /**
     * Callback of the latest send request, answered once the final answer is accepted.
     */
    private var callbackFinal: CallBackFunction? = null


    override fun getLayoutResources(): Int {
        return R.layout.fragment_web_view
    }

    /**
     * Order matters: position must be read before retrieveRemoteUrl indexes by it, and the WebView
     * must exist before handlers are registered on it.
     */
    override fun afterViews() {
        getPositionAndUrl()
        initVariabels()
        initWebview()
        listenWebHandler()
    }

    private fun initVariabels() {
        surveys = ArrayList()
        answerEntity = SaveSurveyEntity()
        // Both databases are opened with the FacebookSdk application context rather than the
        // fragment's.
        dbHelper = SaveStateDb.getInstance(FacebookSdk.getApplicationContext())
        finalDbHelper = FinalAnswerDb.getInstance(FacebookSdk.getApplicationContext())
        controller = DownloadingController(app, this)
        showRemote = false
        fullUrl = retrieveRemoteUrl()
    }

    private fun initWebview() {
        webView = query.id(R.id.web_view).webView as BridgeWebView
        webView!!.webViewClient = GITBridgeWebViewClient(webView, this)
        webView!!.webChromeClient = GITWebChromeClient(this)
        webView!!.isVerticalScrollBarEnabled = false
        webView!!.setDefaultHandler(DefaultHandler())

        webView!!.getSettings().setJavaScriptEnabled(true)
        webView!!.getSettings().setAllowFileAccess(true)
        // Exposes a JavaScriptInterfaces object to page scripts under the global name "android".
        webView!!.addJavascriptInterface(JavaScriptInterfaces(webView, activity!!, this@WebViewFragment), "android")
        // These two file-URL settings exist only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView!!.getSettings().setAllowUniversalAccessFromFileURLs(false)
            webView!!.getSettings().setAllowFileAccessFromFileURLs(false)
        }
        // firstLoad is app-wide, so only the first instance created while it is set loads url at
        // once; the others wait for setCurrent(true) and a successful download.
        if ((app as JakpatApplication).firstLoad) {
            (app as JakpatApplication).firstLoad = false
            webView!!.loadUrl(url)
        }
    }

    private fun getPositionAndUrl() {
        arguments?.let {
            position = it.getInt(KEY_POS)
            url = it.getString(KEY_URL)
        }
    }

    /**
     * Only surveyId survives recreation; hash, senders and bridge callbacks start empty again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_STATE_SURVEY_ID, surveyId)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            surveyId = savedInstanceState.getString(KEY_STATE_SURVEY_ID)
        }
    }

    private fun listenWebHandler() {
        // Status check: final answers win over temporary ones. With one finalAnswer row for the
        // given id and hash, the page gets
        // {"status":true,"answer_status":"available","answer_type":"final"}. With no row in either
        // table it gets not_available/temp. With only a temporary row, no answer is sent yet and
        // the dialog decides.
        webView!!.registerHandler("surveyItem_answer_status", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                callBackTemp = function
                Log.i(TAG, "handler: " + data)
                if (surveys!!.size > 0) surveys!!.clear()
                try {
                    val param = JSONObject(data)
                    surveyId = param.getString("survey_id")
                    hash = param.getString("survey_hash")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Both senders are rebuilt here for the current survey; the retry dialog builds
                // them only when these are still null.
                finalSender = SurveyFinalAnswerSender(app, surveyId!!, app.versionCode)
                sender = SurveyAnswerSender(app, surveyId!!, app.versionCode)
                checkFinalAnswerLocalDb()
                if (surveys!!.size > 0) {
                    val json = JSONObject()
                    try {
                        json.put("status", true)
                        json.put("answer_status", "available")
                        json.put("answer_type", "final")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    function.onCallBack(json.toString())
                    surveys!!.clear()
                } else {
                    surveys!!.clear()
                    // A temporary row found here leaves the callback pending in callBackTemp until
                    // the user picks a dialog button.
                    checkLocalTempAnswerDb()
                    if (surveys!!.size > 0) {
                        dialogSendTempSave()
                    } else {
                        val json = JSONObject()
                        try {
                            json.put("status", true)
                            json.put("answer_status", "not_available")
                            json.put("answer_type", "temp")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        function.onCallBack(json.toString())
                    }
                }
            }
        })

        // Maps "temp" to 2 and "final" to 1. Any other type gives 0, which deleteAnswer ignores.
        // No callback is made to the page.
        webView!!.registerHandler("surveyItem_answer_delete", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                try {
                    val param = JSONObject(data)
                    val typeDb = param.getString("answer_type")
                    val code = if (typeDb == "temp") 2 else if (typeDb == "final") 1 else 0
                    deleteAnswer(param.getString("survey_id"), code)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })

        // Looks the final answer up by survey id alone, not by hash. If several rows match, the
        // last one wins. If none matches, answerEntity is sent with no data set.
        webView!!.registerHandler("surveyItem_answer_send", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                try {
                    val param = JSONObject(data)
                    surveyId = param.getString("survey_id")
                    // the page's survey and its stored final answer, whichever survey was checked last
                    finalSender = SurveyFinalAnswerSender(app, surveyId!!, app.versionCode)
                    answerEntity = SaveSurveyEntity()
                    finalDbHelper!!.readableDatabase.rawQuery("SELECT data FROM finalAnswer where survey_id=?", arrayOf(surveyId)).use {
                        while (it.moveToNext()) answerEntity!!.data = it.getString(0)
                    }
                    sendFinalAnswerToServer()
                    callbackFinal = function
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }

    // codeDb: 1 = final answer table, 2 = temporary answer table
    private fun deleteAnswer(surveyId: String?, codeDb: Int) {
        // Any code other than 1 or 2 deletes nothing.
        if (codeDb == 2) {
            deleteTempAnswer(surveyId)
        } else if (codeDb == 1) {
            deleteFinalAnswer(surveyId)
        }
    }

    private fun deleteTempAnswer(surveyId: String?) {
        dbHelper!!.deleteDataTempAnswer(surveyId)
    }

    private fun deleteFinalAnswer(surveyId: String?) {
        finalDbHelper!!.deleteDataFinalAnswer(surveyId)
    }

    /**
     * Request code 38 is what routes the FinalAnswerResponse or ErrorResponse back to this
     * fragment's handlers.
     */
    fun sendFinalAnswerToServer() {
        showLoading()
        finalSender!!.send(38, answerEntity!!)
    }

    /**
     * Negative discards the temporary answer and answers the pending status callback with
     * not_available/temp. Positive sends answerEntity, filled from the last temporary row, with
     * code 36 and leaves the result to onEvent(StatusResponse). In that case the page callback is
     * not answered.
     */
    private fun dialogSendTempSave() {
        val dialog = DialogFactory.createDialog(activity!!, DialogFactory.MAIN_SEND_SAVE_ANSWER,
                DialogInterface.OnClickListener { dialogInterface, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            dbHelper!!.deleteDataTempAnswer(surveyId)
                            surveys!!.clear()
                            val json = JSONObject()
                            try {
                                json.put("status", true)
                                json.put("answer_status", "not_available")
                                json.put("answer_type", "temp")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                            callBackTemp!!.onCallBack(json.toString())
                        }

                        DialogInterface.BUTTON_POSITIVE -> {
                            sender!!.send(36, answerEntity!!)
                            app.customLogEventFirebase("log_1", "log_1 : crash_then_sendTemp_at_mainActivity", surveyId, hash, 0)
                            showLoading()
                        }
                    }
                })
        // The dialog is skipped when the factory returns null or the activity is finishing.
        if (dialog != null && !activity!!.isFinishing) {
            dialog.show()
        }
    }


    /**
     * Posts a bundle holding only "page_code"; this fragment's own onEvent(Bundle) ignores it
     * because the status keys are absent.
     */
    private fun reloadPage(page: Int) {
        val bundle = Bundle()
        bundle.putInt("page_code", page)
        EventBus.getDefault().post(bundle)
    }

    /**
     * Loading is dismissed before the isCurrent check, so any fragment receiving the event closes
     * the spinner.
     */
    fun onEvent(response: FinalAnswerResponse) {
        dismissLoading()
        if (isCurrent && response.requestCode == 38) {
            if (response.isStatus) {
                sendFinalAnswerSuccess(response)
            } else {
                dialogRetrySendSave(1)
            }
        }
    }

    /**
     * Order: the final row is deleted and the list is cleared. Temporary rows for the same id and
     * hash are then reloaded and deleted only if any exist. Finally, points are posted and the
     * page's send callback is answered.
     */
    private fun sendFinalAnswerSuccess(response: FinalAnswerResponse) {
        showDialogSuccessSend()
        deleteAnswer(surveyId, 1)
        clearSurvey()
        checkLocalTempAnswerDb()
        deleteAnswer()
        sendToEventBus(response)
        setParamOnCallbackFinal()
    }

    private fun sendToEventBus(response: FinalAnswerResponse) {
        EventBus.getDefault().post(setBundleSurveyPoint(response))
    }

    private fun clearSurvey() {
        surveys!!.clear()
    }

    /**
     * Uses the list just refilled by checkLocalTempAnswerDb, so the temporary row is removed only
     * when one exists.
     */
    private fun deleteAnswer() {
        if (surveys!!.size > 0) {
            deleteAnswer(surveyId, 2)
        }
    }

    /**
     * Answers the callback stored by the send handler with {"status":true}.
     */
    private fun setParamOnCallbackFinal() {
        val param = JSONObject()
        try {
            param.put("status", true)
            callbackFinal!!.onCallBack(param.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Points are stringified by concatenation; the "positionss" value is always 1. This bundle
     * also lacks the status keys, so onEvent(Bundle) here ignores it.
     */
    private fun setBundleSurveyPoint(response: FinalAnswerResponse): Bundle {
        val bundle = Bundle()
        bundle.putInt("positionss", 1)
        bundle.putString("survey_pointss", "" + response.pointData!!.surveyPoint)
        bundle.putString("point_beforess", "" + response.pointData!!.pointBefore)
        bundle.putString("point_afterss", "" + response.pointData!!.pointAfter)
        return bundle
    }

    /**
     * The success dialog closes itself after three seconds. The timer is kept in a field so
     * onDestroyView can cancel it. onTick does nothing.
     */
    private fun showDialogSuccessSend() {
        val dialog = DialogFactory.createDialog(activity!!, DialogFactory.SUCCESS_SEND_SAVE, null)
        if (dialog != null && !activity!!.isFinishing) {
            dialog.show()
        }
        timer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                dialog!!.dismiss()
            }
        }.start()
    }

    /**
     * A successful temporary send deletes that survey's temporary row and asks for a page reload;
     * no bridge callback is made here.
     */
    fun onEvent(response: StatusResponse) {
        dismissLoading()
        if (response.requestCode == 36 && isCurrent) {
            if (response.isStatus) {
                dbHelper!!.deleteDataTempAnswer(surveyId)
                showDialogSuccessSend()
                reloadPage(position)
            } else {
                dialogRetrySendSave(2)
            }
            Log.i(TAG, "onEvent: " + response.toString())
        }
    }

    /**
     * Network errors reuse the request codes: 36 retries the temporary answer, 38 the final one.
     */
    fun onEvent(response: ErrorResponse) {
        dismissLoading()
        if (response.requestCode == 36 && isCurrent) {
            dialogRetrySendSave(2)
        }
        if (response.requestCode == 38 && isCurrent) {
            dialogRetrySendSave(1)
        }
    }

    /**
     * Forwards bundles carrying both status keys to the page's surveyItem_answer_status function.
     * For example, "available" and "final" run
     * javascript:surveyItem_answer_status({"status":"available","answer_type":"final"}). Here
     * status is a string, while the bridge replies use a boolean.
     */
    fun onEvent(bundle: Bundle) {
        if (bundle.containsKey(KEY_STATUS_ANSWER) && bundle.containsKey(KEY_ANSWER_TYPE)) {

            try {
                val json = JSONObject()
                json.put("status", bundle.getString(KEY_STATUS_ANSWER))
                json.put("answer_type", bundle.getString(KEY_ANSWER_TYPE))
                webView!!.loadUrl("javascript:surveyItem_answer_status(" + json.toString() + ")")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Each final row gets a fresh entity, so the list holds distinct objects, and answerEntity
     * ends as the last row.
     */
    private fun checkFinalAnswerLocalDb() {
        val cursor = initCursorDb()
        while (cursor.moveToNext()) {
            answerEntity = SaveSurveyEntity()
            val data = cursor.getString(cursor.getColumnIndex("data"))
            addSurveyFromDb(data)
        }
        cursor.close()
    }

    /**
     * Kotlin's toString on a null surveyId or hash yields "null", so a query made before any
     * status check matches that literal text.
     */
    private fun initCursorDb(): Cursor {
        val dbHelper = FinalAnswerDb.getInstance(FacebookSdk.getApplicationContext())
        val db = dbHelper.readableDatabase
        val query = "SELECT * FROM finalAnswer where survey_id=? AND survey_hash=?"
        return db.rawQuery(query, arrayOf(surveyId.toString(), hash.toString()))
    }

    private fun addSurveyFromDb(data: String?) {
        answerEntity!!.data = data
        surveys!!.add(answerEntity!!)
    }

    /**
     * answer_type 1 means the final answer, code 38; anything else means the temporary one, code
     * 36. Negative logs only for final answers and then asks for a page reload. Positive creates a
     * missing sender and resends the current answerEntity.
     */
    private fun dialogRetrySendSave(answer_type: Int) {
        val dialog = DialogFactory.createDialog(activity!!, DialogFactory.MAIN_FAILED_SEND_SAVE,
                DialogInterface.OnClickListener { dialogInterface, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            if (answer_type == 1) app.customLogEventFirebase("log_8", "log_8 : sendFinalFailed_then_sendLater_at_surveyList")
                            reloadPage(position)
                        }

                        DialogInterface.BUTTON_POSITIVE -> {
                            if (answer_type == 1) {
                                if (finalSender == null) {
                                    finalSender = SurveyFinalAnswerSender(app, surveyId!!, app.versionCode)
                                }
                                finalSender!!.send(38, answerEntity!!)
                                app.customLogEventFirebase("log_7", "log_7 : sendFinalFailed_then_sendNow_at_surveyList")
                            } else {
                                if (sender == null) {
                                    sender = SurveyAnswerSender(app, surveyId!!, app.versionCode)
                                }
                                sender!!.send(36, answerEntity!!)
                            }
                            showLoading()
                        }
                    }
                })
        if (dialog != null && !activity!!.isFinishing) {
            dialog.show()
        }
    }

    /**
     * Every row writes into the same answerEntity object, so the list holds repeated references
     * and the data ends as the last row's.
     */
    private fun checkLocalTempAnswerDb() {
        val dbHelper = SaveStateDb.getInstance(FacebookSdk.getApplicationContext())
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM local_temp_answer where survey_id=? AND survey_hash=?",
                arrayOf(surveyId.toString(), hash.toString()))
        while (cursor.moveToNext()) {
            answerEntity!!.data = cursor.getString(cursor.getColumnIndex("data"))
            surveys!!.add(answerEntity!!)
        }
        cursor.close()
    }

    /**
     * Does nothing while the fragment has no view.
     */
    fun loadUrl() {
        if (isViewAvailable) {
            Log.i(TAG, "loadUrl: share " + url!!)
            webView!!.loadUrl(url)
        }
    }

    /**
     * The positional arguments (base URL, token, version code, language) must match the
     * placeholders of the chosen template.
     */
    private fun retrieveRemoteUrl(): String {
        return String.format(ListURLs.PAGE_URLS[position],
                ListURLs.shared?.BASE_URL_WEB,
                app.token,
                app.versionCode,
                app.languagePreferenceText
        )
    }

    /**
     * Starts from fullUrl when remoteUrl is null or empty; for example "…?a=1" with ("ref","x")
     * becomes "…?a=1&ref=x". Repeated calls keep appending until onStop or a download by position
     * resets remoteUrl.
     */
    fun appendRemoteUrl(key: String, value: String) {
        if (TextUtils.isEmpty(remoteUrl)) {
            remoteUrl = fullUrl
        }
        remoteUrl += "&" + key + "=" + value
        showRemote = true
    }


    /**
     * Nothing happens before the view exists. A remote download is stored under the last path
     * segment of url.
     */
    fun downloadPage() {
        if (webView != null) {
            showLoading()
            if (showRemote) {
                controller!!.downloadPage(remoteUrl!!, Uri.parse(url).lastPathSegment)
            } else {
                remoteUrl = ""
                controller!!.downloadPage(position)
            }
        }
    }


    /**
     * Becoming current starts a download with one retry allowed. Leaving replaces the page content
     * and closes any spinner.
     */
    override fun setCurrent(isCurrent: Boolean) {
        super.setCurrent(isCurrent)
        if (isCurrent) {
            isReload = true
            downloadPage()
        } else {
            if (webView != null) {
                webView!!.loadData("<html></htm>", "text/html", "utf-8")
            }
            dismissLoading()
        }
    }

    override fun setDataMessage(data: Bundle) {}


    /**
     * Clearing alreadyOverride on return lets the next off-page link open an activity again.
     */
    override fun onResume() {
        super.onResume()
        alreadyOverride = false
        if (controller == null) {
            controller = DownloadingController(app, this)
        }
    }

    /**
     * JavaScript is turned off and the timer cancelled so neither runs against a destroyed view.
     */
    override fun onDestroyView() {
        webView?.settings?.javaScriptEnabled = false
        timer?.cancel()

        super.onDestroyView()
    }

    /**
     * Only -1 (failure) and 0 (success) are acted on. Every status still ends the download for
     * this position and dismisses loading.
     */
    override fun progressStatus(status: Int, message: String?) {
        Log.i(TAG, "progressStatus: " + status + " " + message)
        when (status) {
            -1 -> if (isCurrent && isVisible && activity != null && !activity!!.isFinishing) {
                // retry the download once on its own before asking the user
                if (isReload) {
                    doAutoReloadPage()
                } else {
                    // Second failure in a row: the dialog reports back to this fragment's onClick.
                    val dialog = DialogFactory.createDialog(activity!!, DialogFactory.NOT_CONNECTED_DIALOG, this)
                    if (dialog != null && !activity!!.isFinishing) {
                        dialog.show()
                    }
                }
            }
            // Success loads url and turns remote mode off, so later downloads go by position
            // unless appendRemoteUrl runs again.
            0 -> {
                showRemote = false
                webView!!.loadUrl(url)
                isReload = false
            }
        }
        controller!!.finishDownloadPage(position)
        dismissLoading()
        dismissLoading()
    }

    override fun progress(progress: Int) {

    }

    /**
     * isReload is cleared first so that a second failure shows the dialog instead of retrying
     * again; the retry runs one second later on this thread's looper.
     */
    private fun doAutoReloadPage() {
        isReload = false
        Handler().postDelayed({ downloadPage() }, 1000)
    }

    /**
     * Negative closes the host through MainActivity.finishing; positive retries with one automatic
     * retry allowed again.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> if (activity != null) (activity as MainActivity).finishing()
            DialogInterface.BUTTON_POSITIVE -> {
                isReload = true
                downloadPage()
            }
        }
    }

    /**
     * Page load errors are only logged and reported; the WebView keeps whatever it shows.
     */
    override fun onErrorReceived(description: String, failingUrl: String) {
        val message = "failed to load $failingUrl.\ndescription = $description"
        Log.e(TAG, message)
        app?.sendErrorToCrashlytic(message)
    }

    /**
     * Registration lasts from onStart to onStop; responses arriving while stopped are not
     * delivered here.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun overrideUrl(url: String): Boolean {
        Log.i(TAG, "url = $url")
        // compare the part before "auth" to tell navigation inside the current page from links leaving it
        val fullUrlBase = arrayOf(*fullUrl!!.split("auth".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()).get(0)
        val urlBase = arrayOf(*url.split("auth".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()).get(0)
        if (urlBase == fullUrlBase) {
            step++
        } else {
            if (alreadyOverride) {
                return true
            } else if (activity == null) {
                return true
            } else {
                val uri = Uri.parse(url)
                if (uri.getScheme().startsWith("file")) {
                    return false
                } else if (!uri.getScheme().contains("http")) {
                    openIntent(url)
                    return true
                } else {
                    // Position 0 opens WebViewActivity with its mode and floating-button flag;
                    // other positions open LocalWebViewActivity with fullUrl as the previous page;
                    // both use request code 15.
                    if (position == 0) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra(WebViewActivity.KEY_URL, url)
                        intent.putExtra(WebViewActivity.KEY_MODE, position)
                        intent.putExtra(WebViewActivity.KEY_TOGGLE_FLOATING_BUTTON, true)
                        activity!!.startActivityForResult(intent, 15)
                    } else {
                        val intent = Intent(activity, LocalWebViewActivity::class.java)
                        intent.putExtra(LocalWebViewActivity.KEY_URL, url)
                        intent.putExtra(LocalWebViewActivity.KEY_PREV, fullUrl)
                        activity!!.startActivityForResult(intent, 15)
                    }
                    alreadyOverride = true
                    return true
                }
            }
        }
        return false
    }

    /**
     * Hands the address to whichever app handles ACTION_VIEW for it.
     */
    fun openIntent(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Clears remoteUrl so appended parameters do not outlive the visit, then stops receiving
     * events.
     */
    override fun onStop() {
        super.onStop()
        remoteUrl = ""
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Only the current fragment may show the spinner, but any fragment may dismiss it.
     */
    override fun showLoading() {
        if (isCurrent) {
            EventEmitter.instance.emit("show_loading", null)
        }
    }

    override fun dismissLoading() {
        EventEmitter.instance.emit("dismiss_loading", null)
    }

    companion object {
        private val TAG = WebViewFragment::class.java.canonicalName
        private val KEY_URL = "url"
        private val KEY_POS = "position"
        private val KEY_STATE_SURVEY_ID = "survey_id"

        /**
         * Public so other code can post bundles that onEvent(Bundle) forwards to the page.
         */
        val KEY_STATUS_ANSWER = "status_answer"
        val KEY_ANSWER_TYPE = "answer_type"

        /**
         * Stores url and position as arguments, read back in afterViews through getPositionAndUrl.
         */
        fun getInstance(url: String, pos: Int): WebViewFragment {
            val fragment = WebViewFragment()
            val bundle = Bundle()
            bundle.putString(KEY_URL, url)
            bundle.putInt(KEY_POS, pos)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
