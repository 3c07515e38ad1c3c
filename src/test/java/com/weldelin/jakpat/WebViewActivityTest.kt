/*
 * Robolectric tests of WebViewActivity in three uses: a page opened directly from intent extras,
 * with its share list and home button; a link question opened by the survey through
 * openLinkBridge; and an outside form opened through openExternalSurvey with a tutorial overlay.
 * shareTarget makes a ResolveInfo that appears as a share target labelled with its package name.
 * confirm presses the positive button of the latest dialog and then drains the main looper, so the
 * click's follow-up work runs before the next assertion. Survey launches are checked end to end
 * through SurveyHost.answer.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebViewActivityTest {

    private val app = SurveyHost.app

    private fun shareTarget(pkg: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Share"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
        nonLocalizedLabel = pkg
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun browsePageSharesAndReturnsHome() {
        val server = AppHost.startServer()
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        shadowOf(app.packageManager).addResolveInfoForIntent(send, shareTarget("com.facebook.katana"))
        // These are two targets for plain-text ACTION_SEND, kept in this order. The share list
        // therefore holds two items, and item 1 is com.google.android.gm.
        shadowOf(app.packageManager).addResolveInfoForIntent(send, shareTarget("com.google.android.gm"))
        val url = server.baseUrl + "/mobile/home"
        val intent = Intent(app, WebViewActivity::class.java).putExtra(WebViewActivity.KEY_URL, url)
                .putExtra(WebViewActivity.KEY_MODE, 0).putExtra(WebViewActivity.KEY_TOGGLE_FLOATING_BUTTON, true)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertNotNull(shadowOf(page.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("android"))
        assertTrue(page.findViewById<View>(R.id.fab_share_fb).isShown)
        assertFalse(page.findViewById<View>(R.id.fab_share_twitter).isShown)

        val list = page.findViewById<ListView>(R.id.lv_share_item)
        page.findViewById<View>(R.id.fab_share).performClick()
        assertTrue(list.isShown)
        assertEquals(2, list.adapter.count)
        // Choosing item 1 starts an intent for that package with type message/rfc822 rather than
        // the text/plain it was registered for. Its text is share_hasil, a space and the page URL.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        val shared = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("com.google.android.gm", shared.component!!.packageName)
        assertEquals("message/rfc822", shared.type)
        assertEquals(page.getString(R.string.share_hasil) + " " + url, shared.getStringExtra(Intent.EXTRA_TEXT))

        page.findViewById<View>(R.id.fab_home).performClick()
        assertTrue(page.isFinishing)
        // getIntExtra falls back to 0 here, so 1 proves the home button set page.
        assertEquals(1, shadowOf(page).resultIntent.getIntExtra("page", 0))
        server.stop()
    }

    @Test
    fun linkQuestionIsDoneAfterTheDelayedNext() {
        val server = AppHost.startServer()
        val survey = SurveyHost.open(server)
        // Here button_delay_time "3" keeps the next button disabled for three seconds of
        // main-looper time, as the checks below show.
        survey.openLinkBridge("""{"question_id":"7","link":"${server.baseUrl}/mobile/home","action_type":"link","button_delay_time":"3","native_implementation":"2"}""")
        val started = shadowOf(survey).nextStartedActivity
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        val next = page.findViewById<TextView>(R.id.btn_next_bottom)
        assertTrue(next.isShown)
        assertFalse(next.isEnabled)
        // Robolectric's paused main looper runs delayed work only when its clock is advanced, and
        // this moves it three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(next.isEnabled)
        next.performClick()
        // A link needs one confirmation, while the outside form below needs two.
        confirm()
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val result = shadowOf(page).resultIntent
        assertEquals("7", result.getStringExtra(WebViewActivity.KEY_Q_ID))
        // native_implementation from the opening JSON is carried into the JavaScript call as its
        // payload.
        assertEquals("javascript:surveyItem_questionActionDone(7,'link',{\"native_implementation\":\"2\"})",
                SurveyHost.answer(survey, started, Activity.RESULT_OK, result))
        server.stop()
    }

    @Test
    fun externalSurveyShowsTheTutorialThenConfirmsTwice() {
        val server = AppHost.startServer()
        val image = File(app.cacheDir, "tutorial.png")
        // Creates a 40 x 40 PNG whose path becomes the tutorial image.
        image.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val survey = SurveyHost.open(server)
        survey.openExternalSurvey("""{"question_id":"8","form_link":"${server.baseUrl}/mobile/home","action_type":"work_external_survey",
            "tutorial":{"show":"true","image":"${image.path}"},"form_options":{"type":"without_redirect","point_time":"2 days"}}""")
        val started = shadowOf(survey).nextStartedActivity
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        val webView = page.findViewById<WebView>(R.id.web_view)
        assertNull("an outside form gets no app bridge", shadowOf(webView).getJavascriptInterface("android"))
        // Reports the page fully loaded, which is when the tutorial overlay is expected to show.
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
        assertTrue(page.findViewById<View>(R.id.ll_tutorial).isShown)
        val gotIt = page.findViewById<View>(R.id.btn_get_it_tutor)
        // The got-it button is enabled only after some time, so the test polls for it.
        assertTrue(AppHost.waitUntil { gotIt.isEnabled })
        page.findViewById<View>(R.id.cb_hide_tutorial).performClick()
        gotIt.performClick()
        assertFalse(page.findViewById<View>(R.id.ll_tutorial).isShown)
        // Ticking hide before got-it makes the activity record lastShowTutor, moving it off -1.
        assertNotEquals(-1L, app.lastShowTutor)

        page.findViewById<View>(R.id.btn_next_bottom).performClick()
        confirm()
        confirm()
        val result = shadowOf(page).resultIntent
        assertEquals("work_external_survey", result.getStringExtra(WebViewActivity.KEY_ACTION_TYPE))
        // An outside form's answer carries no payload argument, unlike the link question's.
        assertEquals("javascript:surveyItem_questionActionDone(8,'work_external_survey')",
                SurveyHost.answer(survey, started, Activity.RESULT_OK, result))
        server.stop()
    }
}
