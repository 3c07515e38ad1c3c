/*
 * Plays one YouTube video whose id arrives in the launching intent, and returns RESULT_OK only
 * when that video ends. afterViews shows a loading dialog the user cannot cancel, then initializes
 * a YouTubePlayerSupportFragment with this activity as its listener. On success the player goes
 * fullscreen and chromeless, this activity is registered for playback and state events, and the
 * video is cued; onLoaded then hides the dialog and starts playback. A recoverable init failure
 * shows the library's recovery dialog, and its result in onActivityResult retries initialization;
 * other failures show a toast and finish.
 */
package com.weldelin.jakpat

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.weldelin.global.helper.activities.GITActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

class YoutubeActivity : GITActivity(), YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener,
    YouTubePlayer.PlayerStateChangeListener {

    companion object {
        /**
         * Window in milliseconds within which a second back press really leaves the screen.
         */
        private val BACK_DELAY = 2000
        /**
         * Request code given to the recovery dialog and matched in onActivityResult to retry
         * initialization.
         */
        private val RECOVERY_DIALOG_REQUEST = 26
        private val TAG = YoutubeActivity::class.java.simpleName
        /**
         * Intent extra key that must hold the video id; a null or empty value ends the activity at
         * once.
         */
        val KEY_VIDEO = "key-video"
    }

    private var player: YouTubePlayer? = null
    private var errorDialog: Dialog? = null
    /**
     * Set after the first IllegalStateException caught in onStop, so the update prompt appears
     * once and later exceptions are rethrown.
     */
    private var isDialogShown: Boolean = false
    private var playerFragment: YouTubePlayerSupportFragment? = null
    private var video: String? = null
    private var loadingDialog: ProgressDialog? = null
    /**
     * Starting at 0 means the first back press always shows the warning toast.
     */
    private var lastBack: Long = 0
    /**
     * Set by either initialization callback; until then every back press is ignored.
     */
    private var isInitComplete: Boolean = false

    override fun getLayoutResources(): Int {
        return R.layout.activity_youtube
    }

    override fun afterViews() {
        video = intent.getStringExtra(KEY_VIDEO)
        // A missing id is reported, then the activity closes with a toast and no result is set.
        if (video.isNullOrEmpty()) {
            app?.sendErrorToCrashlytic("Empty video id")
            onError()
        } else {
            loadingDialog = ProgressDialog(this)
            loadingDialog!!.setCancelable(false)
            loadingDialog!!.setMessage(getString(R.string.initializing_youtube_warning))
            // Every dialog show in this class is skipped while the activity is finishing.
            if(!isFinishing){
                loadingDialog!!.show()
            }
            playerFragment = YouTubePlayerSupportFragment()
            playerFragment!!.initialize("YOUR_YOUTUBE_API_KEY", this)
            supportFragmentManager.beginTransaction()
                .replace(R.id.rl_youtube_container, playerFragment!!, "Youtube").commit()
        }
    }

    /**
     * Any leftover error dialog is dismissed and cleared, then initialization is retried whatever
     * resultCode says.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            if (errorDialog != null) {
                if (errorDialog!!.isShowing) {
                    errorDialog!!.dismiss()
                }
            }
            errorDialog = null
            playerFragment!!.initialize("YOUR_YOUTUBE_API_KEY", this)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Any pause, including going to the background, ends the activity, so playback never resumes
     * later; the loading dialog is dismissed first.
     */
    override fun onPause() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
        if(!isFinishing){
            finish()
        }
        super.onPause()
    }

    override fun onStop() {
        // The YouTube player can throw here; ask the user once to update the YouTube app
        try {
            super.onStop()
        } catch (ex: IllegalStateException) {
            // A second failure is rethrown, so it still surfaces as a crash.
            if (isDialogShown) {
                throw ex
            }

            isDialogShown = true
            val dialog = AlertDialog.Builder(this)
                .setMessage("Anda perlu mengupdate aplikasi Youtube anda untuk lanjut menonton video ini. \n" + "Silahkan update dulu aplikasi Youtube anda.")
                .setPositiveButton("OK") { dialog, which ->
                    logEventToAnalytics(
                        "Track",
                        "Track Update Version Youtube",
                        "Pop up click"
                    )
                    finish()
                }
                .create()
            if(!isFinishing) {
                dialog.show()
            }
        }

    }

    override fun onBackPressed() {
        if (isInitComplete) {
            // Example: lastBack 0, press at 10000 shows the toast and stores 10000; a press at
            // 11500 is within 2000 ms and leaves; a press at 12500 would warn again.
            if (System.currentTimeMillis() - lastBack > BACK_DELAY) {
                Toast.makeText(this, R.string.please_watch_first, Toast.LENGTH_LONG).show()
                lastBack = System.currentTimeMillis()
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun onError() {
        Toast.makeText(this, R.string.empty_video, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
        isInitComplete = true
        try {
            // The catch covers dismiss failing with IllegalArgumentException, as when the dialog's
            // window is no longer attached.
            loadingDialog!!.dismiss()
        }catch (ex:IllegalArgumentException){
            ex.cause
        }
        this.player = player
        // A restored player keeps its earlier setup, so the listeners and cue are applied only on
        // a fresh start.
        if (!wasRestored) {
            Log.i(TAG, video!! + "")
            player.setFullscreen(true)
            // The chromeless style hides the player's controls, so the user cannot pause or seek
            // from its UI.
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
            player.setPlaybackEventListener(this)
            player.setPlayerStateChangeListener(this)
            // cueVideo loads without playing; playback starts in onLoaded.
            player.cueVideo(video)
        }
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider, errorReason: YouTubeInitializationResult) {
        isInitComplete = true
        try {
            loadingDialog!!.dismiss()
        }catch (ex:IllegalArgumentException){
            ex.cause
        }
        // If a recovery dialog is already visible nothing more happens; otherwise the library's
        // dialog is shown and its outcome comes back through onActivityResult.
        if (errorReason.isUserRecoverableError) {
            if (errorDialog != null) {
                if (errorDialog!!.isShowing) {
                    return
                }
            }

            errorDialog = errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST)
            if(!isFinishing){
                errorDialog!!.show()
            }
        } else {
            app?.sendErrorToCrashlytic("onInitializationFailure: $errorReason")
            Log.i(TAG, "onInitializationFailure: $errorReason")
            onError()
        }
    }

    /**
     * Playback events other than seeking are received but not acted on.
     */
    override fun onPlaying() {

    }

    override fun onPaused() {

    }

    override fun onStopped() {

    }

    override fun onBuffering(b: Boolean) {

    }

    override fun onSeekTo(i: Int) {
        Log.i(TAG, "i = $i")
    }

    /**
     * The loading dialog is shown again while the cued video loads, even if an init callback
     * already hid it.
     */
    override fun onLoading() {
        try {
            if(!isFinishing){
                loadingDialog!!.show()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    override fun onLoaded(s: String) {
        if (loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
        Log.i(TAG, "on loaded $s")
        // player was stored in onInitializationSuccess before the cue, so it is set when this
        // callback arrives.
        player!!.play()
    }

    override fun onAdStarted() {

    }

    override fun onVideoStarted() {
        Log.i(TAG, "start play")
    }

    override fun onVideoEnded() {
        Log.i(TAG, "end play")
        // The only path that sets RESULT_OK; every other exit leaves the default result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        app?.sendErrorToCrashlytic("onError: ${errorReason!!}")
        Log.i(TAG, "onError: $errorReason")
        // INTERNAL_ERROR keeps the activity open and shows a dialog whose OK only closes it; any
        // other player error shows a toast and finishes.
        if (errorReason != null && "INTERNAL_ERROR" == errorReason.name) {
            val dialog = AlertDialog.Builder(this)
                .setMessage(
                        "Mohon Maaf, terjadi kesalahan saat mengambil video dari youtube.\n" + "" +
                                "Ini mungkin terjadi karena versi aplikasi Youtube anda bukan yang terbaru\n" +
                                "atau mungkin juga karena koneksi internet anda yang kurang stabil.\n" +
                                "Pastikan versi youtube anda adalah yang terbaru dan koneksi internet anda stabil."
                )
                .setPositiveButton("OK", null)
                .create()
            if(!isFinishing){
                dialog.show()
            }
        } else {
            onError()
        }
    }


}
