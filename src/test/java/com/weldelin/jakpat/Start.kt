package com.weldelin.jakpat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): opens the app under Robolectric as a user does, the Application class and the launcher
 * activity of the manifest, with the server stand-in running, follows the screens it opens by itself and prints
 * where it landed, the texts on screen and a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Suppress("UNCHECKED_CAST")
    @Test
    fun start() {
        val server = AppHost.startServer()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("Started ${app.javaClass.simpleName} and ${activity.javaClass.simpleName} against ${server.baseUrl}")
        while (AppHost.waitUntil(5000) { org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null }) {
            activity = AppHost.follow(activity) ?: break
            println("Opened ${activity.javaClass.simpleName}")
        }
        AppHost.waitUntil(2000) { false }
        println("Landed on ${activity.javaClass.simpleName}; on screen:")
        AppHost.visibleTexts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        server.stop()
    }
}
