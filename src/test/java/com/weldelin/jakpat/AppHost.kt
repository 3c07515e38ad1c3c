package com.weldelin.jakpat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.network.ListURLs
import de.greenrobot.event.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.time.Duration

/** Test support: the app's server stand-in on a loopback port, and the system's part between screens. */
object AppHost {

    /**
     * Starts the stand-in server and points the app's host setting at it. Also gives the test fresh event buses:
     * their static instances outlive the activities of earlier tests, which are never paused.
     */
    fun startServer(): StandInServer {
        val server = StandInServer(0).start()
        System.setProperty("jakpat.host", server.baseUrl)
        ListURLs.shared = ListURLs()
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        EventEmitter.instance = EventEmitter()
        return server
    }

    /** Runs the main looper (timers included) until [done] holds; network answers arrive from Fuel's threads. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Creates the activity that [from] started last, as the system would, or null when it started none. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The texts a user sees in [view]'s tree. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Registers [fbId] on the stand-in server and stores the session in the app, as a finished login leaves it. */
fun AppHost.signIn(server: StandInServer, fbId: String = "fb-1"): String {
    val connection = java.net.URL("${server.baseUrl}/api/user/register/v3?version_code=1").openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write("""{"fb_id":"$fbId","fb_name":"Tester","fb_token":"t-$fbId"}""".toByteArray()) }
    val token = com.google.gson.JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject["ovey_token"].asString
    val app = org.robolectric.RuntimeEnvironment.getApplication() as com.weldelin.global.helper.app.GITApplication
    app.loginSession = com.weldelin.jakpat.entities.UserEntity().apply { this.token = token; this.fbId = fbId }
    return token
}
