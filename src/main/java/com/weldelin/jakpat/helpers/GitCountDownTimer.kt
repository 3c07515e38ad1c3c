/*
 * Forwards each tick and the finish of an Android countdown to a pluggable listener, so callers
 * observe the timer without subclassing it.
 */
package com.weldelin.jakpat.helpers

import android.os.CountDownTimer

class GitCountDownTimer(millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {
    interface GitCountDownTimerListener {
        fun onTick(millisUntilFinished: Long)
        fun onFinish()
    }

    var countDownTimerListener: GitCountDownTimerListener?= null
    /**
     * Replaces any earlier listener; ticks that fire before a listener is set are dropped, so
     * inject it before calling start().
     */
    fun injectListener(listener: GitCountDownTimerListener) {
        countDownTimerListener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        countDownTimerListener?.onTick(millisUntilFinished)
    }

    override fun onFinish() {
        countDownTimerListener?.onFinish()
    }

}
