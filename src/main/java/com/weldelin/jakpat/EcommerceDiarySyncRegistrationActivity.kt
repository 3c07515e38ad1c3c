/*
 * Registers one or more Gmail accounts for a program: each Google Sign-In result becomes an entry
 * in listEmail, holding the account's address and server auth code. afterViews reads the program
 * extras, then builds the sign-in client, the list adapter, the two dialogs and the controller,
 * and finally wires the buttons. listEmail is the same list instance the adapter displays, so
 * every change to it is followed by updateView, which redraws the list and decides which buttons
 * are enabled. The register button hands the list and program id to the controller, which receives
 * this activity; the public methods for loading, errors, success and the response are left for
 * outside callers.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView

import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.jakpat.adapters.EcommerceDiarySyncAdapter
import com.weldelin.jakpat.controller.ui.EcommerceDiarySyncRegistrationController
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.SuccessDialogEds
import com.weldelin.jakpat.entities.EmailEcommerceDiarySync
import com.weldelin.jakpat.entities.EmailEcommerceDiarySyncEntity
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.network.entities.EmailEdsResponseEntity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import kotlinx.android.synthetic.main.activity_get_email_eds.*
import org.jetbrains.anko.backgroundDrawable

class EcommerceDiarySyncRegistrationActivity : GITActivity() {
    companion object {
        const val KEY_PROGRAM_ID = "program_id"
        const val KEY_PROGRAM_INSTRUCTION = "program_instruction"
        const val KEY_PROGRAM_NAME = "program_name"
    }

    /**
     * Request code for the sign-in intent; onActivityResult handles only results that carry it.
     */
    private val REQ_CODE_GOOGLE = 111
    /**
     * Read-only Gmail scope, requested together with a server auth code so the code sent later can
     * be exchanged for that access.
     */
    private val GMAIL_SCOPE = "https://www.googleapis.com/auth/gmail.readonly"

    lateinit var token: String
    private var programId: Int = 0
    lateinit var registrationController: EcommerceDiarySyncRegistrationController
    lateinit var edsAdapter: EcommerceDiarySyncAdapter
    lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Shared by reference with edsAdapter, so edits here must be followed by notifyDataSetChanged
     * (via updateView) before they are shown.
     */
    private var listEmail: MutableList<EmailEcommerceDiarySync> = mutableListOf()
    lateinit var progress: LoadingDialog
    lateinit var successPopup: SuccessDialogEds
    private  var programInstruction = ""
    private var programName = ""

    override fun getLayoutResources(): Int {
        return R.layout.activity_get_email_eds
    }

    /**
     * Order matters: the extras must be read first, because initController uses programId and
     * initSuccessPopup uses programName; the list starts empty, so the register button begins
     * disabled.
     */
    override fun afterViews() {
        setProgramVariable()
        initVariables()
        updateButtonSyncStatus()
        setActionButton()
    }

    private fun setProgramVariable() {
        programId = intent.getIntExtra(KEY_PROGRAM_ID, 0)
        programInstruction = intent.getStringExtra(KEY_PROGRAM_INSTRUCTION)
        programName = intent.getStringExtra(KEY_PROGRAM_NAME)

        tvInstruction.text = programInstruction
        tvProgramName.text = programName
    }

    private fun initVariables() {
        initGoogleSigninClient()
        initRecyclerView()
        initLoading()
        initSuccessPopup()
        initController()
    }

    private fun initGoogleSigninClient() {
        val serverClientId = getServerClientId()
        // The same server client id is used for both the auth code and the ID token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope(GMAIL_SCOPE))
                .requestServerAuthCode(serverClientId)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    private fun getServerClientId() : String {
        return getString(R.string.server_client_id_production)
    }

    private fun initRecyclerView() {
        // removeEmail is passed as a function reference; the adapter calls it with the row
        // position to drop.
        edsAdapter = EcommerceDiarySyncAdapter(listEmail, ::removeEmail)
        val recyclerView = findViewById<RecyclerView>(R.id.rvEmail)
        recyclerView.adapter = edsAdapter
    }

    private fun initLoading() {
        progress =  LoadingDialog(this, getResolution())
        // The loading dialog can be closed with back, but not by touching outside it.
        progress.setCancelable(true)
        progress.setCanceledOnTouchOutside(false)
    }

    private fun initSuccessPopup() {
        // When the dialog invokes this block, the popup closes and the activity finishes with an
        // OK result.
        successPopup = SuccessDialogEds(this, getResolution()) {
            dismissSuccessPopup()
            showTransactionPage()
        }
        successPopup.setCanceledOnTouchOutside(false)
        successPopup.message = getString(R.string.eds_popup_success_message) + " "+programName
    }

    private fun getResolution(): Float {
        // Falls back to the activity's own resolution when app is null.
        return app?.resolution ?: resolution
    }

    private fun initController() {
        registrationController = EcommerceDiarySyncRegistrationController(this, programId)
    }

    fun showSuccessPopup() {
        successPopup.show()
    }

    private fun dismissSuccessPopup() {
        successPopup.dismiss()
    }

    /**
     * updateView runs after each removal, so removing the last erroneous entry can re-enable both
     * buttons.
     */
    fun removeEmail(position: Int) {
        listEmail.removeAt(position)
        updateView()
    }

    private fun updateButtonSyncStatus() {
        if (listEmail.isEmpty()) setStatusButtonSync(false)
        else setStatusButtonSync(true)
    }

    private fun setStatusButtonSync(status: Boolean) { // status == true -> Sync Button active
        btnRegister.isEnabled = status

        val backgroundButton = if(status) R.drawable.eds_register_green else R.drawable.eds_register_grey
        btnRegister.backgroundDrawable = ContextCompat.getDrawable(this, backgroundButton)
    }

    private fun setActionButton() {
        btnAddEmail?.setOnClickListener { callGoogleSignIn() }
        btnRegister?.setOnClickListener { sendEmail() }
        btnCancel?.setOnClickListener { finish() }
    }

    private fun callGoogleSignIn() {
        startActivityForResult(googleSignInClient.signInIntent, REQ_CODE_GOOGLE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled sign-ins and other request codes go to the default handling.
        if (requestCode == REQ_CODE_GOOGLE && resultCode == Activity.RESULT_OK) {
            try {
                // An ApiException thrown while reading the account is caught below and shown as
                // the error popup.
                val account = registrationController.getAccountFromEmail(data)
                processEmail(account)
                updateView()
            } catch (e: ApiException) {
                e.printStackTrace()
                showErrorPopup()
            }
            // Signing out on both success and failure means the next add starts a fresh sign-in
            // instead of reusing this account.
            signOut()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun processEmail(account: GoogleSignInAccount?) {
        // The !! operators throw NullPointerException if the account, its email or its auth code
        // is null; the ApiException handler does not catch that.
        val email = account?.email!!
        val authCode = account?.serverAuthCode!!
        val emailEds = EmailEcommerceDiarySync(email, authCode)
        val position = getEmailPosition(emailEds)
        // an account that is already listed replaces its earlier entry
        if (position == -1) addEmail(emailEds)
        else replaceEmail(position, emailEds)
    }

    private fun getEmailPosition(emailFromGoogle: EmailEcommerceDiarySync): Int {
        // A linear scan returns the first match, or -1 when no entry matches.
        for (position in 0 until listEmail.size) {
            val emailFromList = listEmail[position]
            if (isEqual(emailFromList.email, emailFromGoogle.email)) {
                return position
            }
        }
        return -1
    }

    private fun isEqual(emailFromList: String?, emailFromGoogle: String?): Boolean{ // equal -> returns true
        // Case-insensitive comparison; two nulls count as equal, but null and a non-null address
        // do not.
        return emailFromList.equals(emailFromGoogle, true)
    }

    private fun addEmail(emailEds: EmailEcommerceDiarySync) {
        listEmail.add(emailEds)
    }

    private fun replaceEmail(position: Int, emailEds: EmailEcommerceDiarySync) {
        listEmail[position] = emailEds
    }

    /**
     * Example: an empty list disables register and enables add; if every entry has a blank error,
     * both are enabled; if any entry has an error, both are disabled until it is removed.
     */
    private fun updateView() {
        edsAdapter.notifyDataSetChanged()

        if(!listEmail.isEmpty()) {
            if (isListEmailCorrect()){
                setStatusButtonSync(true)
                setStatusBtnAddEmail(true)
            }
            else {
                setStatusButtonSync(false)
                setStatusBtnAddEmail(false)
            }
        }
        else {
            setStatusButtonSync(false)
            setStatusBtnAddEmail(true)
            }
    }

    private fun setStatusBtnAddEmail(status: Boolean) {
        btnAddEmail.isEnabled = status

        val backgroundButton = if(status) R.drawable.eds_register_green else R.drawable.eds_register_grey
        btnAddEmail.backgroundDrawable = ContextCompat.getDrawable(this, backgroundButton)
    }

    /**
     * Sign Out for Google Sign In
     */
    private fun signOut() {
        googleSignInClient.signOut()
    }

    fun showLoading() {
        progress.show()
    }

    fun dismissLoading() {
        progress.dismiss()
    }

    private fun sendEmail() {
        // The entity carries the live listEmail, not a snapshot.
        val entity = EmailEcommerceDiarySyncEntity(programId, listEmail)
        registrationController.sendEmail(entity)
    }

    /**
     * Return to Transaction Page on Success Registration Sync Email
     */
    private fun showTransactionPage() {
        val intent = Intent()
        // The program id is returned so the calling screen knows which program was registered.
        intent.putExtra(KEY_PROGRAM_ID, programId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun showErrorPopup() {
        val dialogMessage = getString(R.string.dialog_eds_error)
        val dialog = DialogFactory.createDialog(this,
                null,
                dialogMessage,
                "OKE",
                null,
                DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface?.dismiss()
                }, true)
        dialog.show()
    }

    fun setResponseSendEmail(entities: List<EmailEdsResponseEntity>) {
        // The whole list is replaced by the server's entries, each keeping its error text, so
        // updateView can block another send while any error remains.
        listEmail.clear()

        entities.forEach {
            // Because toString is called on these fields, a null email or auth code becomes the
            // text "null" rather than null.
            val emailEds = EmailEcommerceDiarySync(it.email.toString(), it.auth_code.toString(), it.error)
            listEmail.add(emailEds)
        }

        updateView()
    }

    /**
     * all returns true for an empty list, but updateView only calls this when the list is
     * non-empty.
     */
    private fun isListEmailCorrect():Boolean = listEmail.all {it.error.isNullOrBlank()}

}
