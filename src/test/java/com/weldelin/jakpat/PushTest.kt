/*
 * Tests hand push messages to FCMService by starting it with an intent, just as the system
 * delivers them, and read the notifications it posts through the shadow NotificationManager. The
 * deliver helper gives every message its own text, waits until the service stops itself and then
 * finds the notification by that text, so it returns null when nothing was posted. For survey
 * messages the service first checks with the server, and the tests count those check posts and
 * vary the user's answered surveys on the server. Other tests cover the page toggles, the badge
 * count and the posting of the token from FirebaseIdService.
 */
package com.weldelin.jakpat

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.weldelin.global.helper.app.FCMService
import com.weldelin.global.helper.app.FirebaseIdService
import com.weldelin.global.helper.app.GITApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/** Job 17: push messages delivered to FCMService, and the token refresh of FirebaseIdService. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: StandInServer
    /**
     * Both getters are read again on each use, so they always reflect the current application and
     * notification manager.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GITApplication
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun setUp() { server = AppHost.startServer() }
    @After fun tearDown() { server.stop() }

    /** Delivers a message as the system does, by starting the service with it; answers the notification it posted, if any. */
    private fun deliver(vararg data: Pair<String, String>): Notification? {
        // A nanoTime suffix makes every message text unique, so a notification left over from an
        // earlier call is never matched.
        val message = "message " + System.nanoTime()
        val intent = Intent(app, FCMService::class.java).putExtra("message", message)
        data.forEach { intent.putExtra(it.first, it.second) }
        // Starts the service with flags 0 and start id 1.
        val service = Robolectric.buildService(FCMService::class.java, intent).create().startCommand(0, 1).get()
        // The service stops itself once it has handled the message; waiting up to 20000 ms covers
        // the server check it may make first.
        assertTrue(AppHost.waitUntil(20000) { shadowOf(service).isStoppedBySelf })
        return notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT) == message }
    }

    /**
     * Reads back the intent stored inside the notification's PendingIntent.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    @Test fun surveyMessageIsShownOnlyWhileTheServerKnowsItUnanswered() {
        AppHost.signIn(server)
        val shown = deliver("activity" to "survey", "survey_id" to "1", "data" to """{"survey_id":"1","title":"Daily"}""")!!
        val opens = shown.opens()
        assertEquals(RegistrationActivity::class.java.name, opens.component!!.className)
        assertTrue(opens.getBooleanExtra("from_notif", false))
        // A survey that the server reports as unanswered opens page 2 at position 5, and the
        // survey_id sent as the string "1" arrives as the integer 1.
        assertEquals(2, opens.getIntExtra("page", -1))
        assertEquals(5, opens.getIntExtra("pos", -1))
        assertEquals(1, opens.getIntExtra("survey_id", -1))
        assertEquals("Daily", opens.getStringExtra("title"))
        assertEquals(1, app.countNotification)

        server.user("fb-1").answered.add("1")
        // Once the server lists survey 1 as answered, no notification is posted.
        assertNull(deliver("activity" to "survey", "survey_id" to "1"))
        assertNull(deliver("activity" to "survey", "survey_id" to "7"))
        // The badge count stays at 1 because neither of the last two messages was shown.
        assertEquals(1, app.countNotification)
        // Every survey message made one check post, three in all.
        assertEquals(3, server.posts("survey/notif/check").size)
    }

    @Test fun aSurveyCheckThatSaysNotToShowLeavesNoStateForTheNextMessage() {
        AppHost.signIn(server)
        server.user("fb-1").answered.add("1")
        // Both messages reach one service object, as messages in a row do.
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        for (id in 1..2) service.onStartCommand(Intent(app, FCMService::class.java).putExtra("activity", "survey")
            .putExtra("survey_id", "$id").putExtra("message", "survey $id"), 0, id)
        val texts = { notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT) } }
        // Survey 2 is unanswered and therefore shown, even though survey 1 was refused just before
        // it.
        assertTrue(AppHost.waitUntil { "survey 2" in texts() })
        assertFalse("survey 1" in texts())
    }

    @Test fun eachNotificationOpensItsOwnPageAndExtras() {
        AppHost.signIn(server)
        var survey: Notification
        var myPage: Notification
        // Ids are drawn from 1 to 100, and a message that draws a shown one's id replaces it: start over then.
        do {
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            survey = deliver("activity" to "survey", "survey_id" to "2", "data" to """{"survey_id":"2"}""")!!
            myPage = deliver("activity" to "my_page", "data" to """{"points":"15"}""")!!
        } while (notifications.size() < 2)
        // Sending the PendingIntent starts its activity, which the application's shadow records.
        survey.contentIntent.send()
        val surveyPage = shadowOf(app).nextStartedActivity
        assertEquals(2, surveyPage.getIntExtra("page", -1))
        assertEquals(2, surveyPage.getIntExtra("survey_id", -1))
        // Extras of the my-page message must not leak into the survey notification's intent.
        assertFalse(surveyPage.hasExtra("points"))
        myPage.contentIntent.send()
        val myPageOpened = shadowOf(app).nextStartedActivity
        assertEquals(1, myPageOpened.getIntExtra("page", -1))
        // The points value "15" in the message data arrives as the integer extra 15.
        assertEquals(15, myPageOpened.getIntExtra("points", -1))
    }

    @Test fun surveyCheckThatFailsStillShowsTheMessage() {
        // No session: the server refuses the check, and a failed check shows the message anyway.
        val shown = deliver("activity" to "survey", "survey_id" to "1")!!
        // A message shown after a failed check carries no pos extra, unlike the pos of 5 given
        // after a successful check.
        assertFalse(shown.opens().hasExtra("pos"))
    }

    @Test fun pageTogglesSoundAndVibrateAreHonoured() {
        AppHost.signIn(server)
        app.enableHome(false)
        // With the home page turned off, the message is not shown but still counts toward the
        // badge.
        assertNull(deliver("activity" to "home"))
        assertEquals("the badge still counts a dropped message", 1, app.countNotification)

        app.enableSound(false)
        val web = deliver("activity" to "web_view")!!
        assertEquals(WebViewActivity::class.java.name, web.opens().component!!.className)
        assertTrue(web.opens().getBooleanExtra(WebViewActivity.KEY_FROM_NOTIF, false))
        // Masking the defaults with the sound and vibrate bits leaves only vibrate, because sound
        // was turned off.
        assertEquals(Notification.DEFAULT_VIBRATE, web.defaults and (Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE))
        assertEquals(2, app.countNotification)

        val link = deliver("scheme" to "jakpat://survey/2")!!
        assertEquals(Intent.ACTION_VIEW, link.opens().action)
        // A message with a scheme opens an ACTION_VIEW intent whose data is that URI.
        assertEquals("jakpat://survey/2", link.opens().dataString)
    }

    @Test fun tokenRefreshIsPostedToTheServerAndSaved() {
        AppHost.signIn(server)
        Robolectric.buildService(FirebaseIdService::class.java).create().startCommand(0, 1)
        val token = FirebaseInstanceId.getInstance().token
        // The refreshed token reaches the server as the user's gcmId and is also kept in the
        // application.
        assertTrue(AppHost.waitUntil { server.user("fb-1").gcmId == token })
        assertEquals(token, app.gcmId)
    }
}
