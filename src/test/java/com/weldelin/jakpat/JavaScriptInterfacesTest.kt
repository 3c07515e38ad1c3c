package com.weldelin.jakpat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.Button
import android.widget.RatingBar
import android.webkit.WebView
import com.weldelin.jakpat.helpers.JavaScriptInterfaces
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer

/** Job 11: what a survey page asks of the app through `android.send(...)`. */
@RunWith(RobolectricTestRunner::class)
class JavaScriptInterfacesTest {
    private lateinit var server: StandInServer
    private lateinit var survey: LocalWebViewActivity
    private val app get() = SurveyHost.app

    @Before fun setUp() {
        server = AppHost.startServer()
        AppHost.signIn(server, "fb-actions")
        survey = SurveyPages.open(server)
    }

    @After fun tearDown() { server.stop() }

    private fun view(host: Activity) = host.findViewById<WebView>(R.id.web_view)

    private fun android(host: Activity) = shadowOf(view(host)).getJavascriptInterface("android") as JavaScriptInterfaces

    private fun action(json: String) = android(survey).send("surveyItem_questionAction", json)

    @Test fun questionActionsOpenTheirScreensAndComeBackToThePage() {
        action("""{"action_type":"install_app","url":"market://details?id=com.example.game&question_id=5"}""")
        assertEquals("market://details?id=com.example.game&question_id=5", shadowOf(survey).nextStartedActivity.dataString)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")))
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(view(survey)).lastLoadedUrl.contains("'android'"))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")))
        ShadowLooper.idleMainLooper()
        assertEquals("javascript:surveyItem_questionActionDone(5,'android')", shadowOf(view(survey)).lastLoadedUrl)

        action("""{"action_type":"link","url":"https://news.example/a?question_id=6"}""")
        assertEquals("https://news.example/a?question_id=6", shadowOf(survey).nextStartedActivity.dataString)
        assertTrue(AppHost.waitUntil { server.posts("survey/action/save").any { it.contains("\"question_id\":6") } })

        action("""{"action_type":"upload_photo","survey_id":12,"question_id":3,"aws_options":{"bucket":"answers"},"photo_options":{"photo_source":"camera","min_tag":1,"max_tag":2,"predictive":"none","predictive_text":["kucing"],"enable_tag":true,"enable_new_tag":true,"max_file_size":500,"max_size":{"width":800,"height":800,"operation":"max"},"min_size":{"width":100,"height":100,"operation":"min"}}}""")
        val upload = shadowOf(survey).nextStartedActivityForResult
        assertEquals(UploadPhotoActivity::class.java.name, upload.intent.component!!.className)
        assertEquals(12, upload.intent.getIntExtra("survey_id", 0))
        assertEquals(arrayListOf("kucing"), upload.intent.getStringArrayListExtra("predictive_text"))

        action("""{"action_type":"youtube","url":"https://www.youtube.com/watch?v=v9&question_id=7"}""")
        val video = shadowOf(survey).nextStartedActivityForResult
        assertEquals("v9", video.intent.getStringExtra(YoutubeActivity.KEY_VIDEO))
        shadowOf(survey).receiveResult(video.intent, Activity.RESULT_OK, null)
        assertEquals("javascript:surveyItem_questionActionDone(7,'youtube')", shadowOf(view(survey)).lastLoadedUrl)
    }

    @Test fun sharingAfterASurveyReturnsToMyPageWithThePoints() {
        android(survey).send("setSurveyPoint", """{"survey_point":10,"point_before":5,"point_after":15}""")
        android(survey).send("disableAllButton", "{}")
        assertTrue(survey.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(survey.isFinishing)
        android(survey).send("shareSurveyLink", """{"message":"Join <b>Jakpat</b>"}""")
        val share = shadowOf(survey).nextStartedActivityForResult
        assertEquals(JavaScriptInterfaces.REQ_CODE, share.requestCode)
        assertEquals("Join Jakpat", share.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        shadowOf(survey).receiveResult(share.intent, Activity.RESULT_OK, null)
        assertFalse(app.isDisableButton)
        assertTrue(survey.isFinishing)
        assertEquals(1, shadowOf(survey).resultIntent.getIntExtra("page", -1))
        assertEquals(10, shadowOf(survey).resultIntent.getIntExtra("survey_point", 0))

        val skipping = SurveyPages.open(server)
        android(skipping).send("skipShareSurvey", "{}")
        assertTrue(skipping.isFinishing)
        assertEquals(1, shadowOf(skipping).resultIntent.getIntExtra("page", -1))
    }

    @Test fun appRatingLeadsToTheStoreOrToAnEmail() {
        val rating = android(survey)
        // page scripts call the bridge on a background thread
        Thread { rating.send("giveAppRating", "{}") }.apply { start(); join() }
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bt_rating_good).performClick()
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.item_rating).rating = 5f
        val store = shadowOf(survey).nextStartedActivityForResult
        assertEquals("market://details?id=" + app.packageName, store.intent.dataString)

        rating.send("giveAppRating", "{}")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bt_rating_good).performClick()
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.item_rating).rating = 2f
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_rating_email).performClick()
        val email = shadowOf(survey).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(survey.email, email.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals(app.getString(R.string.rate_subject) + " (2.0 Bintang)", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
