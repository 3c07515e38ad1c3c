package com.weldelin.jakpat.controller.ui

import android.app.Activity
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.jakpat.network.loaders.AppVersionLoader
import com.weldelin.jakpat.network.loaders.UserProfileLoader

/**
 * Controller for MainActivity: keeps the stored session in step with the server profile.
 */
class MainController(activity: Activity) : Controller() {

    private val app: GITApplication = activity.application as GITApplication
    private val loader: UserProfileLoader = UserProfileLoader(app, app.versionCode)

    override fun start() {
        loadProfile()
        // The settings' version row offers the store link while an update is needed.
        AppVersionLoader(app, app.versionCode).loadData { response, _ ->
            response?.let { app.setNeedToUpdateApp(it.isNeedUpdate) }
        }
    }

    override fun retry() {
        loadProfile()
    }

    /**
     * A failed load keeps the stored session; a loaded profile is merged into it.
     */
    fun loadProfile() {
        loader.loadData { response, _ ->
            response?.data?.let { app.setLoginSession(it) }
        }
    }
}
