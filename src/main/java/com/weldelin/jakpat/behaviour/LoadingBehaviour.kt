package com.weldelin.jakpat.behaviour

/**
 * A screen that shows and hides a loading indicator for the page it hosts.
 */
interface LoadingBehaviour {
    fun showLoading()
    fun dismissLoading()
}
