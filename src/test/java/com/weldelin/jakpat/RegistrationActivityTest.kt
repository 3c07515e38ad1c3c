/*
 * Robolectric tests walk RegistrationActivity through login, terms, phone input, code
 * verification, referral and downloading, with a StandInServer answering each request. setUp
 * starts the server and clears the Facebook token and PhoneVerificationController's instance, so
 * no login or verification state carries over between tests. The registration helper builds the
 * activity with pos and re-login extras; in these tests pos 2, 4 and 5 open the phone, referral
 * and downloading pages. waitPage polls the container until it holds a fragment of the wanted type
 * with a view, login answers the Facebook screen and waits for the dialog that follows, and
 * hostDown switches the app between an unreachable host and the server. The last tests call
 * DownloadingController and ZipExtractor directly.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.pixplicity.easyprefs.library.Prefs
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.jakpat.controller.ui.Controller
import com.weldelin.jakpat.controller.ui.DownloadingController
import com.weldelin.jakpat.controller.ui.PhoneVerificationController
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.ReferralSuccessPopup
import com.weldelin.jakpat.fragments.DownloadingFragment
import com.weldelin.jakpat.fragments.LoginFragment
import com.weldelin.jakpat.fragments.PhoneInputFragment
import com.weldelin.jakpat.fragments.PhoneVerifyFragment
import com.weldelin.jakpat.fragments.ReferralFragment
import com.weldelin.jakpat.fragments.TermsFragment
import com.weldelin.jakpat.helpers.ZipExtractor
import com.weldelin.jakpat.network.responses.FileContent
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 3-8: onboarding in RegistrationActivity, from the splash to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication() as GITApplication

    @Before fun setUp() {
        server = AppHost.startServer()
        // Clears any Facebook login left by an earlier test, so each login starts from none.
        AccessToken.setCurrentAccessToken(null)
        PhoneVerificationController.destroyInstance()
    }
    @After fun tearDown() { server.stop() }

    /**
     * Answers the fragment currently shown in the container, or null while none is shown.
     */
    private fun page(activity: Activity): Fragment? =
        (activity as RegistrationActivity).supportFragmentManager.findFragmentById(R.id.container)

    private inline fun <reified T : Fragment> waitPage(activity: Activity): T {
        // Waits until the page has both the right type and a view, because a fragment whose view
        // is not yet created cannot be searched for fields; the failure message names the expected
        // and the actual page.
        assertTrue("page ${T::class.java.simpleName}, got ${page(activity)}", AppHost.waitUntil { page(activity) is T && page(activity)!!.view != null })
        return page(activity) as T
    }

    /** Answers the Facebook login screen that the app started, as user fb-new. */
    private fun facebookAnswers(activity: Activity, friends: Int = 120, id: String? = "fb-new") {
        // Peeking leaves the started activity in place for later calls.
        val login = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.action)
        // The result reports the user id, a verified profile, the friend count and token
        // "fb-token-fb-new"; an id of null stands for a profile without an id.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent()
            .putExtra(LoginManager.EXTRA_USER_ID, id).putExtra(LoginManager.EXTRA_NAME, "New User")
            .putExtra(LoginManager.EXTRA_VERIFIED, true).putExtra(LoginManager.EXTRA_FRIEND_COUNT, friends)
            .putExtra(LoginManager.EXTRA_TOKEN, "fb-token-fb-new"))
    }

    /** The latest dialog other than the loading owl, while it shows. */
    private fun dialogShown() = ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is LoadingDialog && it.isShowing }

    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun press(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()

    private fun text(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun registration(pos: Int = 0, reLogin: Boolean = false): Activity = Robolectric.buildActivity(RegistrationActivity::class.java,
        Intent().putExtra("pos", pos).putExtra("re-login", reLogin)).setup().get()

    /** Logs in through the Facebook button and waits for the dialog that follows. */
    private fun login(activity: Activity, friends: Int = 120, id: String? = "fb-new") {
        waitPage<LoginFragment>(activity)
        click(activity, R.id.fb_login)
        facebookAnswers(activity, friends, id)
        // Every successful login ends in a dialog, so waiting for one marks the end of the
        // registration round trip.
        assertTrue(AppHost.waitUntil { dialogShown() })
    }

    private fun hostDown(down: Boolean) {
        System.setProperty("jakpat.host", if (down) "http://127.0.0.1:1" else server.baseUrl)
        // The shared ListURLs is rebuilt along with the property, so later requests use the host
        // just chosen.
        ListURLs.shared = ListURLs()
    }

    @Test fun newUserGoesFromSplashThroughOnboardingIntoMain() {
        // Registers the referral code FRIEND, worth 20 points.
        server.addReferralCode("FRIEND", 20)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(AppHost.waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
        // Follows the splash into the activity it started, which is expected to be the
        // registration screen.
        val registration = AppHost.follow(splash)!!

        login(registration)
        assertEquals(app.getString(R.string.dialog_post_fb_message), message())
        assertEquals(server.user("fb-new").token, app.token)
        // Registration also posts the push token to user/gcm/v2.
        assertTrue(AppHost.waitUntil { server.posts("user/gcm/v2").isNotEmpty() })
        press(DialogInterface.BUTTON_NEGATIVE)

        waitPage<TermsFragment>(registration)
        click(registration, R.id.cb_agree)
        click(registration, R.id.btn_terms)

        waitPage<PhoneInputFragment>(registration)
        // The number is typed with a leading zero, and the server later stores it without one:
        // "08123456789" becomes "8123456789".
        text(registration, R.id.phoneNumberEditText, "08123456789")
        click(registration, R.id.verificationButton)

        waitPage<PhoneVerifyFragment>(registration)
        // The server hands out the code it sent for the number without its leading zero.
        text(registration, R.id.verifyCodeEditText, server.codeFor("8123456789"))
        click(registration, R.id.submitButton)
        assertTrue(AppHost.waitUntil { server.user("fb-new").phoneNumber == "8123456789" })

        waitPage<ReferralFragment>(registration)
        text(registration, R.id.et_referral_id, "FRIEND")
        click(registration, R.id.btn_referral_id)

        waitPage<DownloadingFragment>(registration)
        assertTrue(AppHost.waitUntil(20000) { shadowOf(registration).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(registration).nextStartedActivity.component!!.className)
        // Phone verification and the FRIEND code together credit VERIFY_POINTS plus 20.
        assertEquals(StandInServer.VERIFY_POINTS + 20, server.user("fb-new").points)
        // The downloading page leaves the app on the asset version the server publishes.
        assertEquals(server.assetVersion(), app.assetVersion)
    }

    @Test fun tooFewFriendsShowDialog8AndLogOut() {
        val registration = registration()
        // With 49 friends, too few for the app, registration is refused.
        login(registration, friends = 49)
        assertEquals(app.getString(R.string.dialog_insufficient_fb_friends_message), message())
        assertNull(AccessToken.getCurrentAccessToken())
        // The server has no fb-new user, so the app stopped before registering.
        assertNull(server.user("fb-new"))
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling the dialog and idling the looper makes the activity finish.
        assertTrue(registration.isFinishing)
    }

    @Test fun secondAccountOnTheDeviceShowsDialog10() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        (java.net.URL("${server.baseUrl}/api/user/register/v3").openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""{"fb_id":"fb-first","android_id":"device-1"}""".toByteArray()) }
        }.inputStream.close()
        login(registration())
        assertEquals(app.getString(R.string.dialog_duplicate_device_message), message())
        assertNull(server.user("fb-new"))
    }

    @Test fun unreachableServerOffersRetryOfTheRegistration() {
        hostDown(true)
        login(registration())
        assertEquals(app.getString(R.string.dialog_connection_error_message), message())
        hostDown(false)
        // Once the host is reachable again, the retry button repeats the registration, which then
        // succeeds.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppHost.waitUntil { dialogShown() })
        assertEquals(app.getString(R.string.dialog_post_fb_message), message())
        assertEquals(server.user("fb-new").token, app.token)
    }

    @Test fun refusedRegistrationEndsTheLoginWithARetry() {
        // a Facebook profile without an id, which the server refuses
        login(registration(), id = null)
        assertEquals(app.getString(R.string.dialog_connection_error_message), message())
    }

    @Test fun referralResultOfTheRegistrationPicksThePopup() {
        server.addReferralCode("FRIEND", 20)
        // The referral code saved in Prefs is sent with the registration.
        Prefs.putString("referral_v3_code", "FRIEND")
        val first = registration()
        login(first)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() is ReferralSuccessPopup)
        // The 20 points come from the referral alone, since the phone is not verified yet.
        assertEquals(20, server.user("fb-new").points)
        press(DialogInterface.BUTTON_POSITIVE)
        waitPage<TermsFragment>(first)

        Prefs.putString("referral_v3_code", "OTHER")
        login(registration())
        // A second registration for fb-new with another code is refused as already enrolled.
        assertEquals(app.getString(R.string.referral_failed_message_already_join_another_program), message())
    }

    @Test fun reLoginAsksFacebookAgain() {
        AppHost.signIn(server, "fb-new")
        val registration = registration(reLogin = true)
        // With re-login set, the activity starts the Facebook screen itself, without a button
        // click.
        assertTrue(AppHost.waitUntil { shadowOf(registration).peekNextStartedActivityForResult() != null })
        facebookAnswers(registration)
        assertTrue(AppHost.waitUntil { dialogShown() })
        // The new Facebook token from the login reaches the server.
        assertEquals("fb-token-fb-new", server.user("fb-new").fbToken)
    }

    @Test fun phoneNumberIsDigitsWithoutLeadingZeroAnd62() {
        AppHost.signIn(server)
        val registration = registration(pos = 2)
        waitPage<PhoneInputFragment>(registration)
        val field = registration.findViewById<EditText>(R.id.phoneNumberEditText)
        // The empty string and "81a23" fail the digit check, and "062" is rejected as no number at
        // all.
        for ((input, error) in listOf("" to R.string.phone_only_number, "81a23" to R.string.phone_only_number, "062" to R.string.phone_not_inputed)) {
            field.setText(input)
            click(registration, R.id.verificationButton)
            assertEquals(app.getString(error), field.error.toString())
        }
        // No invalid input reached the server.
        assertTrue(server.posts("user/registerPhoneNumber/v2").isEmpty())
        field.setText("0628123456")
        click(registration, R.id.verificationButton)
        waitPage<PhoneVerifyFragment>(registration)
        // The leading "0" and the "62" are removed: "0628123456" is stored as pending phone
        // "8123456".
        assertEquals("8123456", server.user("fb-1").pendingPhone)
    }

    @Test fun usedPhoneShowsDialog9AndSkipGoesToReferral() {
        AppHost.signIn(server, "fb-2")
        server.user("fb-2").phoneNumber = "8123456"
        AppHost.signIn(server)
        // Sets the referral deadline one hour ahead, in seconds, so the referral page stays open.
        Prefs.putLong("time-limit", System.currentTimeMillis() / 1000 + 3600)
        val registration = registration(pos = 2)
        waitPage<PhoneInputFragment>(registration)
        // "08123456" is typed with its leading zero, and the server already knows "8123456" as
        // fb-2's phone.
        text(registration, R.id.phoneNumberEditText, "08123456")
        click(registration, R.id.verificationButton)
        assertTrue(AppHost.waitUntil { dialogShown() })
        assertEquals(app.getString(R.string.dialog_phone_used_message), message())
        click(registration, R.id.skipButton)
        val skip = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Verify now", skip.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertEquals("Later", skip.getButton(DialogInterface.BUTTON_POSITIVE).text)
        press(DialogInterface.BUTTON_NEGATIVE)
        // "Verify now" stays on the phone input page.
        assertTrue(page(registration) is PhoneInputFragment)
        click(registration, R.id.skipButton)
        // "Later" skips verification and goes to the referral page.
        press(DialogInterface.BUTTON_POSITIVE)
        waitPage<ReferralFragment>(registration)
    }

    @Test fun verificationRefusesAWrongCodeResendsAndReadsTheSms() {
        AppHost.signIn(server)
        val registration = registration(pos = 2)
        waitPage<PhoneInputFragment>(registration)
        text(registration, R.id.phoneNumberEditText, "8123456")
        click(registration, R.id.verificationButton)
        waitPage<PhoneVerifyFragment>(registration)
        val code = registration.findViewById<EditText>(R.id.verifyCodeEditText)
        code.setText("x")
        click(registration, R.id.submitButton)
        assertTrue(AppHost.waitUntil { code.error != null })
        // The code "x" is refused with the wrong-code error on the field.
        assertEquals(app.getString(R.string.wrong_code), code.error.toString())

        val resend = registration.findViewById<View>(R.id.resendTextView)
        // Resending is disabled at first and is enabled only after 31 seconds of main-looper time.
        assertFalse(resend.isClickable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(resend.isClickable)
        resend.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // The resend, once confirmed, makes a second registration post for the number.
        assertTrue(AppHost.waitUntil { server.posts("user/registerPhoneNumber/v2").size == 2 })

        registration.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your Jakpat verification code is ${server.codeFor("8123456")}"))
        assertTrue(AppHost.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_points) != null })
        // The point dialog shows the verification reward as "+ " followed by VERIFY_POINTS.
        assertEquals("+ ${StandInServer.VERIFY_POINTS}", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_points).text.toString())
        assertEquals("8123456", server.user("fb-1").phoneNumber)
        assertEquals("8123456", app.loginSession.phoneNumber)
        // the referral deadline of this session has passed, so its page moves on at once
        waitPage<DownloadingFragment>(registration)
    }

    @Test fun referralCountdownUnknownCodeAndSkip() {
        AppHost.signIn(server)
        Prefs.putLong("time-limit", System.currentTimeMillis() / 1000 + 3600)
        val registration = registration(pos = 4)
        waitPage<ReferralFragment>(registration)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // An hour minus about 3 seconds gives 59:57 left, so the label starts with "Time left:
        // 00:59:5".
        assertTrue(registration.findViewById<TextView>(R.id.tv_referral_time_limit).text.startsWith("Time left: 00:59:5"))
        text(registration, R.id.et_referral_id, "NOPE")
        click(registration, R.id.btn_referral_id)
        val description = registration.findViewById<TextView>(R.id.tv_referral_desc)
        // An unknown code keeps the page open and names the code in its description.
        assertTrue(AppHost.waitUntil { description.text.toString() == "Referral code NOPE is not known" })
        click(registration, R.id.tv_skip)
        // Skipping goes on to the downloading page.
        waitPage<DownloadingFragment>(registration)
    }

    @Test fun failedDownloadShowsDialog1AndTheReloadButtonAfterAMinute() {
        AppHost.signIn(server)
        // The host is made unreachable before the page is built, so the first download fails.
        hostDown(true)
        val registration = registration(pos = 5)
        waitPage<DownloadingFragment>(registration)
        assertTrue(AppHost.waitUntil { dialogShown() })
        assertEquals(app.getString(R.string.dialog_connection_error_message), message())
        val reload = registration.findViewById<View>(R.id.reloadLoadingButton)
        assertFalse(reload.isShown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The reload button appears only after 61 seconds of looper time.
        assertTrue(reload.isShown)
        hostDown(false)
        reload.performClick()
        assertTrue(AppHost.waitUntil { shadowOf(registration).peekNextStartedActivity() != null })
        // After the host comes back, reloading downloads the assets and opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(registration).nextStartedActivity.component!!.className)
        assertEquals(server.assetVersion(), app.assetVersion)
    }

    private fun downloadListener(status: (Int) -> Unit) = object : Controller.ProgressListener {
        // Passes only the status to the callback and ignores the message.
        override fun progressStatus(status: Int, message: String?) = status(status)
    }

    @Test fun failedAssetVerificationFailsTheAssetStep() {
        AppHost.signIn(server)
        // Starts at 1 so that neither 0 nor -1 is reported by chance.
        var status = 1
        ShadowLooper.idleMainLooper()
        DownloadingController(app, downloadListener { status = it }).checkAssetVersion()
        val end = System.currentTimeMillis() + 10000
        // Spins for up to 10 seconds until the check has posted work to the main looper, so that
        // the assets change only after the version reply has arrived.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        server.publishAssets() // the verification file that the version reply names is gone
        // A status of -1 marks the asset step as failed.
        assertTrue(AppHost.waitUntil { status == -1 })
    }

    @Test fun pageThatFailedWithNoListenerIsDownloadedAgainAndItsTokenNotLogged() {
        // signIn returns the token, which the last assertion searches for in the log.
        val token = AppHost.signIn(server)
        hostDown(true)
        // The first download has no listener and fails while the host is unreachable.
        app.getDownloadingController(null).downloadHome()
        // Waits a full second, since the predicate is always false.
        AppHost.waitUntil(1000) { false }
        hostDown(false)
        var status = 1
        app.getDownloadingController(downloadListener { status = it }).downloadHome()
        // The home page file takes the first name in R.array.local_names plus ".html", inside the
        // app directory named by R.string.dir.
        val home = File(app.getDir(app.getString(R.string.dir), 0), app.resources.getStringArray(R.array.local_names)[0] + ".html")
        // A status of 0 and the file on disk show the page was downloaded again after the earlier
        // failure.
        assertTrue(AppHost.waitUntil { status == 0 } && home.exists())
        // No log line written during either download contains the session token.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(token) })
    }

    @Test fun extractionRefusesAFileThatFailsItsHash() {
        val base = File(app.filesDir, "assets")
        val zip = File(app.cacheDir, "assets.zip")
        // Writes a zip whose single entry, index.html, holds "<html/>".
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("index.html")); it.write("<html/>".toByteArray()) }
        assertFalse(ZipExtractor.extract(app, base.path, zip, listOf(FileContent("index.html", "0".repeat(32))), 0))
        // A refused extraction leaves no copy of the file in the target directory.
        assertFalse(File(base, "index.html").exists())
    }
}
