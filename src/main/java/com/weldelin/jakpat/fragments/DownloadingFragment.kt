/*
 * Shows a download progress screen for one target page, driving the downloading controller from
 * the application and reacting to its progress callbacks. onResume starts the controller and
 * requests the target page, and progressStatus then sends status 0 to completion handling and -1
 * to failure handling. On completion, if the fragment is current and the controller reports every
 * download finished, it marks the page finished and emits KEY_DOWNLOAD_COMPLETE through
 * EventEmitter. A countdown started in afterViews and restarted in onResume reveals a reload
 * button after 60 seconds. That button and the not-connected dialog both call retry and then
 * downloadMyPage.
 */
package com.weldelin.jakpat.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.weldelin.global.helper.app.EventEmitter
import com.weldelin.global.helper.fragments.GITFragment
import com.weldelin.jakpat.R
import com.weldelin.jakpat.apps.JakpatApplication
import com.weldelin.jakpat.controller.ui.Controller
import com.weldelin.jakpat.factories.DialogFactory
import com.neopixl.pixlui.components.textview.TextView
import org.jetbrains.anko.onClick

class DownloadingFragment: GITFragment(), Controller.ProgressListener {

    companion object {
        private const val KEY_TARGET_PAGE = "target_page"

        const val KEY_DOWNLOAD_COMPLETE = "download_complete"

        /**
         * The page travels in the fragment arguments, so it is still there after the fragment is
         * recreated; afterViews reads it back and falls back to 1 when it is absent.
         */
        fun getInstance(targetPage: Int): DownloadingFragment {
            val fragment = DownloadingFragment()

            val args = Bundle()
            args.putInt(KEY_TARGET_PAGE, targetPage)

            fragment.arguments = args
            return fragment
        }
    }

    private var targetPage: Int = 0

    private var timer: CountDownTimer? = null

    /**
     * True only while the fragment is visible and the controller reports all downloads finished;
     * setCurrent and onDownloadComplete both depend on it.
     */
    val isFinishDownloading: Boolean
            get() = isVisible &&
                    app.getDownloadingController(this).isFinishAllDownload

    override fun onStop() {
        // Cancelled here because onFinish dereferences view with !!, which would throw once the
        // view is gone; onResume starts it again.
        if (timer != null) {
            timer!!.cancel()
        }
        super.onStop()
    }

    override fun getLayoutResources(): Int {
        return R.layout.fragment_downloading
    }

    override fun afterViews() {

        // Show the reload option once a minute has passed
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                view!!.findViewById<Button>(R.id.reloadLoadingButton).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.reloadDescriptionLabel).visibility = View.VISIBLE
            }
        }
        timer?.start()

        targetPage = arguments?.getInt(KEY_TARGET_PAGE, 1) ?: 1

        view!!.findViewById<Button>(R.id.reloadLoadingButton).onClick {
            reloadDownload()
        }

        (app as JakpatApplication).firstLoad = true
    }

    fun reloadDownload(){
        app.getDownloadingController(this).retry()
        app.getDownloadingController(this).downloadMyPage()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the reload countdown that onStop cancelled; cancel first, since start does not
        // drop a countdown already running.
        timer?.cancel()
        timer?.start()
        app.getDownloadingController(this).start()
        app.getDownloadingController(this).downloadPage(targetPage)
    }

    /**
     * Covers downloads that finished while this page was not current: becoming current with
     * everything done runs the completion step at once.
     */
    override fun setCurrent(current: Boolean) {
        super.setCurrent(current)

        if (current && isFinishDownloading) {
            onDownloadComplete()
        }
    }

    override fun setDataMessage(data: Bundle) {}

    /**
     * The progress bar is updated on every completion callback while current, but
     * finishDownloadPage and the event run only when isFinishDownloading holds, so a status 0 for
     * a partial download only advances the bar.
     */
    private fun onDownloadComplete() {
        if (!isCurrent) {
            return
        }

        val progressBar = view!!.findViewById<ProgressBar>(R.id.downloadingBar)

        progressBar?.progress = app.getDownloadingController(this).progress

        if (isFinishDownloading) {
            app.getDownloadingController(this).finishDownloadPage(targetPage)
            EventEmitter.instance.emit(KEY_DOWNLOAD_COMPLETE, null)

        }
    }

    /**
     * Statuses other than 0 and -1 are ignored.
     */
    override fun progressStatus(status: Int, message: String?) {
        when(status) {
            0 -> onDownloadComplete()
            -1 -> {
                // When the fragment is not current or is detached, no dialog is shown; only retry
                // is called, with no new page request.
                if (!isCurrent || activity == null) {
                    app.getDownloadingController(this).retry()
                    return
                }

                if (activity != null) {
                    onDownloadFailed()
                }
            }
        }
    }

    private fun onDownloadFailed() {
        val dialog = createNotConnectedDialog()

        // If the factory returns no dialog, the fragment retries and requests targetPage directly
        // instead of asking the user.
        if (dialog != null) {
            val activity = activity

            if(activity != null && !activity.isFinishing) {
                dialog.show()
            }

        } else {
            app.getDownloadingController(this).retry()
            app.getDownloadingController(this).downloadPage(targetPage)
        }
    }

    private fun createNotConnectedDialog(): AlertDialog? {
        val activity = activity!!

        return DialogFactory.createDialog(activity, DialogFactory.NOT_CONNECTED_DIALOG) { which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    app.getDownloadingController(this).retry()
                    app.getDownloadingController(this).downloadMyPage()
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    // The negative button clears the controller obtained with a null listener and
                    // then closes the activity.
                    app.getDownloadingController(null).clear()
                    getActivity()?.finish()
                }
            }
        }
    }
}
