/*
 * Turns Firebase data messages into system notifications and keeps the launcher badge count. For a
 * "survey" message, onMessageReceived sends a survey check with the app token. It then blocks its
 * thread, polling flags that onEvent sets, and drops the message unless the check allowed it or
 * the wait ran out. A message that gets through raises the badge and is built one of two ways:
 * from a URI scheme when "activity" is empty, or from a page name that maps to an in-app page and
 * can be turned off by app settings. Key/value pairs from the "data" JSON are copied into the
 * extras of the intent opened on tap.
 */
package com.weldelin.global.helper.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.util.Log

import com.weldelin.jakpat.R
import com.weldelin.jakpat.RegistrationActivity
import com.weldelin.jakpat.WebViewActivity
import com.weldelin.jakpat.apps.JakpatApplication
import com.weldelin.jakpat.network.entities.SurveyCheckEntity
import com.weldelin.jakpat.network.responses.SurveyCheckResponse
import com.weldelin.jakpat.network.senders.SurveyCheckSender
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONException
import org.json.JSONObject

class FCMService : FirebaseMessagingService() {
    private val TAG = FCMService::class.java.simpleName
    private var notificationManager: NotificationManager? = null
    /**
     * Drawn again for every message in the range 1 to 100, and used both as the notification id
     * and as the PendingIntent request code; two messages that draw the same number replace each
     * other's notification.
     */
    private var notifID = 0
    private var app: JakpatApplication? = null
    private var sender: SurveyCheckSender? = null

    /**
     * isFinish is set by onEvent when a check reply arrives, isShowNotif holds the reply's
     * verdict, and isExpired is set when the wait ends with no reply; only onMessageReceived reads
     * and resets them.
     */
    private var isShowNotif = false
    private var isFinish = false
    private var isExpired = false

    private val channelSurveyId = "channel_survey"
    private val channelSurveyName = "Survey Notification"

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        // Fetched once and kept, because setCountBadge and showNotification read settings and
        // counters from it.
        if (app == null) app = application as JakpatApplication
        // A null message throws here, before anything is logged.
        val extras = remoteMessage!!.data
        Log.i(TAG, "onMessageReceived: remoteMessage $remoteMessage")
        Log.i(TAG, "onMessageReceived: remoteMessage data ${remoteMessage.data}")

        val activity = extras["activity"]
        val scheme = extras["scheme"]
        val photo = extras["photo"]
        val message = extras["message"]
        val user_id = extras["user_id"]
        val data = extras["data"] //JSON data
        val survey_id = extras["survey_id"]

        val rand = Random()
        // nextInt(100) gives 0..99, so the id is 1..100.
        notifID = rand.nextInt(100) + 1

        if (activity == "survey") {
            // A fresh sender is created for every survey message; the callback compares against
            // the captured instance, so only the sender of the current wait can set the flags.
            sender = SurveyCheckSender(app!!, app!!.versionCode)
            val current = sender
            val surveyCheckEntity = SurveyCheckEntity()
            // A missing or non-numeric survey_id makes parseInt throw NumberFormatException before
            // any check is sent.
            surveyCheckEntity.surveyId = Integer.parseInt(survey_id)
            surveyCheckEntity.oveyToken = app!!.token
            // The callback only sets flags through onEvent; the loop below polls those flags once
            // per second. A reply that comes after this message's wait has ended is ignored.
            sender?.send(surveyCheckEntity) { response, _ ->
                if (response != null && sender === current) onEvent(response)
            }

            // wait up to 90 seconds for the survey check result
            var i = 0
            // Each pass sleeps one second, so the poll notices a reply within about a second of
            // onEvent setting isFinish.
            while (!isFinish) {
                i++
                if (i == 90) {
                    if (!isShowNotif)
                        isExpired = true
                    break
                }
                try {
                    Thread.sleep(1000, 0)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
            // Clearing the field makes a reply that arrives later fail the identity check in the
            // callback, so it cannot change flags meant for the next message.
            sender = null

            // The flags live on the service object and carry over to the next message, so they are
            // reset on both paths. A check that said not to show ends here with no badge and no
            // notification.
            if (isShowNotif || isExpired) {
                isShowNotif = false
                isExpired = false
                isFinish = false
            } else {
                isFinish = false
                return
            }
        }

        setCountBadge()

        // isEmpty is true for both a missing and an empty "activity"; on that path "scheme" and
        // "message" must be present or the !! throws.
        if (TextUtils.isEmpty(activity))
            showNotificationWithScheme(scheme!!, photo, message!!, user_id, data)
        else
            showNotification(activity!!, photo, message!!, user_id, data)
    }

    /**
     * A count above zero goes up by one, for example 3 becomes 4; otherwise the launcher badge is
     * cleared and counting starts again at 1. Either way the new count is then applied.
     */
    private fun setCountBadge() {
        if (app!!.countNotification > 0) {
            app!!.countNotification = app!!.countNotification + 1
        } else {
            ShortcutBadger.removeCount(applicationContext)
            app!!.countNotification = 1
        }

        ShortcutBadger.applyCount(applicationContext, app!!.countNotification)
    }

    /**
     * isFinish ends the polling loop on its next pass. With status true, the notification is shown
     * only if the reply asks for it; with status false, it is shown anyway. In both cases nothing
     * is set once the message has expired.
     */
    fun onEvent(response: SurveyCheckResponse) {
        isFinish = true
        if (response.isStatus) {
            if (response.isShowNotif && !isExpired)
                isShowNotif = true
        } else if (!isExpired)
            isShowNotif = true
    }

    private fun showNotificationWithScheme(
        scheme: String,
        photo: String?,
        message: String,
        user_id: String?,
        data: String?
    ) {
        // A local manager, separate from the cached field that showNotification fills.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        var largeIcon: Bitmap? = null
        // The image is downloaded on this thread; a failed download leaves the notification
        // without a large icon.
        if (photo != null)
            largeIcon = getBitmapFromURL(photo)

        // A VIEW intent on the scheme URI with BROWSABLE and DEFAULT, so any installed activity
        // that handles that URI, a browser included, can open it.
        val notificationIntent = Intent(Intent.ACTION_VIEW)
        notificationIntent.data = Uri.parse(scheme)
        notificationIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        addAdditionalData(notificationIntent, data)
        // Both paths use the notification's own id as request code, so a newer message with
        // FLAG_UPDATE_CURRENT does not overwrite the extras of a notification already shown.
        val pendingIntent = PendingIntent.getActivity(applicationContext, notifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(applicationContext, channelSurveyId)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setAutoCancel(true)
        val noti = builder.build()
        // On API 26 and above a notification posts only to a channel that exists, so the channel
        // is created before notify.
        createNotificationChannelIfApplicable(builder, noti)

        // This path always adds vibration and sound, while showNotification follows the user's
        // sound and vibrate settings.
        noti.defaults = noti.defaults or Notification.DEFAULT_VIBRATE
        noti.defaults = noti.defaults or Notification.DEFAULT_SOUND

        notificationManager.notify(notifID, noti)
    }

    private fun showNotification(
        activity: String,
        photo: String?,
        message: String,
        user_id: String?,
        data: String?
    ) {
        // A page whose section is turned off in app settings gets no notification; the method
        // returns before anything is built.
        if (activity == PAGE_HOME) {
            if (!app!!.isHomeEnabled)
                return
        }
        if (activity == PAGE_MY_PAGE) {
            if (!app!!.isMyPageEnabled)
                return
        }
        if (activity == PAGE_CHARITY || activity == PAGE_SHOPPING) {
            if (!app!!.isRedeemEnabled)
                return
        }
        if (activity == PAGE_COUPON) {
            if (!app!!.isStuffEnabled)
                return
        }

        // Cached in the field so later messages to this service reuse it.
        if (notificationManager == null)
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        var largeIcon: Bitmap? = null
        if (photo != null)
            largeIcon = getBitmapFromURL(photo)

        val notificationIntent: Intent
        // "web_view" opens WebViewActivity directly. Every other page name opens
        // RegistrationActivity with a numeric page index from getPageNumberFromText.
        if (activity == PAGE_WEB_VIEW) {
            notificationIntent = Intent(applicationContext, WebViewActivity::class.java)
                .putExtra(WebViewActivity.KEY_FROM_NOTIF, true)
        } else {
            notificationIntent = Intent(applicationContext, RegistrationActivity::class.java)
                .putExtra("from_notif", true)
                .putExtra("page", getPageNumberFromText(activity))
            // The "pos" extra is added only for a logged-in user.
            if (app!!.isLogin) notificationIntent.putExtra("pos", 5)
        }
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        addAdditionalData(notificationIntent, data)
        val pendingIntent = PendingIntent.getActivity(applicationContext, notifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(applicationContext, channelSurveyId)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setAutoCancel(true)
        val noti = builder.build()
        createNotificationChannelIfApplicable(builder, noti)

        // Sound and vibration are each added only when the matching app setting is on.
        if (app!!.isSoundEnabled)
            noti.defaults = noti.defaults or Notification.DEFAULT_SOUND
        if (app!!.isVibrateEnabled)
            noti.defaults = noti.defaults or Notification.DEFAULT_VIBRATE

        notificationManager!!.notify(notifID, noti)
    }

    private fun createNotificationChannelIfApplicable(builder: NotificationCompat.Builder, noti: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelSurveyId, channelSurveyName, NotificationManager.IMPORTANCE_HIGH)
            builder.setChannelId(channelSurveyId)
            (notificationManager ?: getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)
                ?.createNotificationChannel(channel)
        }
    }

    /**
     * Maps a page name to the index passed as the "page" extra, for example "coupon" gives 3 and
     * "survey" gives 2. Any name not listed, "my_page" included, falls through to 1.
     */
    private fun getPageNumberFromText(activity: String): Int {
        if (PAGE_HOME == activity) return 0
        else if (PAGE_SURVEY == activity) return 2
        else if (PAGE_SHOPPING == activity || PAGE_CHARITY == activity || PAGE_COUPON == activity)
            return 3
        else if (PAGE_SETTING == activity) return 4
        return 1
    }

    /**
     * Only a top-level JSON object is read, and malformed JSON only logs a stack trace and adds no
     * extras. Each key becomes an Int extra if optInt reads a non-zero number, and a String extra
     * if it reads text that is not empty. optInt also parses numeric strings, so
     * {"id":"12","tab":"news","n":0,"e":""} gives id=12 as Int, tab="news" and n="0" as Strings,
     * and no "e" extra.
     */
    private fun addAdditionalData(notificationIntent: Intent, data: String?) {
        if (data != null) {
            try {
                val jsonData = JSONObject(data)
                val keys = jsonData.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    when {
                        // A value that reads as 0 falls through to the String branch, so a JSON 0
                        // arrives as the String "0" and not as an Int.
                        jsonData.optInt(key) != 0 -> {
                            Log.i(TAG, "$key,${jsonData.getInt(key)}")
                            notificationIntent.putExtra(key, jsonData.getInt(key))
                        }
                        jsonData.optString(key) != "" -> {
                            Log.i(TAG, "$key,${jsonData.getString(key)}")
                            notificationIntent.putExtra(key, jsonData.getString(key))
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        /**
         * Page names compared with the "activity" field of incoming messages.
         */
        private var PAGE_HOME = "home"
        private var PAGE_MY_PAGE = "my_page"
        private var PAGE_SURVEY = "survey"
        private var PAGE_SHOPPING = "shopping"
        private var PAGE_CHARITY = "charity"
        private var PAGE_COUPON = "coupon"
        private var PAGE_SETTING = "setting"
        private var PAGE_WEB_VIEW = "web_view"

        /**
         * Returns null if the URL is malformed, if the connection or read fails with an
         * IOException, on a SecurityException, or when BitmapFactory cannot decode the stream. The
         * stream is closed by use, and the connection is closed in finally on every path.
         */
        private fun getBitmapFromURL(strURL: String): Bitmap? {
            try {
                val url = URL(strURL)
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.doInput = true
                    connection.connect()
                    return connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } catch (e: SecurityException) {
                return null
            }

        }
    }
}
