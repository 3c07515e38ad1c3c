package com.weldelin.jakpat.controller.ui

import android.app.ActivityManager

/**
 * Base of the screen controllers: start() begins the work, retry() repeats the step that failed.
 * Progress goes back to the screen through ProgressListener.
 */
abstract class Controller {

    /**
     * True while the app is driven by the UI/Application Exerciser Monkey.
     */
    protected val isUserAMonkey: Boolean
        get() = ActivityManager.isUserAMonkey()

    abstract fun start()

    abstract fun retry()

    interface ProgressListener {
        /**
         * status is 0 on success, -1 on failure, other values mark steps in progress; message
         * carries the detail the controller has, or null.
         */
        fun progressStatus(status: Int, message: String?)
    }
}
