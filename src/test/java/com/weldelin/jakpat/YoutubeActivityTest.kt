/*
 * Robolectric tests of YoutubeActivity's back handling and result: one test opens it through the
 * survey's watchYoutube from a watch URL, the other with only KEY_VIDEO. From the survey, the v
 * parameter becomes the video id and question_id 7 becomes the question answered. Back is refused
 * with please_watch_first until the video ends, and the activity then finishes with RESULT_OK.
 * Opened directly, back leaves only on a second press within two seconds, with RESULT_CANCELED.
 */
package com.weldelin.jakpat

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YoutubeActivityTest {

    @Test
    fun requiredVideoIsDoneOnlyWhenItEnds() {
        val server = AppHost.startServer()
        val survey = SurveyHost.open(server)
        survey.watchYoutube("https://www.youtube.com/watch?v=vid42&question_id=7")
        val started = shadowOf(survey).nextStartedActivity
        assertEquals("vid42", started.getStringExtra(YoutubeActivity.KEY_VIDEO))
        val video = Robolectric.buildActivity(YoutubeActivity::class.java, started).create().start().resume().get()

        video.onBackPressed()
        assertEquals(video.getString(R.string.please_watch_first), ShadowToast.getTextOfLatestToast())
        assertFalse(video.isFinishing)

        AppHost.waitUntil { video.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(video).resultCode)
        assertEquals("javascript:surveyItem_questionActionDone(7,'youtube')", SurveyHost.answer(survey, started, Activity.RESULT_OK, null))
        server.stop()
    }

    @Test
    fun backLeavesOnlyOnASecondPressWithinTwoSeconds() {
        val intent = android.content.Intent().putExtra(YoutubeActivity.KEY_VIDEO, "vid42")
        val video = Robolectric.buildActivity(YoutubeActivity::class.java, intent).create().start().resume().get()
        video.onBackPressed()
        // 2100 ms of real time exceeds the two-second window, so the next press counts as a first
        // press again.
        Thread.sleep(2100)
        video.onBackPressed()
        assertFalse(video.isFinishing)
        video.onBackPressed()
        assertTrue(video.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(video).resultCode)
    }
}
