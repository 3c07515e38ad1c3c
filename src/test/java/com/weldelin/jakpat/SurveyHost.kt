package com.weldelin.jakpat

import android.content.Intent
import com.weldelin.jakpat.apps.JakpatApplication
import com.weldelin.jakpat.entities.UserEntity
import com.weldelin.jakpat.network.entities.RegistrationEntity
import com.weldelin.jakpat.network.senders.RegistrationSender
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/** Test support for the question-action screens: the survey screen that starts them, and a session on the stand-in server. */
object SurveyHost {

    val app: JakpatApplication get() = RuntimeEnvironment.getApplication() as JakpatApplication

    /** The survey screen as a tab link opens it. */
    fun open(server: StandInServer): LocalWebViewActivity {
        val intent = Intent(app, LocalWebViewActivity::class.java).putExtra(LocalWebViewActivity.KEY_URL, server.baseUrl + "/mobile/survey/s1")
        return Robolectric.buildActivity(LocalWebViewActivity::class.java, intent).setup().get()
    }

    /** Hands [result] of the screen [host] started last back to [host]; answers the page script it then runs. */
    fun answer(host: LocalWebViewActivity, started: Intent, resultCode: Int, result: Intent?): String? {
        shadowOf(host).receiveResult(started, resultCode, result)
        return shadowOf(host.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl
    }

    /** Registers [fbId] on the server through the app's sender and stores the session it answers. */
    fun login(fbId: String) {
        val entity = RegistrationEntity()
        entity.setFbId(fbId)
        var token: String? = null
        RegistrationSender(app, app.versionCode).send(entity) { response, _ -> token = response?.token }
        AppHost.waitUntil { token != null }
        val user = UserEntity()
        user.id = 1
        user.token = token
        app.setLoginSession(user)
    }
}
