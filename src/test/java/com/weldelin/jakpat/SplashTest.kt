/*
 * Tests where SplashActivity sends the user at launch and how TermsActivity records agreement,
 * each against its own local server. splashRoute builds the splash screen, waits until it has
 * started a screen or shown a dialog, and returns the started intent, consuming it, or null. Some
 * tests sign a user in or change server settings first. One points the "jakpat.host" property at
 * an unreachable host and rebuilds ListURLs.shared, then restores both before retrying.
 */
package com.weldelin.jakpat

import android.content.Intent
import android.net.Uri
import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import com.pixplicity.easyprefs.library.Prefs
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.ListURLs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.server.StandInServer

/** Jobs 1 and 2: start and routing from the launcher, and accepting the terms. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication() as GITApplication

    @Before fun setUp() { server = AppHost.startServer() }
    @After fun tearDown() { server.stop() }

    private fun splashRoute(intent: Intent = Intent()): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // The wait result is ignored: if the splash neither starts a screen nor shows a dialog in
        // time, null is returned and the callers' !! fails.
        AppHost.waitUntil { shadowOf(splash).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null }
        return shadowOf(splash).nextStartedActivity
    }

    @Test fun loggedOutUserLandsOnRegistration() {
        assertEquals(RegistrationActivity::class.java.name, splashRoute()!!.component!!.className)
    }

    @Test fun loggedInUserSeesNewerTermsUntilAgreedThenRegistrationAtTheDownloadPage() {
        AppHost.signIn(server)
        // The server's terms version 3 is above the stored 1, so the splash routes to terms, and
        // the stored version stays 1 until the user agrees.
        server.setTermsVersion(3)
        val terms = splashRoute()!!
        assertEquals(TermsActivity::class.java.name, terms.component!!.className)
        assertTrue(terms.getBooleanExtra("fromSplash", false))
        assertEquals(1, app.tncVersion)

        // A second launch still routes to terms, so being shown the terms stores nothing.
        val again = splashRoute()!!
        assertEquals(TermsActivity::class.java.name, again.component!!.className)
        // Built from the intent the splash sent, so the fromSplash extra reaches the screen.
        val screen = Robolectric.buildActivity(TermsActivity::class.java, again).setup().get()
        screen.findViewById<CheckBox>(R.id.cb_agree).performClick()
        screen.findViewById<Button>(R.id.btn_terms).performClick()
        // Agreeing stores the server's version 3, after which the splash goes on to
        // RegistrationActivity with "pos" 5.
        assertEquals(3, app.tncVersion)
        assertEquals(SplashActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val next = splashRoute()!!
        assertEquals(RegistrationActivity::class.java.name, next.component!!.className)
        assertEquals(5, next.getIntExtra("pos", 0))
    }

    @Test fun expiredFacebookTokenAsksForLoginAgain() {
        AppHost.signIn(server)
        // A lifetime of 0 makes the token count as expired, so the splash asks for login again
        // through the "re-login" extra.
        server.setFbTokenLifetimeMillis(0)
        assertTrue(splashRoute()!!.getBooleanExtra("re-login", false))
    }

    @Test fun unreachableServerOffersRetry() {
        AppHost.signIn(server)
        System.setProperty("jakpat.host", "http://127.0.0.1:1")
        ListURLs.shared = ListURLs()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(AppHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.dialog_connection_error_message), shadowOf(dialog).message.toString())
        // The host is restored before pressing retry, so the retried start reaches the server and
        // routes on.
        System.setProperty("jakpat.host", server.baseUrl)
        ListURLs.shared = ListURLs()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
        assertEquals(5, shadowOf(splash).nextStartedActivity.getIntExtra("pos", 0))
    }

    @Test fun referralDeepLinkIsStoredOnce() {
        splashRoute(Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/share/x?referrer=ABC&source=fb")))
        // The second link carries other values, yet the stored code and source stay those of the
        // first.
        splashRoute(Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/share/x?referrer=XYZ&source=wa")))
        assertEquals("ABC", Prefs.getString("referral_v3_code", ""))
        assertEquals("fb", Prefs.getString("referral_v3_source", ""))
    }

    @Test fun termsFromSplashNeedTheBoxThenRestartTheSplash() {
        val terms = Robolectric.buildActivity(TermsActivity::class.java, Intent().putExtra("fromSplash", true)).setup().get()
        val button = terms.findViewById<Button>(R.id.btn_terms)
        // The terms button stays disabled until the box is checked; pressing it then records
        // agreement, restarts the splash and finishes.
        assertFalse(button.isEnabled)
        terms.findViewById<CheckBox>(R.id.cb_agree).performClick()
        assertTrue(button.isEnabled)
        button.performClick()
        assertTrue(app.isTncChecked)
        assertEquals(SplashActivity::class.java.name, shadowOf(terms).nextStartedActivity.component!!.className)
        assertTrue(terms.isFinishing)
    }
}
