package com.weldelin.jakpat

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.SuccessDialogEds
import com.weldelin.jakpat.helpers.JsBridge.BridgeWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class EcommerceDiarySyncRegistrationActivityTest {

    private lateinit var server: StandInServer
    private lateinit var survey: LocalWebViewActivity
    private lateinit var started: Intent

    @Before
    fun setUp() {
        server = AppHost.startServer()
        SurveyHost.login("fb-eds")
        survey = SurveyHost.open(server)
    }

    /** The page asks for the registration screen of program 5. */
    private fun open(): EcommerceDiarySyncRegistrationActivity {
        survey.findViewById<BridgeWebView>(R.id.web_view).dispatch("eds_program_showRegistrationPage",
                """{"program_id":5,"program_instruction":"Add the emails of your shop receipts","program_name":"Diary"}""") { }
        started = shadowOf(survey).nextStartedActivity
        return Robolectric.buildActivity(EcommerceDiarySyncRegistrationActivity::class.java, started).setup().get()
    }

    /** Adds a Google account through the sign-in screen. */
    private fun add(eds: Activity, email: String) {
        eds.findViewById<View>(R.id.btnAddEmail).performClick()
        val signIn = shadowOf(eds).nextStartedActivity
        shadowOf(eds).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount.email", email)
                .putExtra("googleSignInAccount.serverAuthCode", "code-$email"))
    }

    private fun row(eds: Activity, position: Int): View {
        val list = eds.findViewById<RecyclerView>(R.id.rvEmail)
        AppHost.waitUntil(1000) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun register(eds: Activity) {
        val posted = server.posts("ecommerce-diary-sync/program/5/register").size
        eds.findViewById<View>(R.id.btnRegister).performClick()
        AppHost.waitUntil { server.posts("ecommerce-diary-sync/program/5/register").size > posted && ShadowDialog.getLatestDialog().let { it !is LoadingDialog || !it.isShowing } }
    }

    @Test
    fun accountsAreRegisteredAndTheProgramReturned() {
        val eds = open()
        assertEquals("Diary", eds.findViewById<TextView>(R.id.tvProgramName).text.toString())
        assertFalse(eds.findViewById<View>(R.id.btnRegister).isEnabled)
        add(eds, "a@mail.test")
        add(eds, "b@mail.test")
        add(eds, "c@mail.test")
        row(eds, 1).findViewById<View>(R.id.removeEmail).performClick()
        assertTrue(eds.findViewById<View>(R.id.btnRegister).isEnabled)

        register(eds)
        assertEquals(1, server.posts("ecommerce-diary-sync/program/5/register").size)
        assertFalse(server.posts("ecommerce-diary-sync/program/5/register")[0].contains("b@mail.test"))
        val popup = ShadowDialog.getLatestDialog()
        assertEquals(eds.getString(R.string.eds_popup_success_message) + " Diary", popup.findViewById<TextView>(R.id.tvMessage).text.toString())
        popup.findViewById<View>(R.id.btnOk).performClick()
        assertTrue(eds.isFinishing)
        assertEquals(5, shadowOf(eds).resultIntent.getIntExtra("program_id", 0))
        assertEquals("javascript:eds_program_showTransactionPage()",
                SurveyHost.answer(survey, started, Activity.RESULT_OK, shadowOf(eds).resultIntent))
        server.stop()
    }

    @Test
    fun usedEmailBlocksRegisterUntilRemoved() {
        val first = open()
        add(first, "a@mail.test")
        register(first)
        val eds = open()
        add(eds, "d@mail.test")
        add(eds, "a@mail.test")
        register(eds)
        assertTrue(ShadowDialog.getLatestDialog() !is SuccessDialogEds || !ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Email sudah digunakan, mohon gunakan email lain.", row(eds, 1).findViewById<TextView>(R.id.errorMessage).text.toString())
        assertFalse(eds.findViewById<View>(R.id.btnRegister).isEnabled)
        assertFalse(eds.findViewById<View>(R.id.btnAddEmail).isEnabled)
        row(eds, 1).findViewById<View>(R.id.removeEmail).performClick()
        assertTrue(eds.findViewById<View>(R.id.btnRegister).isEnabled)
        server.stop()
    }

    @Test
    fun noServerShowsTheErrorPopup() {
        val eds = open()
        add(eds, "a@mail.test")
        server.stop()
        eds.findViewById<View>(R.id.btnRegister).performClick()
        AppHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(eds.getString(R.string.dialog_eds_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(eds.isFinishing)
    }
}
