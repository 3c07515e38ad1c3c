package com.weldelin.jakpat.services

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import android.text.TextUtils
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.app.SessionManager
import com.weldelin.global.helper.app.ShareProvider
import com.weldelin.jakpat.network.entities.AppEntity
import com.weldelin.jakpat.network.entities.ListRunningAppEntity
import com.weldelin.jakpat.network.senders.RunningAppSender

/**
 * Posts the apps used since the last post (the last day on the first run), as the usage stats
 * report them, through RunningAppSender, and records the time of the post.
 */
class OpenAppServices : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val app = application as GITApplication
        // Without a token, nothing is sent.
        if (!TextUtils.isEmpty(app.token)) {
            val now = System.currentTimeMillis()
            val begin = if (app.lastSaveApp > 0) app.lastSaveApp else now - SessionManager.ONE_DAY
            val manager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val entity = ListRunningAppEntity()
            manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, now)
                    .filter { it.lastTimeUsed >= begin }
                    .map { it.packageName }
                    .distinct()
                    .forEach {
                        val appEntity = AppEntity()
                        appEntity.label = ShareProvider.retrieveAppByPackage(this, it)?.loadLabel(packageManager)?.toString()
                        appEntity.launchActivity = "" + packageManager.getLaunchIntentForPackage(it)
                        appEntity.packageName = it
                        entity.add(appEntity)
                    }
            RunningAppSender(app, app.versionCode).send(entity) { _, _ -> }
            app.lastSaveApp = now
        }
    }

    companion object {

        /**
         * The job id is the app's open app id, the request code GITActivity uses for this service.
         */
        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            val app = context.applicationContext as GITApplication
            app.setOpenAppId()
            JobIntentService.enqueueWork(context, OpenAppServices::class.java, app.openAppId, work)
        }
    }
}
