package com.weldelin.jakpat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.jakpat.databases.FinalAnswerDb
import com.weldelin.jakpat.databases.SaveStateDb
import com.weldelin.jakpat.helpers.JsBridge.BridgeWebView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer

/** Job 10: taking a survey on its own screen, as a survey-list tab link opens it. */
@RunWith(RobolectricTestRunner::class)
class LocalWebViewActivityTest {
    private lateinit var server: StandInServer
    private lateinit var token: String
    private val app get() = SurveyHost.app

    @Before fun setUp() {
        server = AppHost.startServer()
        SurveyPages.freshDatabases()
        token = AppHost.signIn(server, "fb-survey")
    }

    @After fun tearDown() { server.stop() }

    private fun open(id: String = "1") = SurveyPages.open(server, id)

    private fun view(survey: Activity) = survey.findViewById<BridgeWebView>(R.id.web_view)

    private fun save(survey: Activity, data: String, id: String = "1") =
            view(survey).dispatch("surveyItem_answer_save", """{"survey_id":"$id","data":"$data","answer_hash":"h$id","last_question_id":2}""") { }

    private fun press(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun temps() = SurveyPages.rows(SaveStateDb.getInstance(app), "local_temp_answer")

    @Test fun answerIsKeptThenSentNowWithItsPoints() {
        val survey = open()
        assertFalse(view(survey).settings.allowUniversalAccessFromFileURLs || view(survey).settings.allowFileAccessFromFileURLs)
        save(survey, "q1=a")
        save(survey, "q1=a;q2=b")
        assertEquals(listOf("1:q1=a;q2=b"), temps())

        view(survey).dispatch("surveyItem_answer_send_failed", """{"survey_id":"1","data":"q1=a;q2=b","answer_hash":"h1"}""") { }
        assertEquals(app.getString(R.string.content_failed_send_final_answer), message())
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppHost.waitUntil { message() == app.getString(R.string.content_success_send_final_answer) })
        assertEquals(10, server.user("fb-survey").points)
        assertEquals(emptyList<String>(), temps())
        assertTrue(AppHost.waitUntil { survey.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(survey).resultCode)
    }

    @Test fun answerSentLaterIsKeptAsFinal() {
        val survey = open()
        save(survey, "q1=a")
        view(survey).dispatch("surveyItem_answer_send_failed", """{"survey_id":"1","data":"q1=a","answer_hash":"h1"}""") { }
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.notice_final_answer), message())
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("1:q1=a"), SurveyPages.rows(FinalAnswerDb.getInstance(app), "finalAnswer"))
        assertEquals(emptyList<String>(), temps())
        assertEquals(2, shadowOf(survey).resultIntent.getIntExtra("page", -1))
    }

    @Test fun backSendsThisSurveysTemporaryAnswerNotAnotherOne() {
        val survey = open()
        save(survey, "q1=a")
        SaveStateDb.getInstance(app).addDataTempAnswer("2", "h2", 1, "0", "other survey")
        survey.onBackPressed()
        assertEquals(app.getString(R.string.content_back_survey), message())
        press(DialogInterface.BUTTON_POSITIVE)
        val notice = ShadowDialog.getLatestDialog()
        notice.findViewById<CheckBox>(R.id.cb_notice).isChecked = true
        notice.findViewById<View>(R.id.btn_ok_notice).performClick()
        assertFalse(app.isShowNotice)
        assertTrue(AppHost.waitUntil { message() == app.getString(R.string.content_success_send_save) })
        assertEquals("q1=a", server.user("fb-survey").tempAnswers["1"])
        assertEquals(listOf("2:other survey"), temps())
    }

    @Test fun backCanDropTheTemporaryAnswer() {
        val survey = open()
        save(survey, "q1=a")
        survey.onBackPressed()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyList<String>(), temps())
        assertTrue(survey.isFinishing)
        assertEquals(2, shadowOf(survey).resultIntent.getIntExtra("page", -1))
    }

    @Test fun linksGoToTheirScreens() {
        val survey = open()
        val client = shadowOf(view(survey)).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(view(survey), "https://www.youtube.com/watch?v=vid1"))
        assertEquals("vid1", shadowOf(survey).nextStartedActivity.getStringExtra(YoutubeActivity.KEY_VIDEO))
        assertTrue(client.shouldOverrideUrlLoading(view(survey), "https://news.example/story"))
        assertEquals("https://news.example/story", shadowOf(survey).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(view(survey), "${server.baseUrl}/mobile/survey/2?auth=$token"))
        assertTrue(AppHost.waitUntil { shadowOf(view(survey)).lastLoadedUrl?.endsWith("/2.html") == true })
        assertFalse(survey.isFinishing)
        assertTrue(client.shouldOverrideUrlLoading(view(survey), SurveyPages.tabUrl(0)))
        assertTrue(survey.isFinishing)
        assertEquals(0, shadowOf(survey).resultIntent.getIntExtra("page", -1))
    }
}
