/*
 * Builds Android AlertDialogs, either from caller-supplied text and labels or from numbered
 * presets whose type codes are the constants below. The preset overloads take a type code, read
 * the localized title, message, button labels or list items from resources in a when block, and
 * pass them to the message or list builder. Both builders return a created dialog without showing
 * it. The lambda overloads wrap a nullable (which) -> Unit callback in a
 * DialogInterface.OnClickListener and delegate to the deprecated listener overloads, so every
 * click path runs through them. A type code with no matching branch yields null, so callers must
 * null-check before calling show(); no state is kept between calls.
 */
package com.weldelin.jakpat.factories

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.weldelin.jakpat.R

object DialogFactory {
    /**
     * Type codes run from 1 to 35 with no gaps or repeats. The when blocks compare by equality, so
     * a repeated value would always land in the first matching branch.
     */
    const val NOT_CONNECTED_DIALOG = 1
    const val SKIP_PHONE_DIALOG = 2
    const val NOT_VERIFIED_DIALOG = 3
    const val POST_TO_FB_DIALOG = 4
    const val RESEND_VERIFY_DIALOG = 5
    const val UPDATE_DIALOG = 6
    const val FORCE_UPDATE_DIALOG = 7
    const val INSUFFICIENT_FRIENDS_DIALOG = 8
    const val PHONE_USED_DIALOG = 9
    const val DUPLICATE_DEVICE_DIALOG = 10
    const val LANGUAGE_SELECTOR = 11
    const val PHOTO_SOURCE_DIALOG = 12
    const val ADD_NEW_TAG = 13
    const val SIZE_TOO_SMALL = 14
    const val PHOTO_RE_UPLOAD = 15
    const val PHOTO_CANCEL = 16
    const val PHOTO_FAILED_UPLOAD = 17
    const val LOCAL_NAME_NULL = 18
    const val BACK_FROM_SURVEY = 19
    const val FAILED_SEND_SAVE = 20
    const val MAIN_SEND_SAVE_ANSWER = 21
    const val MAIN_FAILED_SEND_SAVE = 22
    const val SUCCESS_SEND_SAVE = 23
    const val FAILED_SEND_FINAL_ANSWER = 24
    const val NOTICE_SEND_FINAL = 25
    const val NOTICE_NEXT_EXTERNAL_SURVEY = 26
    /**
     * Matched only by the overload that takes custom text; passing it to the three-argument type
     * overload returns null.
     */
    const val NOTICE_NEXT_EXTERNAL_SURVEY_END = 27
    const val NOTICE_NEXT_Q_LINK = 28
    const val NOTICE_BACK_ON_EXTERNAL = 29
    const val SUCCESS_SEND_FINAL_ANSWER = 30
    const val NOTICE_SUCCESS_SEND_DEL_ACCOUNT = 31
    const val NOTICE_FAILED_SEND_DEL_ACCOUNT = 32
    const val NOTICE_CANCEL_DEL_ACCOUNT = 33
    const val NOTICE_FAILED_CANCEL_DEL = 34
    const val NOTICE_SUCCESS_CANCEL_DEL = 35

    /**
     * Forwards only the which code to the lambda. With a null lambda, a button tap still closes
     * the dialog but nothing is called back. For buttons, which is DialogInterface.BUTTON_POSITIVE
     * or BUTTON_NEGATIVE, so a single lambda handles both buttons and must branch on that value.
     */
    fun createDialog(context: Context, title : String?, content : String, positiveButton: String?, negativeButton : String?, cancelable : Boolean, onClickCallback: ((which: Int)->Unit)?): AlertDialog =
            createDialog(context, title, content, positiveButton, negativeButton,
                    DialogInterface.OnClickListener { dialog, which -> onClickCallback?.invoke(which)}, cancelable)

    /**
     * Builds a plain message dialog. The same listener is attached to both buttons, so it tells
     * them apart only by its which argument: a positive tap arrives as BUTTON_POSITIVE (-1) and a
     * negative tap as BUTTON_NEGATIVE (-2).
     */
    @Deprecated(message = "Use Callback instead of listener")
    fun createDialog(context: Context, title : String?, content : String, positiveButton: String?, negativeButton : String?, listener : DialogInterface.OnClickListener?, cancelable : Boolean): AlertDialog {
        val builder = AlertDialog.Builder(context)
                .setMessage(content)
                .setCancelable(cancelable)
        // Only non-null values are applied. A null title leaves the dialog untitled, and a null
        // label omits that button, so passing both labels null gives a dialog with no buttons at
        // all.
        title?.let {builder.setTitle(it)}
        positiveButton?.let {builder.setPositiveButton(it, listener)}
        negativeButton?.let {builder.setNegativeButton(it, listener)}
        return builder.create()
    }

    /**
     * List counterpart of the lambda wrapper. For a row, which is the zero-based row index:
     * tapping the second of three rows delivers 1.
     */
    private fun createDialog(context: Context, title : String?, content : Array<String>, positiveButton: String?,
                             negativeButton : String?,onClickCallback: ((which: Int)->Unit)?, cancelable : Boolean): AlertDialog =
            createDialog(context, title, content, positiveButton, negativeButton,
                    DialogInterface.OnClickListener{dialog, which -> onClickCallback?.invoke(which)}, cancelable)

    /**
     * Builds a list dialog in which each string becomes a tappable row; tapping a row reports its
     * index and closes the dialog. Buttons, when given, share the listener with the rows, so one
     * handler receives both button codes (negative) and row indexes (zero or more).
     */
    @Deprecated(message = "Use Callback instead of listener")
    private fun createDialog(context: Context, title: String?, content: Array<String>, positiveButton: String?,
                             negativeButton: String?, listener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog {
        // Unlike the message builder, setTitle is called here even when title is null.
        val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(content,listener)
                .setCancelable(cancelable)
        positiveButton?.let {builder.setPositiveButton(it, listener)}
        negativeButton?.let {builder.setNegativeButton(it, listener)}
        return builder.create()
    }

    /**
     * Lambda entry point for the presets; it returns null whenever the three-argument when has no
     * branch for the given type.
     */
    fun createDialog(context: Context, type: Int, onClickCallback: ((which: Int)->Unit)?): AlertDialog? =
            createDialog(context, type, DialogInterface.OnClickListener { dialog, which -> onClickCallback?.invoke(which)})

    /**
     * Maps a preset type to its resource strings and builds the dialog through the message builder
     * or the list builder.
     */
    @Deprecated(message = "Use callback instead of listener")
    fun createDialog(context: Context, type : Int, listener : DialogInterface.OnClickListener) : AlertDialog? {
        val alertDialog : AlertDialog?
        var title : String? = null
        var content : String
        // Labels start as null on every call, so each branch sets only what it shows. Any button
        // still null when a builder is called is not added.
        var positiveButton : String?=null
        var negativeButton : String?=null

        // Every branch except the two list presets uses the message builder. Only PHOTO_RE_UPLOAD
        // and BACK_FROM_SURVEY pass cancelable true. All other presets ignore Back and outside
        // taps, and they close only through a button or dismiss() called from code.
        alertDialog = when(type){
            NOT_CONNECTED_DIALOG -> {
                title = context.getString(R.string.dialog_connection_error_title)
                content = context.getString(R.string.dialog_connection_error_message)
                positiveButton = context.getString(R.string.dialog_connection_error_positive)
                negativeButton = context.getString(R.string.dialog_connection_error_negative)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            SKIP_PHONE_DIALOG -> {
                title = context.getString(R.string.skip_verify_title)
                content = context.getString(R.string.skip_verify_message)
                positiveButton = context.getString(R.string.later_btn)
                negativeButton = context.getString(R.string.skip_verify_negatif)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // No button labels are set, so this dialog shows only a title and message; being
            // non-cancelable, it stays open until dismissed from code.
            NOT_VERIFIED_DIALOG -> {
                title = context.getString(R.string.dialog_not_fb_verified_member_title)
                content = context.getString(R.string.dialog_not_fb_verified_member_message)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            POST_TO_FB_DIALOG -> {
                title = context.getString(R.string.dialog_post_fb_title)
                content = context.getString(R.string.dialog_post_fb_message)
                positiveButton = context.getString(R.string.dialog_post_fb_positive)
                negativeButton = context.getString(R.string.dialog_post_fb_negative)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            RESEND_VERIFY_DIALOG -> {
                title = context.getString(R.string.resend_verify_title)
                content = context.getString(R.string.resend_verify_message)
                positiveButton = context.getString(R.string.yes)
                negativeButton = context.getString(R.string.no)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            UPDATE_DIALOG -> {
                title = context.getString(R.string.update_title)
                content = context.getString(R.string.update_message)
                positiveButton = context.getString(R.string.update_ok)
                negativeButton = context.getString(R.string.later_btn)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // Uses the same text as UPDATE_DIALOG but has no negative button, which leaves the
            // positive button as the only choice.
            FORCE_UPDATE_DIALOG -> {
                title = context.getString(R.string.update_title)
                content = context.getString(R.string.update_message)
                positiveButton = context.getString(R.string.update_ok)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // Like NOT_VERIFIED_DIALOG, this has no buttons, so it closes only through dismiss()
            // from code.
            INSUFFICIENT_FRIENDS_DIALOG -> {
                title = context.getString(R.string.dialog_insufficient_fb_friends_title)
                content = context.getString(R.string.dialog_insufficient_fb_friends_message)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // Single-button notice: negativeButton keeps its initial null, so only the positive
            // button appears. The same shape is used by DUPLICATE_DEVICE_DIALOG and
            // LOCAL_NAME_NULL.
            PHONE_USED_DIALOG -> {
                title = context.getString(R.string.dialog_phone_used_title)
                content = context.getString(R.string.dialog_phone_used_message)
                positiveButton = context.getString(R.string.update_ok)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            DUPLICATE_DEVICE_DIALOG -> {
                title = context.getString(R.string.dialog_duplicate_device_title)
                content = context.getString(R.string.dialog_duplicate_device_message)
                positiveButton = context.getString(R.string.update_ok)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // List preset: the rows come from a string array resource, and the listener receives
            // the tapped row's index in that array, for example 0 for its first entry.
            LANGUAGE_SELECTOR -> {
                title = context.getString(R.string.dialog_language_title)
                var items = context.resources.getStringArray(R.array.dialog_language_message)
                createDialog(context, title, items, positiveButton, negativeButton,listener,false)
            }
            // Another list preset: no buttons are set, so the dialog closes only through a row tap
            // or from code.
            PHOTO_SOURCE_DIALOG -> {
                title = context.getString(R.string.dialog_photo_source_title)
                var items = context.resources.getStringArray(R.array.dialog_photo_source)
                createDialog(context, title, items, positiveButton, negativeButton,listener,false)
            }
            ADD_NEW_TAG -> {
                title = context.getString(R.string.add_new_tag)
                content = context.getString(R.string.content_add_new_tag)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.no_button)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            SIZE_TOO_SMALL -> {
                title = context.getString(R.string.title_photo_small)
                content = context.getString(R.string.content_photo_small)
                positiveButton = context.getString(R.string.positive_photo)
                negativeButton = context.getString(R.string.negative_photo)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // One of the two cancelable presets. Back or an outside tap closes it without calling
            // the click listener.
            PHOTO_RE_UPLOAD ->{
                title = context.getString(R.string.reupload_photo_title)
                content = context.getString(R.string.reupload_photo)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.no_button)
                createDialog(context, title, content, positiveButton, negativeButton,listener,true)
            }
            PHOTO_CANCEL ->{
                title = context.getString(R.string.cancel_upload_title)
                content = context.getString(R.string.cancel_upload_photo_content)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.no_button)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            PHOTO_FAILED_UPLOAD ->{
                title = context.getString(R.string.title_something_wrong)
                content = context.getString(R.string.failed_photo_content)
                // Takes its positive label from the connection-error preset and its negative label
                // from the photo-size preset.
                positiveButton = context.getString(R.string.dialog_connection_error_positive)
                negativeButton = context.getString(R.string.negative_photo)
                createDialog(context,title,content,positiveButton,negativeButton,listener,false)
            }
            LOCAL_NAME_NULL ->{
                title = context.getString(R.string.title_something_wrong)
                content = context.getString(R.string.failed_load)
                positiveButton = context.getString(R.string.update_ok)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // The other cancelable preset, with the same yes/no labels as PHOTO_RE_UPLOAD.
            BACK_FROM_SURVEY ->{
                title = context.getString(R.string.title_back_survey)
                content = context.getString(R.string.content_back_survey)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.no_button)
                createDialog(context, title, content, positiveButton, negativeButton,listener,true)
            }
            FAILED_SEND_SAVE -> {
                title = context.getString(R.string.title_something_wrong)
                content = context.getString(R.string.content_failed_send_save)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.no_button)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            MAIN_SEND_SAVE_ANSWER -> {
                title = context.getString(R.string.title_send_answer)
                content = context.getString(R.string.content_send_answer)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.no_button)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // Same message as FAILED_SEND_SAVE; only the negative label differs.
            MAIN_FAILED_SEND_SAVE ->{
                title = context.getString(R.string.title_something_wrong)
                content = context.getString(R.string.content_failed_send_save)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.skip)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // Untitled and without buttons, so only the message shows and the dialog must be
            // dismissed from code.
            SUCCESS_SEND_SAVE -> {
                title = null
                content = context.getString(R.string.content_success_send_save)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            FAILED_SEND_FINAL_ANSWER -> {
                title = context.getString(R.string.title_something_wrong)
                content = context.getString(R.string.content_failed_send_final_answer)
                positiveButton = context.getString(R.string.yes_button)
                // The negative label here is the same send-later label that NOTICE_SEND_FINAL
                // uses.
                negativeButton = context.getString(R.string.btn_send_later)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            NOTICE_SEND_FINAL -> {
                title = context.getString(R.string.notice_title)
                content = context.getString(R.string.notice_final_answer)
                positiveButton = context.getString(R.string.btn_send_now)
                negativeButton = context.getString(R.string.btn_send_later)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            NOTICE_NEXT_EXTERNAL_SURVEY ->{
                title = null
                content = context.getString(R.string.notice_work_external_survey)
                positiveButton = context.getString(R.string.btn_next)
                negativeButton = context.getString(R.string.btn_back)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // Same untitled Next/Back layout as NOTICE_NEXT_EXTERNAL_SURVEY; only the message
            // differs.
            NOTICE_NEXT_Q_LINK -> {
                title = null
                content = context.getString(R.string.notice_q_link)
                positiveButton = context.getString(R.string.btn_next)
                negativeButton = context.getString(R.string.btn_back)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            NOTICE_BACK_ON_EXTERNAL ->{
                title = null
                content = context.getString(R.string.back_link)
                positiveButton = context.getString(R.string.yes_button)
                negativeButton = context.getString(R.string.no_button)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // Title is not reassigned, but it is still null from its declaration. With no buttons
            // either, only the message shows, and the dialog must be dismissed from code.
            SUCCESS_SEND_FINAL_ANSWER -> {
                content = context.getString(R.string.content_success_send_final_answer)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            NOTICE_SUCCESS_SEND_DEL_ACCOUNT ->{
                title = null
                content = context.getString(R.string.success_send_del_account)
                positiveButton = context.getString(R.string.update_ok)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            // This failure notice and NOTICE_FAILED_CANCEL_DEL share the same untitled yes/no
            // layout; only the message differs.
            NOTICE_FAILED_SEND_DEL_ACCOUNT ->{
                title = null
                content = context.getString(R.string.failed_send_del_account)
                positiveButton = context.getString(R.string.yes)
                negativeButton = context.getString(R.string.no)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            NOTICE_CANCEL_DEL_ACCOUNT ->{
                title = null
                content = context.getString(R.string.cancel_del_account)
                positiveButton = context.getString(R.string.yes)
                negativeButton = context.getString(R.string.no)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            NOTICE_FAILED_CANCEL_DEL ->{
                title = null
                content = context.getString(R.string.failed_cancel_del_acc)
                positiveButton = context.getString(R.string.yes)
                negativeButton = context.getString(R.string.no)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            NOTICE_SUCCESS_CANCEL_DEL ->{
                title = null
                content = context.getString(R.string.success_cancel_del_acc)
                positiveButton = context.getString(R.string.update_ok)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            else -> null
        }

        // Null here means the type matched no branch, which includes
        // NOTICE_NEXT_EXTERNAL_SURVEY_END.
        return alertDialog
    }

    /**
     * Lambda front end for the presets that need caller-supplied text. The custom argument is used
     * only by a branch that formats it into the message.
     */
    fun createDialog(context: Context, type: Int, custom: String, onClickCallback: ((which: Int)->Unit)?): AlertDialog? {
        return createDialog(context, type, custom, DialogInterface.OnClickListener { dialog, which -> onClickCallback?.invoke(which)})
    }

    /**
     * Uses its own when for the custom-text presets. It matches only
     * NOTICE_NEXT_EXTERNAL_SURVEY_END and returns null for every other code, including all codes
     * the three-argument overload handles.
     */
    @Deprecated(message = "Use callback instead of listener")
    fun createDialog(context: Context, type: Int, custom: String, listener: DialogInterface.OnClickListener) : AlertDialog? {
        val alertDialog : AlertDialog?
        var title : String?
        var content : String
        var positiveButton : String?=null
        var negativeButton : String?=null

        alertDialog = when(type){
            NOTICE_NEXT_EXTERNAL_SURVEY_END ->{
                title = null
                // The message template takes the custom text as its only argument
                val rawContent = context.getString(R.string.notice_work_external_survey_end)
                // Uses the default locale. If the template were "Wait %s" and custom were "5", the
                // message would read "Wait 5". A template needing more than one argument throws
                // MissingFormatArgumentException, and a template with no specifier drops custom.
                content = String.format(rawContent,custom)
                // Single positive button; negativeButton stays null, so no second button is added.
                positiveButton = context.getString(R.string.update_ok)
                createDialog(context, title, content, positiveButton, negativeButton,listener,false)
            }
            else ->{null}
        }
        return alertDialog
    }
}
