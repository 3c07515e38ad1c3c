/*
 * Exercises each row of the settings tab of MainActivity end to end against a local test server,
 * with a user signed in before every test. A test first calls settings(), which builds
 * MainActivity and stores its controller in main. open() then presses a row and creates the screen
 * that row started, and back() feeds that screen's result to MainActivity and cycles it through
 * pause and resume so the tab redraws. The dialog helpers act on whichever AlertDialog Robolectric
 * saw last. Tests that need a failing request point the "jakpat.host" system property at an
 * unreachable host and rebuild ListURLs.shared, then restore both before retrying.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.pixplicity.easyprefs.library.Prefs
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.jakpat.entities.ReferralEntity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

/** Job 16: the rows of the settings tab (MainActivity, page 4). */
@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    private lateinit var server: StandInServer
    /**
     * Assigned only by settings(), and reassigned when a test calls it twice; open(), back() and
     * the tests read it, so settings() must run first or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * A getter, so each read fetches the current Application; the cast to GITApplication is needed
     * because the assertions read session and preference fields from it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GITApplication

    /**
     * Signing in before any activity is built means MainActivity starts with a session; the tests
     * then read the server record "fb-1" as that user.
     */
    @Before fun setUp() {
        server = AppHost.startServer()
        AppHost.signIn(server)
    }

    /**
     * JUnit runs this even when the test failed, so each test's server is stopped.
     */
    @After fun tearDown() { server.stop() }

    /** Opens the settings tab once the profile has been loaded into the session. */
    private fun settings(): MainActivity {
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("page", 4)).setup()
        // waitUntil returns whether the condition came true in time, so assertTrue fails the test
        // instead of letting it read a tab that has not loaded; it needs both a positive session
        // id and a shown version row.
        assertTrue(AppHost.waitUntil { app.loginSession.id > 0 && main.get().findViewById<View>(R.id.tv_version).isShown })
        // Cycling pause and resume reruns the tab's resume path, so views filled on resume show
        // the profile that arrived after setup().
        main.pause().resume()
        return main.get()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Presses a row that opens a screen for the result, and creates that screen. */
    private fun open(id: Int): Pair<Intent, Activity> {
        main.get().findViewById<View>(id).performClick()
        // peek rather than next leaves the intent queued for AppHost.follow, which builds the
        // screen, and keeps the same intent for back(); the !! fails the test when there was
        // nothing to follow.
        val started = shadowOf(main.get()).peekNextStartedActivity()
        return started to AppHost.follow(main.get())!!
    }

    /** Hands the finished screen's result back to the settings, as the system does on return. */
    private fun back(started: Intent, screen: Activity) {
        // receiveResult pairs the started intent with its startActivityForResult request to find
        // the request code, then delivers the code and data the screen set with setResult, as
        // onActivityResult would receive them.
        shadowOf(main.get()).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Resumes after the result so rows that are refreshed on resume show the new value.
        main.pause().resume()
    }

    /**
     * Null when no dialog has been shown or the latest one has no message; tests compare it with
     * string resources.
     */
    private fun latestMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    private fun press(which: Int) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE; the latest dialog is
        // not null-checked here, so one must already be shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        // Idling the main looper runs the work the click posted, such as dismissing the dialog or
        // showing the next one, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun phoneAndEmailChangedFromTheSettingsShowThere() {
        settings()
        val (phoneIntent, phone) = open(R.id.ll_phone_number)
        phone.findViewById<EditText>(R.id.phoneNumberEditText).setText("81234567")
        phone.findViewById<View>(R.id.verificationButton).performClick()
        // The phone flow needs the code the server issued, so the test waits for both that code
        // and the code field before typing the code back.
        assertTrue(AppHost.waitUntil { server.codeFor("81234567") != null && phone.findViewById<View>(R.id.verifyCodeEditText) != null })
        phone.findViewById<EditText>(R.id.verifyCodeEditText).setText(server.codeFor("81234567"))
        phone.findViewById<View>(R.id.submitButton).performClick()
        assertTrue(AppHost.waitUntil { phone.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(phone).resultCode)
        back(phoneIntent, phone)
        assertTrue(AppHost.waitUntil { text(main.get(), R.id.tv_phone_number) == "81234567" })

        val (emailIntent, email) = open(R.id.ll_email)
        // The spaces around the address check trimming: the server record and the email row both
        // hold it without them.
        email.findViewById<EditText>(R.id.et_email).setText(" me@example.com ")
        email.findViewById<View>(R.id.submitButton).performClick()
        assertTrue(AppHost.waitUntil { email.isFinishing })
        assertEquals("me@example.com", server.user("fb-1").email)
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        back(emailIntent, email)
        // Asserted without waiting, unlike the phone row, so the email row must already be filled
        // when back() returns.
        assertEquals("me@example.com", text(main.get(), R.id.tv_email))
    }

    @Test fun referralRowShowsWhileOpenAndAnAcceptedCodeReloadsTheProfile() {
        // The code FRIEND is worth 20 points on the server, which the points assertion below
        // checks.
        server.addReferralCode("FRIEND", 20)
        // The referral row shows while the session's referral is open: isStatus true and time in
        // epoch seconds one hour ahead, for example now 1,000,000 s gives 1,003,600. It is set
        // before settings() so the tab sees it when first drawn.
        app.loginSession = app.loginSession.apply { referral = ReferralEntity().apply { isStatus = true; time = System.currentTimeMillis() / 1000 + 3600 } }
        settings()
        assertTrue(main.get().findViewById<View>(R.id.tv_extra_point).isShown)
        val (started, referral) = open(R.id.tv_extra_point)
        // Opened from the settings, the referral screen hides its skip link.
        assertFalse(referral.findViewById<View>(R.id.tv_skip).isShown)
        referral.findViewById<EditText>(R.id.et_referral_id).setText("FRIEND")
        referral.findViewById<View>(R.id.btn_referral_id).performClick()
        assertTrue(AppHost.waitUntil { referral.isFinishing })
        // Points credited on the server confirm the code was accepted before the profile reload is
        // checked.
        assertEquals(20, server.user("fb-1").points)
        back(started, referral)
        // The accepted code makes the app reload the profile, whose referral is no longer open;
        // the session is polled because the reload finishes later.
        assertTrue(AppHost.waitUntil { !app.loginSession.referral!!.isStatus })
        // Resumes again so the row re-reads the reloaded session and hides.
        main.pause().resume()
        assertFalse(main.get().findViewById<View>(R.id.tv_extra_point).isShown)
    }

    @Test fun emailIsCheckedHereAndRefusedByTheServerWithoutClosing() {
        // Signing in as fb-2 first lets the test give that account the address, and signing in
        // again returns to the default user, so the address belongs to another account.
        AppHost.signIn(server, "fb-2")
        server.user("fb-2").email = "taken@example.com"
        AppHost.signIn(server)
        settings()
        val email = open(R.id.ll_email).second
        val field = email.findViewById<EditText>(R.id.et_email)
        field.setText("not-an-address")
        email.findViewById<View>(R.id.submitButton).performClick()
        // The malformed address is rejected on the screen with a field error; the single recorded
        // post checked at the end shows it never reached the server.
        assertEquals(app.getString(R.string.wrong_email), field.error.toString())
        field.setText("taken@example.com")
        email.findViewById<View>(R.id.submitButton).performClick()
        // The server refuses the taken address and the screen reports it with a toast; the wait
        // covers the request round trip.
        assertTrue(AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.failed_email) })
        assertFalse(email.isFinishing)
        // When the server refuses, the screen stays open and the session email stays empty, as it
        // was after sign-in.
        assertEquals("", app.loginSession.email)
        assertEquals(listOf("""{"email":"taken@example.com"}"""), server.posts("user/updateEmail"))
    }

    /**
     * Each toggle row writes its preference at once; the all box is checked while every toggle is
     * on and clears when any is off.
     */
    @Test fun notificationTogglesAreStoredAndAllSwitchesEveryOneOn() {
        settings()
        val screen = open(R.id.tv_notification).second
        fun box(id: Int) = screen.findViewById<CheckBox>(id)
        assertTrue(box(R.id.cb_active_all).isChecked)
        screen.findViewById<View>(R.id.ll_vibrate).performClick()
        screen.findViewById<View>(R.id.ll_redeem).performClick()
        assertFalse(app.isVibrateEnabled)
        assertFalse(app.isRedeemEnabled)
        // Sound was not touched and stays on, so each row changes only its own preference.
        assertTrue(app.isSoundEnabled)
        assertFalse(box(R.id.cb_active_all).isChecked)
        // With some toggles off, the all row switches each of the six on.
        screen.findViewById<View>(R.id.ll_all).performClick()
        assertTrue(listOf(app.isVibrateEnabled, app.isSoundEnabled, app.isHomeEnabled, app.isMyPageEnabled, app.isRedeemEnabled, app.isStuffEnabled).all { it })
        // A second press while all are on leaves the all box and the stuff box checked, so the all
        // row does not turn toggles off.
        screen.findViewById<View>(R.id.ll_all).performClick()
        assertTrue(box(R.id.cb_active_all).isChecked && box(R.id.cb_stuff).isChecked)
    }

    @Test fun jakpatIdIsRefusedEmptyOrPrefixedThenCheckedSavedAndShared() {
        // fb-2 takes the ID "taken" so a later check meets an ID in use; sign-in then returns to
        // the default user, whose ID shows as jakpat1.
        AppHost.signIn(server, "fb-2")
        server.user("fb-2").jakpatId = "taken"
        AppHost.signIn(server)
        settings()
        assertEquals("jakpat1", text(main.get(), R.id.tv_jakpat_id))
        val (started, screen) = open(R.id.ll_jakpat_id)
        val field = screen.findViewById<EditText>(R.id.et_jakpat_id)
        val button = screen.findViewById<TextView>(R.id.btn_check)
        // Checking the field as the screen filled it is refused with the error for IDs containing
        // jakpat, and an empty field with its own error; neither reaches the server, as the count
        // of two check posts below shows.
        button.performClick()
        assertEquals(app.getString(R.string.jakpat_id_contain_jakpat), field.error.toString())
        field.setText("")
        button.performClick()
        assertEquals(app.getString(R.string.empty_jakpat_id), field.error.toString())
        field.setText("taken")
        button.performClick()
        // A taken ID is reported in the description text rather than as a field error.
        assertTrue(AppHost.waitUntil { text(screen, R.id.tv_desc_create_jakpat_id) == "Jakpat ID taken is already taken" })
        // Editing the field right after pressing check discards the answer: once both check posts
        // (taken and budi) arrived and the pause passed, the button still reads check instead of
        // save.
        field.setText("budi")
        button.performClick()
        field.setText("jakpatx")
        assertTrue(AppHost.waitUntil { server.posts("user/jakpat_id/check").size == 2 })
        // A condition that is never true makes waitUntil use its whole 1500 ms as a plain pause.
        AppHost.waitUntil(1500) { false }
        assertEquals(app.getString(R.string.check), button.text)
        field.setText("budi")
        button.performClick()
        // Checking budi again with the field unchanged turns the button into save, yet nothing is
        // stored on the server until it is pressed.
        assertTrue(AppHost.waitUntil { button.text == app.getString(R.string.save) })
        assertNull(server.user("fb-1").jakpatId)
        button.performClick()
        // Editing the field after pressing save does not change what is saved: server and session
        // hold budi, not budi2, and the session no longer allows editing.
        field.setText("budi2")
        assertTrue(AppHost.waitUntil { !button.isShown })
        assertEquals("budi", server.user("fb-1").jakpatId)
        assertEquals("budi", app.loginSession.jakpatId)
        assertFalse(app.loginSession.isJakpatIdEnableEdit)
        // Sharing starts a chooser for a result; when it returns cancelled the screen finishes,
        // and back() then shows the new ID in the tab.
        screen.findViewById<View>(R.id.btn_share).performClick()
        val share = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, share.intent.action)
        shadowOf(screen).receiveResult(share.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
        back(started, screen)
        assertEquals("budi", text(main.get(), R.id.tv_jakpat_id))
    }

    @Test fun languageChosenTwiceIsStoredAsTheLanguageOfTheLastChoice() {
        val settings = settings()
        // Choices alternate between items 0 and 1; each stores the item plus one as the preference
        // and its code as text, for example item 1 gives 2 and "id". The configuration locale
        // follows the last choice.
        for ((item, language) in listOf(0 to "en", 1 to "id", 0 to "en", 1 to "id")) {
            settings.findViewById<View>(R.id.tv_bahasa).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            assertEquals(item + 1, app.languagePreference)
            assertEquals(language, app.languagePreferenceText)
        }
        assertEquals("id", settings.resources.configuration.locale.language)
    }

    @Test fun helpPrivacyContactAndReloadOpenTheirScreens() {
        val settings = settings()
        val shadow = shadowOf(settings)
        // The help row opens WebViewActivity in mode 4 with the help URL from the current
        // ListURLs.shared.
        settings.findViewById<View>(R.id.tv_help).performClick()
        val help = shadow.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, help.component!!.className)
        assertEquals(4, help.getIntExtra(WebViewActivity.KEY_MODE, 0))
        assertEquals(ListURLs.shared!!.PAGE_HELP_URL, help.getStringExtra(WebViewActivity.KEY_URL))
        settings.findViewById<View>(R.id.tv_privacy).performClick()
        assertEquals(TermsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.tv_contact).performClick()
        // The contact row starts a chooser that wraps the mail intent in EXTRA_INTENT; its only
        // recipient is the app's email string.
        val mail = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(settings.getString(R.string.email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        // The reload row resets the asset version to 0, turns on the logging preference, opens
        // RegistrationActivity with "pos" 5 and finishes the settings activity.
        settings.findViewById<View>(R.id.tv_reload).performClick()
        val reload = shadow.nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, reload.component!!.className)
        assertEquals(5, reload.getIntExtra("pos", 0))
        assertEquals(0, app.assetVersion)
        assertTrue(Prefs.getBoolean("isEnableLogging", false))
        assertTrue(settings.isFinishing)
    }

    @Test fun deletionIsRequestedThenCancelledWithARetryWhenTheServerIsUnreachable() {
        settings()
        // Before any request the cancel button is hidden and the delete row shown.
        assertFalse(main.get().findViewById<View>(R.id.tv_btn_del_acc).isShown)
        main.get().findViewById<View>(R.id.tv_del_acc).performClick()
        // The cast fails the test if the delete row opened another screen.
        val delete = AppHost.follow(main.get()) as DeleteAccountActivity
        // ListURLs.shared is rebuilt after each host change so the next request goes to the new
        // host; this one is unreachable, so the send fails.
        System.setProperty("jakpat.host", "http://127.0.0.1:1")
        ListURLs.shared = ListURLs()
        delete.findViewById<View>(R.id.btn_delete_account).performClick()
        assertTrue(AppHost.waitUntil { latestMessage() == app.getString(R.string.failed_send_del_account) })
        System.setProperty("jakpat.host", server.baseUrl)
        ListURLs.shared = ListURLs()
        // The failure dialog's positive button retries, now against the running server.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppHost.waitUntil { latestMessage() == app.getString(R.string.success_send_del_account) })
        assertEquals("waiting", server.user("fb-1").deleteStatus)
        // Dismissing the success dialog finishes the delete screen.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(delete.isFinishing)

        // After resume the tab swaps the delete row for the cancel button.
        main.pause().resume()
        assertFalse(main.get().findViewById<View>(R.id.tv_del_acc).isShown)
        main.get().findViewById<View>(R.id.tv_btn_del_acc).performClick()
        // The cancel button first asks for confirmation; confirming sends the cancel request,
        // which fails on the unreachable host.
        assertEquals(app.getString(R.string.cancel_del_account), latestMessage())
        System.setProperty("jakpat.host", "http://127.0.0.1:1")
        ListURLs.shared = ListURLs()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppHost.waitUntil { latestMessage() == app.getString(R.string.failed_cancel_del_acc) })
        System.setProperty("jakpat.host", server.baseUrl)
        ListURLs.shared = ListURLs()
        // Retry after restoring the host; the server record moves from waiting to canceled.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppHost.waitUntil { latestMessage() == app.getString(R.string.success_cancel_del_acc) })
        assertEquals("canceled", server.user("fb-1").deleteStatus)
        press(DialogInterface.BUTTON_POSITIVE)
        // Dismissing the success dialog restores the delete row and hides the cancel button
        // without another resume.
        assertTrue(main.get().findViewById<View>(R.id.tv_del_acc).isShown)
        assertFalse(main.get().findViewById<View>(R.id.tv_btn_del_acc).isShown)
    }

    @Test fun versionRowOpensTheStoreOnlyWhenAnUpdateIsNeeded() {
        // With these versions no update is needed: pressing the row starts nothing and the update
        // label stays hidden.
        server.setAppVersions(1, 0)
        var settings = settings()
        assertEquals("Version 1.0", text(settings, R.id.tv_version))
        // The asset label is the resource text, a space and app.assetVersion.
        assertEquals(app.getString(R.string.setting_asset_version) + " " + app.assetVersion, text(settings, R.id.tv_version_asset))
        settings.findViewById<View>(R.id.ll_version).performClick()
        assertNull(shadowOf(settings).nextStartedActivity)
        assertFalse(settings.findViewById<View>(R.id.tv_update).isShown)

        // With the server's versions changed, settings() builds a fresh MainActivity; the update
        // flag is set later, so the test waits for it and resumes before the label shows.
        server.setAppVersions(2, 0)
        settings = settings()
        assertTrue(AppHost.waitUntil { app.isNeedToUpdateApp })
        main.pause().resume()
        assertTrue(settings.findViewById<View>(R.id.tv_update).isShown)
        settings.findViewById<View>(R.id.ll_version).performClick()
        // The row now opens this package's store page through a market URI.
        assertEquals("market://details?id=" + settings.packageName, shadowOf(settings).nextStartedActivity.dataString)
    }
}
