/*
 * Hosts a survey page in a WebView. The starting URL is saved by a downloading controller to a
 * private local HTML file, and that file is loaded once progressStatus reports success. Page
 * JavaScript calls back through registered bridge handlers and a JavaScript interface. These save
 * partial answers to a local table, launch helper activities for links, photos, videos and
 * registration, and report failed final sends. Helper results are passed back to the page by
 * calling surveyItem_questionActionDone through javascript: URLs. Every exit ends in
 * backToMainActivity or finishing, which hand a tab index and point extras to the caller.
 */
package com.weldelin.jakpat

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import com.androidquery.AQuery
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.view.ObservableWebView
import com.weldelin.global.helper.webs.GITBridgeWebViewClient
import com.weldelin.global.helper.webs.GITWebChromeClient
import com.weldelin.global.helper.webs.GITWebViewClient
import com.weldelin.jakpat.behaviour.LoadingBehaviour
import com.weldelin.jakpat.controller.ui.Controller
import com.weldelin.jakpat.controller.ui.LocalWebViewController
import com.weldelin.jakpat.databases.FinalAnswerDb
import com.weldelin.jakpat.databases.SaveStateDb
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.entities.SaveSurveyEntity
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.helpers.JavaScriptInterfaces
import com.weldelin.jakpat.helpers.JsBridge.BridgeHandler
import com.weldelin.jakpat.network.responses.FinalAnswerResponse
import com.weldelin.jakpat.network.senders.SurveyAnswerSender
import com.weldelin.jakpat.network.senders.SurveyFinalAnswerSender
import com.weldelin.jakpat.receivers.InstallAppReceiver

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Random

import org.json.JSONException
import org.json.JSONObject

/**
 * Most fields are nullable and shared between bridge callbacks and dialog listeners. surveyId,
 * surveyHash, dataObject and answerEntity are filled by saveAnswer or the send-failed handler, and
 * the dialogs read them later when they send or queue answers.
 */
class LocalWebViewActivity : GITActivity(), LoadingBehaviour, GITWebViewClient.WebViewListener, GITWebChromeClient.WebChromeListener, Controller.ProgressListener {
    private var webView: ObservableWebView? = null
    /**
     * Helper for the temporary-answer table: rows are added or updated in saveAnswer and deleted
     * after a successful send or when the user rejects saving.
     */
    private var dbHelper: SaveStateDb? = null
    /**
     * Holds final answers that the user chose to send later from showNoticeSendFinal.
     */
    private var finalDbHelper: FinalAnswerDb? = null
    /**
     * Readable handle from dbHelper. The raw scans of local_temp_answer in saveAnswer and
     * checkIfTemporaryAnswerIsExistAndGetTemporaryAnswer use it, so it must be set before any
     * bridge handler or back press runs.
     */
    private var dbRead: SQLiteDatabase? = null
    /**
     * The single loading dialog. Null means none exists, and showLoading only builds one while
     * this is null.
     */
    private var progress: LoadingDialog? = null
    private var localUrl: String? = null
    /**
     * Formatted tab URLs. The index of a matching entry is the tab number handed to
     * backToMainActivity.
     */
    private var pageUrls: Array<String>? = arrayOf()
    /**
     * URL prefixes that isExternalUrl treats as internal.
     */
    private var internalAppUrls: Array<String>? = arrayOf()
    private var controller: LocalWebViewController? = null
    private var predictiveText: ArrayList<String>? = null
    /**
     * Id of the question served by the last launched helper, later written into the JavaScript
     * callback. openLink, installApps, watchYoutube, the bridge openers and onActivityResult all
     * overwrite it.
     */
    private var questionId: String? = null
    /**
     * Package name the install receiver waits for, taken from the id query parameter in
     * installApps.
     */
    private var appId: String? = null
    private var url: String? = null
    /**
     * URL of the page this screen was opened from. It is compared with pageUrls to decide which
     * tab to return to.
     */
    private var prev: String? = null
    private var receiver: InstallAppReceiver? = null
    private var fromNotif = false
    private var surveyId: String? = null
    private var surveyHash: String? = null
    private var dataObject: String? = null
    /**
     * Last answered question from the save payload, only sent along with analytics events.
     */
    private var lastQuestionId = 0
    /**
     * Output flag of checkIfTemporaryAnswerIsExistAndGetTemporaryAnswer: true when a temporary row
     * exists for the checked survey.
     */
    private var isExistDataBackPress = false
    /**
     * Payload for both senders. Its data is replaced by the send-failed handler or by the
     * temporary-row lookup, so it reflects whichever ran last.
     */
    private var answerEntity: SaveSurveyEntity? = null
    private var sender: SurveyAnswerSender? = null
    private var finalSender: SurveyFinalAnswerSender? = null
    private var jsInterfaces: JavaScriptInterfaces? = null
    private var type:String? = null
    /**
     * Becomes true once showNotice has been shown, so later positive choices in showDialog send at
     * once without the notice.
     */
    private var isPopShowed = false

    override fun getLayoutResources(): Int
        = R.layout.activity_web_view
    /**
     * Result of the partial-answer send. A null status and a false status both offer the
     * FAILED_SEND_SAVE dialog again. Only a true status removes the temporary row and shows the
     * success dialog without points, which then leads to reloadPrevPage.
     */
    val sendAnswerCallback: ((StatusResponse ?, ErrorResponse?)-> Unit) = fun(status: StatusResponse ?, error: ErrorResponse?) {
        dismissLoading()
        if (status== null) {
            showDialog(DialogFactory.FAILED_SEND_SAVE, surveyId)
        } else if (status.isStatus) {
            dbHelper!!.deleteDataTempAnswer(surveyId)
            showDialogSuccessSend(null)
        } else {
            showDialog(DialogFactory.FAILED_SEND_SAVE, surveyId)
        }
    }
    @SuppressLint("JavascriptInterface")
    override fun afterViews() {
        dbHelper = SaveStateDb.getInstance(applicationContext)
        finalDbHelper = FinalAnswerDb.getInstance(applicationContext)
        dbRead = dbHelper!!.readableDatabase
        showLoading()
        if (controller == null) {
            controller = LocalWebViewController(app)
        }
        url = intent.getStringExtra(KEY_URL)
        prev = intent.getStringExtra(KEY_PREV)
        fromNotif = intent.getBooleanExtra(KEY_FROM_NOTIF, false)
        answerEntity = SaveSurveyEntity()
        Log.i(TAG, "url = " + url!!)
        // With an empty URL the activity finishes before the WebView is set up, so webView stays
        // null and onDestroy skips its cleanup.
        if (TextUtils.isEmpty(url)) {
            finish()
        } else {
            webView = findViewById(R.id.web_view) as ObservableWebView
            jsInterfaces = JavaScriptInterfaces(webView, this, this)
            // This activity is passed as the listener to both clients. overrideUrl,
            // onErrorReceived and progress below implement those listener interfaces.
            webView!!.setWebViewClient(GITBridgeWebViewClient(webView!!, this))
            webView!!.setWebChromeClient(GITWebChromeClient(this))
            webView!!.isVerticalScrollBarEnabled = false
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.allowFileAccess = true
            webView!!.addJavascriptInterface(jsInterfaces, "android")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView!!.settings.allowUniversalAccessFromFileURLs = false
                webView!!.settings.allowFileAccessFromFileURLs = false
            }

            // clone gives this activity its own array, so the in-place formatting in
            // reformatPageUrls leaves ListURLs.PAGE_URLS untouched.
            pageUrls = ListURLs.PAGE_URLS.clone()
            internalAppUrls = ListURLs.shared?.INTERNAL_APP_URLS
            // Must run before any URL comparison. onBackPressed, reloadPrevPage and overrideUrl
            // all compare against the formatted strings.
            reformatPageUrls()
            downloadPage(url)
            listenWebHandler()
        }
    }

    /**
     * Each handler parses its data string as JSON. On JSONException the stack trace is printed and
     * the page gets no reply.
     */
    private fun listenWebHandler() {
        // The reply function is not used here, so the page receives no callback for a save.
        webView!!.registerHandler("surveyItem_answer_save", BridgeHandler { data, function -> saveAnswer(data) })
        webView!!.registerHandler("surveyItem_questionAction", BridgeHandler { data, function ->
            try {
                val param = JSONObject(data)
                Log.i(TAG, "handler: $data")
                // Only these two action types open an activity. Any other value is ignored
                // silently.
                when (param.getString("action_type")) {
                    "work_external_survey" -> openExternalSurvey(data)
                    "link"->openLinkBridge(data)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
        // The identifiers and answer data are stored in fields first because both buttons of the
        // following dialogs send or queue answerEntity under surveyId. The page is told status
        // true straight away, whatever the user then picks.
        webView!!.registerHandler("surveyItem_answer_send_failed", BridgeHandler { data, function ->
            try {
                val returnData = JSONObject()
                val param = JSONObject(data)
                surveyId = param.getString("survey_id")
                surveyHash = param.getString("answer_hash")
                dataObject = param.getString("data")
                answerEntity!!.data = dataObject
                returnData.put("status", true)

                showFailedSendFinalAnswer()
                function.onCallBack(returnData.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
        webView!!.registerHandler("surveyItem_answer_delete", BridgeHandler { data, function ->
            Log.i(TAG, "handler: delete localwebview")
            try {
                val param = JSONObject(data)
                // Removes the temporary row for the given survey and replies {"status":true}. A
                // missing survey_id key throws before the reply is sent.
                dbHelper!!.deleteDataTempAnswer(param.getString("survey_id"))
                val returnData = JSONObject()
                returnData.put("status", true)
                function.onCallBack(returnData.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
        webView!!.registerHandler("eds_program_showRegistrationPage", BridgeHandler { data, function ->
            try {
                val param = JSONObject(data)
                // getInt throws JSONException when program_id is missing or not numeric, and then
                // no registration screen opens.
                val programId = param.getInt("program_id")
                val programInstruction = param.getString("program_instruction")
                val programName = param.getString("program_name")
                edsShowRegistrationProgram(programId,programInstruction,programName)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
    }
    /**
     * The result comes back under ECOMMERCE_DIARY_SYNC_EMAIL_FORM_CODE. RESULT_OK there makes the
     * page run eds_program_showTransactionPage.
     */
    private fun edsShowRegistrationProgram(programId:Int, programInstruction:String, programName:String) {
        val intent = Intent(this,EcommerceDiarySyncRegistrationActivity::class.java)
        intent.putExtra("program_id",programId)
        intent.putExtra("program_instruction",programInstruction)
        intent.putExtra("program_name",programName)
        startActivityForResult(intent,ECOMMERCE_DIARY_SYNC_EMAIL_FORM_CODE)
    }
    /**
     * Sends each helper result to the handling branch by its request code. Values are put into the
     * javascript: URL as they are, so the question id appears as a bare token and the action type
     * inside single quotes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "req code = " + requestCode+", 378")
        // A successful result for the interface's own request re-enables key handling, which the
        // onKey overrides block while app.isDisableButton is true, and returns to tab 1.
        if (requestCode==JavaScriptInterfaces.REQ_CODE){
            if (resultCode == Activity.RESULT_OK) {
                app.setDisableButton(false)
                backToMainActivity(1)
            }
        } else if (requestCode == REQ_YOUTUBE_PLAYER) {
            if (resultCode == Activity.RESULT_OK) {
                // questionId here is the one stored by watchYoutube before the player opened.
                webView!!.loadUrl("javascript:surveyItem_questionActionDone($questionId,'youtube')")
            }
        } else if (requestCode == PICK_IMAGE) {
            Log.i("TAG", "Pick Photo $resultCode")
            if (resultCode == Activity.RESULT_OK) {
                Log.i("TAG", "Result OK " + data)
            }

        } else if (requestCode == UPLOAD_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The payload is inserted as raw JavaScript, so it must already be a valid literal
                // such as a JSON object, or the call fails in the page.
                val payLoad = data!!.getStringExtra(KEY_PAYLOAD)
                val questionIdPay = data.getStringExtra(KEY_Q_ID)
                webView!!.loadUrl("javascript:surveyItem_questionActionDone($questionIdPay,'upload_photo',$payLoad)")
            }
        } else if (requestCode == EXTERNAL_LINK) {
            if (resultCode == Activity.RESULT_OK) {
                questionId = data!!.getStringExtra(KEY_Q_ID)
                type = data.getStringExtra(WebViewActivity.KEY_ACTION_TYPE)
                val nativeImplVersion = data.getStringExtra(WebViewActivity.KEY_NATIVE_IMPL)
                // Without a native implementation extra, the two-argument call is made. With
                // version "2", question 12 and type link, the URL becomes
                // javascript:surveyItem_questionActionDone(12,'link',{"native_implementation":"2"}).
                if (nativeImplVersion == null || nativeImplVersion.isBlank()) {
                    webView!!.loadUrl("javascript:surveyItem_questionActionDone($questionId,'$type')")
                } else {
                    val nativeImpl = JSONObject()
                    try {
                        nativeImpl.put("native_implementation", nativeImplVersion)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    webView!!.loadUrl("javascript:surveyItem_questionActionDone($questionId,'$type',$nativeImpl)")
                }

            }
            // The EXTERNAL_LINK, LINK and ECOMMERCE branches also forward to super. The REQ_CODE,
            // YouTube, PICK_IMAGE and UPLOAD_IMAGE branches do not.
            super.onActivityResult(requestCode, resultCode, data)
        } else if (requestCode == LINK) {
            if (resultCode == Activity.RESULT_OK) {
                questionId = data!!.getStringExtra(KEY_Q_ID)
                type = data.getStringExtra(WebViewActivity.KEY_ACTION_TYPE)
                val nativeImplVersion = data.getStringExtra(WebViewActivity.KEY_NATIVE_IMPL)

                // The object is always sent as a third argument. If the extra is null, org.json's
                // put removes the key, so the page receives {}.
                val nativeImpl = JSONObject()
                try {
                    nativeImpl.put("native_implementation", nativeImplVersion)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                webView!!.loadUrl("javascript:surveyItem_questionActionDone($questionId,'$type'," + nativeImpl + ")")
            }
            super.onActivityResult(requestCode, resultCode, data)
        }else if (requestCode == ECOMMERCE_DIARY_SYNC_EMAIL_FORM_CODE){
            if (resultCode == Activity.RESULT_OK) {
                webView!!.loadUrl("javascript:eds_program_showTransactionPage()")
            }
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Both branches return to a tab when prev matches a page URL up to the first "auth". For
     * example, prev B/home?auth=X and pageUrls[2] B/home?auth=Y both reduce to B/home?, so tab 2
     * is chosen. If nothing matches, the default back action runs and then finishing.
     */
    override fun onBackPressed() {
        if (surveyId == null){
            for (i in pageUrls!!.indices) {
                // prev must be non-null here whenever pageUrls has entries.
                val previousTabUrl = prev!!.split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                val pageUrl = pageUrls!![i].split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                if (previousTabUrl == pageUrl) {
                    Log.i(TAG, "got $i")
                    backToMainActivity(i)
                    return
                }
            }
            super.onBackPressed()
            finishing()
        } else {
            // The table is read again because the row may have been deleted since the survey was
            // saved. If a row is still there, the user is asked whether to send it before leaving.
            checkIfTemporaryAnswerIsExistAndGetTemporaryAnswer(surveyId)
            if (!isExistDataBackPress) {
                for (i in pageUrls!!.indices) {
                    val previousTabUrl = prev!!.split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    val pageUrl = pageUrls!![i].split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    if (previousTabUrl == pageUrl) {
                        Log.i(TAG, "got $i")
                        backToMainActivity(i)
                        return
                    }
                }
                super.onBackPressed()
                finishing()
            } else {
                showDialog(DialogFactory.BACK_FROM_SURVEY,surveyId)
            }
        }
    }

    /**
     * isPopShowed is set first, so later positive choices send without this notice. Ticking the
     * checkbox clears app.isShowNotice, which stops the notice for the whole app.
     */
    protected fun showNotice() {
        isPopShowed = true
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_save_notice, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val cbNotice = dialogView.findViewById(R.id.cb_notice) as CheckBox
        val btnOk = dialogView.findViewById(R.id.btn_ok_notice) as TextView
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
        btnOk.setOnClickListener {
            if (cbNotice.isChecked) {
                app.isShowNotice = false
            }
            alertDialog.dismiss()
            // The sender is created lazily when saveAnswer has not made one yet. surveyId must
            // already be known.
            if (sender == null) {
                sender = SurveyAnswerSender(app, surveyId!!, app.versionCode)
            }
            // The outcome arrives in sendAnswerCallback, which dismisses the loading dialog shown
            // next.
            sender!!.send(answerEntity!!, sendAnswerCallback)
            showLoading()
        }

    }

    /**
     * First failure prompt. Positive resends at once and the outcome reaches onEvent under request
     * code 38. Negative moves to the second prompt in showNoticeSendFinal.
     */
    fun showFailedSendFinalAnswer(){
        val dialog = DialogFactory.createDialog(this, DialogFactory.FAILED_SEND_FINAL_ANSWER) { which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    if (finalSender == null) {
                        finalSender = SurveyFinalAnswerSender(app, surveyId!!, app.versionCode)
                    }
                    // 38 is the request code onEvent checks to recognise this reply.
                    // answerEntity.data holds the data stored by the send-failed handler.
                    finalSender!!.send(38, answerEntity!!)
                    app.customLogEventFirebase("log_3","log_3 : sendFinalFailed_then_sendDirectly_first_at_surveyItem")
                    showLoading()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    app.customLogEventFirebase("log_5","log_5 ; sendFinalFailed_then_sendLater_first_at_surveyItem")
                    showNoticeSendFinal()
                }
            }
        }
        if (dialog != null && !isFinishing) {
            dialog.show()
        }
    }

    /**
     * Second prompt. Positive tries the final send again. Negative queues the answer in the
     * final-answer table, removes any temporary row for the survey and leaves the screen.
     */
    private fun showNoticeSendFinal() {
        val dialog = DialogFactory.createDialog(this, DialogFactory.NOTICE_SEND_FINAL) { which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    if (finalSender == null) {
                        finalSender = SurveyFinalAnswerSender(app, surveyId!!, app.versionCode)
                    }
                    finalSender!!.send(38, answerEntity!!)
                    app.customLogEventFirebase("log_4","log_4 : sendFinalFailed_then_sendDirectly_second_at_surveyItem")
                    showLoading()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    app.customLogEventFirebase("log_6","log_6 : sendFinalFailed_then_sendLater_second_at_surveyItem")
                    // The timestamp is stored as the current millisecond count turned into a
                    // string.
                    finalDbHelper!!.addDataFinalAnswer(surveyId, surveyHash, "" + System.currentTimeMillis(), dataObject)
                    checkIfTemporaryAnswerIsExistAndGetTemporaryAnswer(surveyId)
                    if (isExistDataBackPress) {
                        dbHelper!!.deleteDataTempAnswer(surveyId)
                    }
                    reloadPrevPage()
                }
            }
        }
        if (dialog != null && !isFinishing) {
            dialog.show()
        }
    }

    /**
     * Used for BACK_FROM_SURVEY and FAILED_SEND_SAVE. Positive loads the temporary row into
     * answerEntity and sends it, going through the notice first if it is still enabled and not yet
     * shown. Negative deletes the temporary row except after FAILED_SEND_SAVE, so declining after
     * a failed save keeps the local copy.
     */
    private fun showDialog(DialogCode:Int, surveyId: String?){
        val dialog = DialogFactory.createDialog(this, DialogCode) { which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    if (DialogCode==DialogFactory.BACK_FROM_SURVEY){
                        Log.i(TAG, "onClick: save "+DialogCode)
                        app.customLogEventFirebase("log_2","log_2 : back_then_sendTemp_at_surveyItem", surveyId,surveyHash,lastQuestionId)
                    }
                    // The parameter surveyId shadows the field, and both callers pass the field's
                    // value.
                    checkIfTemporaryAnswerIsExistAndGetTemporaryAnswer(surveyId)
                    if (app.isShowNotice){
                        Log.i(TAG, "onClick: "+isPopShowed)
                        if (!isPopShowed)
                            showNotice()
                        else {
                            // sender must already exist here; saveAnswer or showNotice creates it.
                            sender!!.send(answerEntity!!, sendAnswerCallback)
                            showLoading()
                        }
                    }
                    else {
                        sender!!.send(answerEntity!!, sendAnswerCallback)
                        showLoading()
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    if (DialogCode==DialogFactory.BACK_FROM_SURVEY) {
                        Log.i(TAG, "onClick: tidak save " + DialogCode)
                        app.customLogEventFirebase("log_14", "log_14 : back_then_sendTemp_reject_at_surveyItem", surveyId, surveyHash, lastQuestionId)
                    }
                    if (DialogCode!=DialogFactory.FAILED_SEND_SAVE) {
                        dbHelper!!.deleteDataTempAnswer(surveyId)
                    }
                    reloadPrevPage()
                }
            }
        }
        if (dialog!=null&&!isFinishing){
            dialog.show()
        }
    }

    /**
     * Uses the same prefix matching as onBackPressed. If nothing matches, it calls finishing
     * directly without the default back action.
     */
    private fun reloadPrevPage(){
        for (i in pageUrls!!.indices) {
            val previousTabUrl = prev!!.split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            val pageUrl = pageUrls!![i].split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            if (previousTabUrl == pageUrl) {
                Log.i(TAG, "got $i")
                backToMainActivity(i)
                return
            }
        }
        finishing()
    }

    /**
     * Only request code 38 is handled, matching the code passed to finalSender.send. On success,
     * pointData must be present. Its three values go into a JSON object that the success dialog
     * later passes to showPoint.
     */
    fun onEvent(response: FinalAnswerResponse) {
        dismissLoading()
        if (response.requestCode == 38) {
            if (response.isStatus) {
                dbHelper!!.deleteDataTempAnswer(surveyId)
                try {
                    val point = JSONObject()
                    point.put("survey_point", response.pointData!!.surveyPoint)
                    point.put("point_after", response.pointData!!.pointAfter)
                    point.put("point_before", response.pointData!!.pointBefore)
                    showDialogSuccessSend(point)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            } else {
                showFailedSendFinalAnswer()
            }
        }
    }


    /**
     * A failed request with code 38 reopens the first failure prompt, so the user can retry any
     * number of times.
     */
    fun onEvent(response: ErrorResponse) {
        dismissLoading()
        if (response.requestCode == 38) {
            showFailedSendFinalAnswer()
        }
    }

    /**
     * onStop clears controller, so it is rebuilt here. openLink needs it when a link carries a
     * question id.
     */
    override fun onStart() {
        super.onStart()
        if (controller == null) {
            controller = LocalWebViewController(app)
        }
    }

    /**
     * A non-null point selects the final-answer message, and a null one the partial-save message.
     * After 3000 ms the dialog is closed if it is still showing. The flow then goes to showPoint
     * or reloadPrevPage. The 1000 ms ticks do nothing.
     */
    protected fun showDialogSuccessSend(point : JSONObject?){
        val msg = if (point != null) DialogFactory.SUCCESS_SEND_FINAL_ANSWER else DialogFactory.SUCCESS_SEND_SAVE
        val dialog = DialogFactory.createDialog(this, msg, null)
        if (dialog != null && !isFinishing) {
            dialog.show()
        }
        object : CountDownTimer(3000, 1000) {
            override fun onTick(l: Long) {

            }

            override fun onFinish() {
                if (dialog != null && dialog.isShowing && !isFinishing) {
                    dialog.dismiss()
                }
                if (point != null)
                    showPoint(1, point)
                else
                    reloadPrevPage()
            }
        }.start()
    }

    /**
     * Closing the loading dialog here leaves no dialog attached while the activity is stopped.
     */
    override fun onStop() {
        if (controller != null) {
            controller = null
        }
        dismissLoading()
        super.onStop()
    }

    /**
     * The install receiver is unregistered so it does not outlive the activity. JavaScript is
     * switched off and the cache cleared only if the WebView was created.
     */
    override fun onDestroy() {
        unregisterInstallReceiver()
        if (webView != null) {
            webView!!.settings.javaScriptEnabled = false
            webView!!.clearCache(true)
        }

        super.onDestroy()
    }

    override fun onErrorReceived(description: String, failingUrl: String) {
        val message = "failed to load $failingUrl.\ndescription = $description"
        if (app != null) {
            app.sendErrorToCrashlytic(message)
        }
    }

    /**
     * Below 100 the loading dialog is shown. At 100 the layer_load view is hidden and the dialog
     * closed. On the first completed load, query is only created, so the layer is hidden from the
     * next completed load onward.
     */
    override fun progress(progress : Int) {
        if (progress < 100) {
            showLoading()
        } else {
            if (query == null) {
                query = AQuery(this)
            } else {
                query.id(R.id.layer_load).gone()
            }
            dismissLoading()
        }
    }

    /**
     * Cek info reload atau tidak dan eksekutor data
     */
    private fun checkIfTemporaryAnswerIsExistAndGetTemporaryAnswer(surveyId : String?) {
        val c : Cursor
        isExistDataBackPress = false
        c = dbRead!!.rawQuery("SELECT * FROM local_temp_answer", null)
        while (c.moveToNext()){
            if (surveyId!=null && surveyId == c.getString(c.getColumnIndex("survey_id"))){
                answerEntity!!.data = c.getString(c.getColumnIndex("data"))
                isExistDataBackPress = true
            }
        }
        c.close()
    }

    /**
     * Does nothing while progress is non-null, so repeated calls do not stack dialogs.
     */
    override fun showLoading() {
        if (progress == null) {
            progress = if (app != null) {
                LoadingDialog(this, app.resolution)
            } else {
                LoadingDialog(this, resolution)
            }

            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            if (!isFinishing) {
                val canShow: Boolean
                // isDestroyed exists only from API 17, so older versions rely on the isFinishing
                // check alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    canShow = !isDestroyed
                } else {
                    canShow = true
                }
                if (canShow) {
                    progress!!.show()
                }
            }
        }
    }

    /**
     * progress is cleared only when the dialog was showing. A dialog that was created but never
     * shown stays stored.
     */
    override fun dismissLoading() {
        if (progress != null) {
            if (progress!!.isShowing) {
                progress!!.dismiss()
                progress = null
            }
        }
    }

    /**
     * Status 0 means the page file is ready: it loads localUrl, set earlier by getLocalName inside
     * downloadPage. Status -1 offers a retry, which downloads url again, or closes the screen.
     * Other values are ignored.
     */
    override fun progressStatus(status: Int, message: String ?) {
        when (status) {
            0 -> {
                webView!!.loadUrl(localUrl)
                dismissLoading()
            }
            -1 -> {
                val dialog = DialogFactory.createDialog(this, DialogFactory.NOT_CONNECTED_DIALOG) { which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> downloadPage(url)
                        DialogInterface.BUTTON_NEGATIVE -> finish()
                    }
                }
                if (dialog != null && !isFinishing) {
                    dialog.show()
                }
            }
        }

    }

    /**
     * Checks run in this order: YouTube links, internal URLs, then external ones. An internal URL
     * matching a tab returns to that tab; any other internal URL is downloaded and shown locally.
     * An opaque external URI, such as mailto:x, returns false so the WebView handles it. A
     * hierarchical URI with an id query parameter goes to installApps, and other external links go
     * to openLink.
     */
    override fun overrideUrl(url: String): Boolean {
        Log.i(TAG, "url = " + url)
        if (isYoutubeUrl(url)) {
            watchYoutube(url)
            return true
        }
        if (!isExternalUrl(url)) {
            for (i in pageUrls!!.indices) {
                val previousTabUrl = url.split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                val pageUrl = pageUrls!![i].split(Regex("auth")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                if (previousTabUrl == pageUrl) {
                    Log.i(TAG, "got $i")
                    backToMainActivity(i)
                    return true
                }
            }
            showLoading()
            downloadPage(url)
            return true
        } else {
            val uri = Uri.parse(url)
            if (uri.isOpaque) {
                return false
            }
            if (TextUtils.isEmpty(uri.getQueryParameter("id")))
                openLink(url)
            else
                installApps(url)
            return true
        }
    }

    /**
     * For an empty URL, progress must be non-null because its isShowing is read. The
     * LOCAL_NAME_NULL dialog then closes the screen. Otherwise getLocalName also sets localUrl,
     * which progressStatus loads after the download.
     */
    private fun downloadPage(url: String?) {
        if (TextUtils.isEmpty(url)) {
            if (app != null) {
                app.sendErrorToCrashlytic(url)
            }
            if (progress!!.isShowing)
                dismissLoading()
            val dialog = DialogFactory.createDialog(this, DialogFactory.LOCAL_NAME_NULL) { which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> finish()
                }
            }
            if (dialog != null) {
                dialog.show()
            }
        } else {
            val downloadingController = app.getDownloadingController(this)
            val localName = getLocalName(url!!)
            downloadingController.downloadPage(url, localName!!)
        }
    }

    /**
     * Logs each line of the file numbered from 1, and catches read failures.
     */
    private fun readFile(file: File) {
        try {
            val br = BufferedReader(FileReader(file))
            Log.i(TAG, file.name + " content")

            var i = 1
            var line: String? = br.readLine()
            while (line != null) {
                Log.i(TAG, file.name + " line " + i + ": " + line)
                i++
                line = br.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun getLocalName(urlParams: String): String? {
        var url = urlParams
        var localName: String?
        try {
            if (url.contains("?")) {
                val i = url.indexOf("?")
                url = url.substring(0, i)
            }
            localName = Uri.parse(url).lastPathSegment
            if (TextUtils.isEmpty(localName)) {
                if (app != null) {
                    app.sendErrorToCrashlytic(localName)
                }
                localName = "pages" + Random().nextInt() + ".html"
            } else {
                if (!localName!!.endsWith(".html")) {
                    localName += ".html"
                }
            }

            val f = getDir(resources.getString(R.string.dir), Context.MODE_PRIVATE)
            localUrl = "file://" + f.absolutePath + "/" + localName
        } catch (ex: IndexOutOfBoundsException) {
            ex.printStackTrace()
            localName = null
        }

        return localName
    }

    /**
     * Each entry is a format template filled in order with the base web URL, token, version code
     * and language text. Entries are replaced in place.
     */
    private fun reformatPageUrls() {
        for (i in pageUrls!!.indices) {
            val s = pageUrls!![i]
            pageUrls!![i] = java.lang.String.format(s, ListURLs.shared?.BASE_URL_WEB, app.token, app.versionCode, app.languagePreferenceText)
        }
    }

    /**
     * Always returns to tab 1, with any survey points added by backToMainActivity.
     */
    fun skipShareSurvey() {
        backToMainActivity(1)
    }

    /**
     * Copies each key of points as an int extra; a key whose value is not an int is skipped. page
     * is always 1, whatever tab is passed. With null points, nothing is set and the activity stays
     * open.
     */
    private fun showPoint(tab: Int, points: JSONObject ?) {
        Log.i(TAG, "to main activity points showPoint " + points)
        var page = tab
        val data = Intent()
        if (points != null) {
            val keyIterator: Iterator<*> = points.keys()
            while (keyIterator.hasNext()) {
                val tag = keyIterator.next() as String
                try {
                    Log.i(TAG, tag + "," + points.getInt(tag))
                    data.putExtra(tag, points.getInt(tag))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            page = 1
            data.putExtra("page", page)
            Log.i(TAG, "" + data.extras)
            setResult(Activity.RESULT_OK, data)
            finishing()
        }
    }

    /**
     * When the JavaScript interface holds survey points, each is added as an int extra and page is
     * forced to 1. For example, {"survey_point":10} plus tab 3 yields survey_point=10 and page=1.
     */
    private fun backToMainActivity(tab: Int) {
        var page = tab
        val data = Intent()
        val points = jsInterfaces?.surveyPoint
        Log.i(TAG, "to main activity points " + points)
        if (points != null) {
            val keyIterator: Iterator<*> = points.keys()
            while (keyIterator.hasNext()) {
                val tag = keyIterator.next() as String
                try {
                    Log.i(TAG, tag + "," + points.getInt(tag))
                    data.putExtra(tag, points.getInt(tag))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            page = 1
        }
        data.putExtra("page", page)
        Log.i(TAG, "" + data.extras)
        setResult(Activity.RESULT_OK, data)
        finishing()
    }

    /**
     * The receiver is removed before leaving. When the screen was opened from a notification,
     * MainActivity is started as well. The isFinishing check keeps finish from being called twice.
     */
    private fun finishing() {

        unregisterInstallReceiver()

        if (fromNotif) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * The old receiver is removed first, so at most one is registered. A PACKAGE_ADDED data URI
     * such as package:com.x has scheme-specific part com.x. Only a match with appId notifies the
     * page and unregisters.
     */
    private fun registerInstallReceiver() {
        unregisterInstallReceiver()
        receiver = object : InstallAppReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val data = intent.data
                val packageName = data!!.schemeSpecificPart
                if (packageName == appId) {
                    webView!!.loadUrl("javascript:surveyItem_questionActionDone($questionId,'android')")
                    unregisterInstallReceiver()
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        filter.addDataScheme("package")
        registerReceiver(receiver, filter)
    }

    private fun unregisterInstallReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }
    }

    private fun openVideoOnYoutube(video: String) {
        val intent = Intent(this, YoutubeActivity::class.java)
        intent.putExtra(YoutubeActivity.KEY_VIDEO, video)
        startActivityForResult(intent, REQ_YOUTUBE_PLAYER)
    }

    /**
     * question_id must be numeric when present, because it is parsed with parseInt. controller
     * must be non-null, which afterViews and onStart ensure.
     */
    fun openLink(url: String) {
        questionId = Uri.parse(url).getQueryParameter("question_id")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)

        if (questionId != null) {
            controller!!.linkOpened(Integer.parseInt(questionId))
        }
    }

    /**
     * The receiver is registered before the view intent starts, so the install is caught on
     * return. If no activity can open the URL, a toast appears and the receiver stays until
     * finishing or onDestroy.
     */
    fun installApps(url: String) {
        questionId = Uri.parse(url).getQueryParameter("question_id")
        appId = Uri.parse(url).getQueryParameter("id")

        registerInstallReceiver()

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.cannot_find_app), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * All listed keys, including the form_options and tutorial objects, must be present. Any
     * missing key throws JSONException and no activity opens. The result returns under
     * EXTERNAL_LINK.
     */
    fun openExternalSurvey(data:String) {
        try {
            val datas = JSONObject(data)
            val formOptions = datas.getJSONObject("form_options")
            val tutorial = datas.getJSONObject("tutorial")
            questionId = datas.getString("question_id")
            val i = Intent(this,WebViewActivity::class.java)
            i.putExtra(WebViewActivity.KEY_Q_ID,datas.getString("question_id"))
            i.putExtra(WebViewActivity.KEY_FORM_LINK,datas.getString("form_link"))
            i.putExtra(WebViewActivity.KEY_IS_SHOW_TUTORIAL, tutorial.getString("show"))
            i.putExtra(WebViewActivity.KEY_IMAGE_TUTORIAL,tutorial.getString("image"))
            i.putExtra(WebViewActivity.KEY_TYPE,formOptions.getString("type"))
            i.putExtra(WebViewActivity.KEY_ACTION_TYPE,datas.getString("action_type"))
            i.putExtra(WebViewActivity.KEY_FOLLOW_UP_POINT_TIME,formOptions.getString("point_time"))
            startActivityForResult(i, EXTERNAL_LINK)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    /**
     * All five keys are required. The result returns under LINK, where native_implementation is
     * sent back to the page.
     */
    fun openLinkBridge(data:String) {
        try {
            val datas = JSONObject(data)
            questionId = datas.getString("question_id")
            val i = Intent(this,WebViewActivity::class.java)
            i.putExtra(WebViewActivity.KEY_Q_ID,datas.getString("question_id"))
            i.putExtra(WebViewActivity.KEY_FORM_LINK,datas.getString("link"))
            i.putExtra(WebViewActivity.KEY_ACTION_TYPE,datas.getString("action_type"))
            i.putExtra(WebViewActivity.KEY_BTN_DELAY_TIME,datas.getString("button_delay_time"))
            i.putExtra(WebViewActivity.KEY_NATIVE_IMPL,datas.getString("native_implementation"))
            startActivityForResult(i, LINK)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A null predictiveText keeps the list stored by an earlier call. The result comes back under
     * UPLOAD_IMAGE with the payload and question id extras.
     */
    fun openUploadPhotoActivity(bucket: String, surveyId: Int, questionId: Int, photoSource: String, minTag: Int, maxTag: Int, predictive: String, predictiveText: List<String> ?, enableTag: Boolean, enableNewTag: Boolean, maxFileSize: Int, maxWidth: Int, maxHeight: Int, maxOperation: String, minWidth: Int, minHeight: Int, minOperation: String) {

        if (predictiveText!=null) {
            this.predictiveText = ArrayList(predictiveText)
        }

        val intent = Intent(this, UploadPhotoActivity::class.java)
                .putExtra("enable_tag", enableTag)
                .putExtra("bucket", bucket)
                .putExtra("max_tag", maxTag)
                .putExtra("min_tag", minTag)
                .putExtra("enable_new_tag", enableNewTag)
                .putExtra("predictive", predictive)
                .putExtra("question_id", questionId)
                .putExtra("survey_id", surveyId)
                .putExtra("photo_source", photoSource)
                .putExtra("key_max_file_size", maxFileSize)
                .putExtra("max_height", maxHeight)
                .putExtra("max_width", maxWidth)
                .putExtra("max_operation", maxOperation)
                .putExtra("min_height", minHeight)
                .putExtra("min_width", minWidth)
                .putExtra("min_operation", minOperation)
                .putStringArrayListExtra("predictive_text", this.predictiveText)
        startActivityForResult(intent, UPLOAD_IMAGE)
    }


    /**
     * The video id must be non-null. isYoutubeUrl only checks the prefix, so a watch URL without a
     * v parameter fails here.
     */
    fun watchYoutube(url: String) {
        val video = retrieveYoutubeVideo(url)
        questionId = Uri.parse(url).getQueryParameter("question_id")
        Log.i(TAG, "url = " + url)
        Log.i(TAG, "video = " + video!!)
        openVideoOnYoutube(video)
    }

    private fun retrieveYoutubeVideo(url: String): String? {
        var video: String? = null
        if (url.startsWith("https://www.youtube.com/")) {
            video = Uri.parse(url).getQueryParameter("v")
        } else if (url.startsWith("http://youtu.be/")) {
            video = Uri.parse(url).lastPathSegment
        }

        return video
    }

    private fun isYoutubeUrl(url: String): Boolean {
        return url.startsWith("https://www.youtube.com/") || url.startsWith("http://youtu.be/")
    }

    /**
     * Prefix match against the internal list. An empty list makes every URL external. The list
     * must be non-null when this runs.
     */
    private fun isExternalUrl(url: String): Boolean {
        for (string in internalAppUrls!!) {
            if (url.startsWith(string)) {
                return false
            }
        }
        return true
    }

    /**
     * The cursor is opened before parsing. If parsing fails partway, fields keep their earlier
     * values and the save still goes ahead with them. A new sender is made each time. An existing
     * row for surveyId is updated, and otherwise a row is added with the current millisecond
     * count.
     */
    fun saveAnswer(data: String) {
        val c = dbRead!!.rawQuery("SELECT * FROM local_temp_answer", null)
        try {
            val jsonObject = JSONObject(data)
            surveyId = jsonObject.getString("survey_id")
            dataObject = jsonObject.getString("data")
            surveyHash = jsonObject.getString("answer_hash")
            lastQuestionId = jsonObject.getInt("last_question_id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        sender = SurveyAnswerSender(app, surveyId!!, app.versionCode)
        val sizeOfDb = c.count
        var isExistData = false
        if (sizeOfDb>0) {
            while (c.moveToNext()) {
                val savedSurveyId = c.getString(c.getColumnIndex("survey_id"))
                Log.i(TAG, "saveAnswer: $savedSurveyId")
                if (savedSurveyId == surveyId) {
                    isExistData = true
                    break
                }
            }
        }
        if (isExistData) {
            dbHelper!!.updateDataTempAnswer(dataObject, surveyId, lastQuestionId, surveyHash)
        } else {
            dbHelper!!.addDataTempAnswer(surveyId, surveyHash, lastQuestionId, "" + System.currentTimeMillis(), dataObject)
        }
        c.close()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While app.isDisableButton is true, this returns true and consumes the key, including
        // back. The same applies to every key override below, until a REQ_CODE result clears the
        // flag.
        return if (app.isDisableButton) {
            app.isDisableButton
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (app.isDisableButton) {
            app.isDisableButton
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return if (app.isDisableButton) {
            app.isDisableButton
        } else {
            super.onKeyShortcut(keyCode, event)
        }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return if (app.isDisableButton) {
            app.isDisableButton
        } else {
            super.onKeyMultiple(keyCode, repeatCount, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return if (app.isDisableButton) {
            app.isDisableButton
        } else {
            super.onKeyLongPress(keyCode, event)
        }
    }

    /**
     * The request codes keep helper results apart in onActivityResult. The KEY_ constants name the
     * intent extras read and written by this screen.
     */
    companion object {

        private val TAG = LocalWebViewActivity::class.java
                .simpleName

        val KEY_URL = "url"
        private val KEY_FROM_NOTIF = "from"
        val KEY_PREV = "prev"
        val KEY_PAYLOAD = "key_payload"
        /**
         * Used both to read the question id returned by helpers and, with WebViewActivity's key,
         * to pass it out.
         */
        val KEY_Q_ID = "question_id"

        private val LAST = 4
        private val REQ_YOUTUBE_PLAYER = 1
        private val PICK_IMAGE = 22
        val UPLOAD_IMAGE = 23
        val EXTERNAL_LINK = 24
        val LINK = 25
        val ECOMMERCE_DIARY_SYNC_EMAIL_FORM_CODE = 100
    }
}
