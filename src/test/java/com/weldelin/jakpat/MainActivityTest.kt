/*
 * Robolectric tests drive MainActivity and its tabs, whose BridgeWebView pages call into the app
 * by name through dispatch, while a StandInServer answers the network requests and records what
 * was posted. setUp starts the server, clears the answer-database singletons and signs in user
 * fb-main, and only then builds MainActivity with the page extra 2; tearDown stops the server.
 * Each test reads saved answers back through SurveyPages.rows and inspects dialogs through
 * Robolectric shadows. SurveyPages also builds tab addresses and can open a survey screen the way
 * the survey-list tab does.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.jakpat.databases.FinalAnswerDb
import com.weldelin.jakpat.databases.SaveStateDb
import com.weldelin.jakpat.dialogs.PointDialogFragment
import com.weldelin.jakpat.dialogs.RegisterDialogFragment
import com.weldelin.jakpat.dialogs.VerificationDialogFragment
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.helpers.JsBridge.BridgeWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer
import java.io.File

/** Job 9: the main tabs, and a survey taken from the survey list, kept for later and sent from the tab. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: StandInServer
    private lateinit var main: ActivityController<MainActivity>

    @Before fun setUp() {
        server = AppHost.startServer()
        // Runs before MainActivity is built, so that the first getInstance calls made by this test
        // create new database objects.
        SurveyPages.freshDatabases()
        AppHost.signIn(server, "fb-main")
        // The page extra 2 is the survey-list tab, which three of the tests wait for before they
        // do anything else.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("page", 2)).setup()
    }

    @After fun tearDown() { server.stop() }

    /**
     * Looks up the fragment tagged "tab" plus the index and returns its web_view; the non-null
     * assertions throw if that tab or its view does not exist yet.
     */
    private fun tab(i: Int) = main.get().supportFragmentManager.findFragmentByTag("tab$i")!!.view!!.findViewById<BridgeWebView>(R.id.web_view)

    /**
     * Polls until the tab's last loaded URL ends in "/" plus the name plus ".html", so loaded(2,
     * "survey-list") waits for ".../survey-list.html"; the Boolean from waitUntil is returned so
     * that callers can assert it.
     */
    private fun loaded(i: Int, name: String) = AppHost.waitUntil { shadowOf(tab(i)).lastLoadedUrl?.endsWith("/$name.html") == true }

    private fun pressButton(which: Int) {
        // Idling the main looper after the click lets work posted by the click handler run before
        // the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test fun surveyFromTheListKeptForLaterIsSentFromTheTabWithItsPoints() {
        assertTrue(loaded(2, "survey-list"))
        val page = File(shadowOf(tab(2)).lastLoadedUrl.removePrefix("file://")).readText()
        // Takes the first href whose value contains "/survey/1?", without the quotes, so the link
        // carries its query string exactly as the page wrote it.
        val link = Regex("href=\"([^\"]*/survey/1\\?[^\"]*)\"").find(page)!!.groupValues[1]
        // A true return means the app takes the link over instead of letting the WebView load it.
        assertTrue(shadowOf(tab(2)).webViewClient.shouldOverrideUrlLoading(tab(2), link))
        val started = shadowOf(main.get()).nextStartedActivityForResult
        // Request code 15 is how MainActivity will recognise this survey's result when it comes
        // back.
        assertEquals(15, started.requestCode)
        // Pausing and stopping MainActivity while the survey is in front matches the lifecycle the
        // system would run.
        main.pause().stop()

        val survey = Robolectric.buildActivity(LocalWebViewActivity::class.java, started.intent).setup().get()
        val surveyView = survey.findViewById<BridgeWebView>(R.id.web_view)
        assertTrue(AppHost.waitUntil { shadowOf(surveyView).lastLoadedUrl?.endsWith("/1.html") == true })
        // Saving first leaves a temporary answer behind, which the later assertions expect to be
        // gone.
        surveyView.dispatch("surveyItem_answer_save", """{"survey_id":"1","data":"q1=a","answer_hash":"h1","last_question_id":1}""") { }
        var reply: String? = null
        surveyView.dispatch("surveyItem_answer_send_failed", """{"survey_id":"1","data":"q1=a;q2=b","answer_hash":"h1"}""") { reply = it }
        assertEquals("""{"status":true}""", reply)
        // Two alert dialogs follow the failed send, and each is dismissed with its negative
        // button.
        pressButton(DialogInterface.BUTTON_NEGATIVE)
        pressButton(DialogInterface.BUTTON_NEGATIVE)
        // Only the failed send's fuller data is kept as the final answer: "q1=a;q2=b" and not the
        // saved "q1=a".
        assertEquals(listOf("1:q1=a;q2=b"), SurveyPages.rows(FinalAnswerDb.getInstance(survey), "finalAnswer"))
        assertEquals(emptyList<String>(), SurveyPages.rows(SaveStateDb.getInstance(survey), "local_temp_answer"))
        assertTrue(survey.isFinishing)
        val result = shadowOf(survey).resultIntent
        // The survey asks for page 2 in its result, so MainActivity returns to the survey list.
        assertEquals(2, result.getIntExtra("page", -1))

        main.start()
        // The result is delivered between start and resume, the order the system uses for
        // onActivityResult.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, result)
        main.resume()
        tab(2).dispatch("surveyItem_answer_status", """{"survey_id":"1","survey_hash":"h1"}""") { reply = it }
        // With a final answer stored under hash h1, the status reports it as available and of type
        // final.
        assertEquals("""{"status":true,"answer_status":"available","answer_type":"final"}""", reply)
        tab(2).dispatch("surveyItem_answer_send", """{"survey_id":"1"}""") { reply = it }
        // The send reply comes back asynchronously, so the test waits for it rather than checking
        // at once.
        assertTrue(AppHost.waitUntil { reply == """{"status":true}""" })
        assertEquals(10, server.user("fb-main").points)
        // The server receives exactly one post, and its data field is the kept answer.
        assertEquals("q1=a;q2=b", org.json.JSONObject(server.posts("survey/1/answer/final").single()).getString("data"))
        val sent = main.get().getString(R.string.content_success_send_save)
        assertTrue(ShadowDialog.getShownDialogs().any { it is android.app.AlertDialog && shadowOf(it).message.toString() == sent })
        // A successful send removes the final answer from local storage.
        assertEquals(emptyList<String>(), SurveyPages.rows(FinalAnswerDb.getInstance(survey), "finalAnswer"))
        assertTrue(main.get().findViewById<TextView>(R.id.tab_my_page).isSelected)
        // After sending, the app switches to tab 1 and loads my-page.
        assertTrue(loaded(1, "my-page"))
        val points = main.get().supportFragmentManager.findFragmentByTag("MainActivity") as PointDialogFragment
        // The server credited 10 points, and the point dialog, found under the tag "MainActivity",
        // shows "+ 10".
        assertEquals("+ 10", points.dialog!!.findViewById<TextView>(R.id.tv_points).text.toString())
    }

    @Test fun failedSendOfASavedAnswerAsksOnceToRetryAndTheAnswerCanBeDeleted() {
        assertTrue(loaded(2, "survey-list"))
        // Stores a temporary answer for survey 1 with hash h1 and last question 1.
        SaveStateDb.getInstance(main.get()).addDataTempAnswer("1", "h1", 1, "0", "q1=a")
        // Asking for the status of a survey that has a saved answer with a matching hash makes the
        // app offer to send it.
        tab(2).dispatch("surveyItem_answer_status", """{"survey_id":"1","survey_hash":"h1"}""") { }
        assertEquals(main.get().getString(R.string.content_send_answer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        System.setProperty("jakpat.host", "http://127.0.0.1:1")
        // ListURLs.shared is replaced together with the property, so later requests do not depend
        // on the old shared instance.
        ListURLs.shared = ListURLs()
        // Agreeing to send starts a request that fails while the host is unreachable.
        pressButton(DialogInterface.BUTTON_POSITIVE)
        val retry = main.get().getString(R.string.content_failed_send_save)
        assertTrue(AppHost.waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() == retry })
        // The predicate never holds, so this simply waits the full second, giving any repeated
        // retry dialog time to appear.
        AppHost.waitUntil(1000) { false }
        // Exactly one retry dialog may be showing, not one for every failed attempt.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is android.app.AlertDialog && it.isShowing && shadowOf(it).message.toString() == retry })
        tab(2).dispatch("surveyItem_answer_delete", """{"answer_type":"temp","survey_id":"1"}""") { }
        assertEquals(emptyList<String>(), SurveyPages.rows(SaveStateDb.getInstance(main.get()), "local_temp_answer"))
    }

    @Test fun finalAnswerIsSentForTheSurveyThePageNamesFromLocalPagesWithoutUniversalAccess() {
        assertTrue(loaded(2, "survey-list"))
        // Local pages must not be granted universal access from file URLs.
        assertEquals(false, tab(2).settings.allowUniversalAccessFromFileURLs)
        FinalAnswerDb.getInstance(main.get()).addDataFinalAnswer("1", "h1", "0", "q1=a")
        FinalAnswerDb.getInstance(main.get()).addDataFinalAnswer("2", "h2", "0", "q1=b")
        // Tab 1 sends survey 2 while tab 2 is working with survey 2 and then sends survey 1, so a
        // mix-up between tabs would cross the two answers.
        tab(1).dispatch("surveyItem_answer_send", """{"survey_id":"2"}""") { }
        tab(2).dispatch("surveyItem_answer_status", """{"survey_id":"2","survey_hash":"h2"}""") { }
        tab(2).dispatch("surveyItem_answer_send", """{"survey_id":"1"}""") { }
        assertTrue(AppHost.waitUntil { listOf(1, 2).all { server.posts("survey/$it/answer/final").isNotEmpty() } })
        assertEquals("q1=a", org.json.JSONObject(server.posts("survey/1/answer/final").single()).getString("data"))
        // Each post carries the data stored for the survey its own request named.
        assertEquals("q1=b", org.json.JSONObject(server.posts("survey/2/answer/final").single()).getString("data"))
    }

    @Test fun externalSurveyEndNoticeIsBuiltAndRecreatedDialogsStillCloseThemselves() {
        // The "2 days" argument is placed into the notice text, as the next assertion shows.
        val end = DialogFactory.createDialog(main.get(), DialogFactory.NOTICE_NEXT_EXTERNAL_SURVEY_END, "2 days") { } as android.app.AlertDialog
        end.show()
        assertEquals("Thank you! Your points will be added within 2 days.", shadowOf(end).message.toString())
        val tags = listOf("point", "register", "verify")
        PointDialogFragment.getInstance(5).show(main.get().supportFragmentManager, tags[0])
        RegisterDialogFragment().show(main.get().supportFragmentManager, tags[1])
        VerificationDialogFragment().apply { setListener { } }.show(main.get().supportFragmentManager, tags[2])
        // Idling lets the three show calls commit before the activity is recreated.
        ShadowLooper.idleMainLooper()
        main.recreate()
        // All three dialog fragments survive recreation under their tags.
        assertTrue(tags.all { main.get().supportFragmentManager.findFragmentByTag(it) != null })
        // After 31 seconds of looper time, each restored fragment has removed itself.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(listOf(null, null, null), tags.map { main.get().supportFragmentManager.findFragmentByTag(it) })
    }
}

/** Test support for the survey jobs: the answer databases. */
object SurveyPages {

    /** Forgets the databases' singletons: they outlive the application of an earlier test. */
    fun freshDatabases() {
        for (type in listOf(SaveStateDb::class.java, FinalAnswerDb::class.java)) {
            // The "instance" field is static, so it is read and written with a null receiver;
            // clearing it makes the next getInstance create a new object.
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** The survey screen as WebViewFragment.overrideUrl starts it from the survey-list tab, once its page is shown. */
    fun open(server: StandInServer, id: String = "1"): LocalWebViewActivity {
        val app = SurveyHost.app
        // The intent carries the survey's server URL with the user's auth token, and tab 2's
        // address as the previous page.
        val intent = Intent(app, LocalWebViewActivity::class.java)
                .putExtra(LocalWebViewActivity.KEY_URL, "${server.baseUrl}/mobile/survey/$id?auth=${app.token}")
                .putExtra(LocalWebViewActivity.KEY_PREV, tabUrl(2))
        val survey = Robolectric.buildActivity(LocalWebViewActivity::class.java, intent).setup().get()
        // Returns only after the survey page file, for example "/1.html", has been loaded.
        assertTrue(AppHost.waitUntil { shadowOf(survey.findViewById<BridgeWebView>(R.id.web_view)).lastLoadedUrl?.endsWith("/$id.html") == true })
        return survey
    }

    /** The full address of tab [i], as the tabs build it. */
    fun tabUrl(i: Int): String = SurveyHost.app.let {
        // Fills the tab's URL template with the web base URL, the token, the version code and the
        // language text, in that order.
        String.format(ListURLs.PAGE_URLS[i], ListURLs.shared?.BASE_URL_WEB, it.token, it.versionCode, it.languagePreferenceText)
    }

    /** The rows of [table] as "survey_id:data". */
    fun rows(db: android.database.sqlite.SQLiteOpenHelper, table: String): List<String> =
        db.readableDatabase.rawQuery("SELECT survey_id, data FROM $table", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) + ":" + c.getString(1) else null }.toList()
        }
}
