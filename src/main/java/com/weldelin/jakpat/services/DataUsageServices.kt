package com.weldelin.jakpat.services

import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.support.v4.app.JobIntentService
import android.text.TextUtils
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.network.senders.DataSenderSecure
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Posts the device's traffic counters (bytes since boot, mobile and all networks) to
 * DATA_USAGE_URL through DataSenderSecure, and records the time of the post.
 */
class DataUsageServices : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val app = application as GITApplication
        // Without a token, nothing is sent.
        if (!TextUtils.isEmpty(app.token)) {
            val entity = DataUsageEntity()
            entity.mobileRxBytes = TrafficStats.getMobileRxBytes()
            entity.mobileTxBytes = TrafficStats.getMobileTxBytes()
            entity.totalRxBytes = TrafficStats.getTotalRxBytes()
            entity.totalTxBytes = TrafficStats.getTotalTxBytes()
            entity.lastSave = app.lastSaveData
            entity.timestamp = System.currentTimeMillis()
            DataUsageSender(app, app.versionCode).send(entity) { _, _ -> }
            app.lastSaveData = entity.timestamp
        }
    }

    class DataUsageEntity {
        var mobileRxBytes: Long = 0
        var mobileTxBytes: Long = 0
        var totalRxBytes: Long = 0
        var totalTxBytes: Long = 0
        var lastSave: Long = 0
        var timestamp: Long = 0
    }

    /**
     * Sends a DataUsageEntity to DATA_USAGE_URL, like RunningAppSender and LocationSender do
     * with theirs.
     */
    class DataUsageSender(app: GITApplication, private val versionCode: Int)
        : DataSenderSecure<DataUsageEntity, StatusResponse>(app) {

        override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
            return StatusResponse.Deserializer()
        }

        override fun generateFullUrl(): String {
            return GITRequestBuilder.UrlBuilder()
                    .setUrl(ListURLs.DATA_USAGE_URL)
                    .setToken(app!!.token)
                    .appendUrlQuery(VERSION_CODE, ""+versionCode)
                    .build()
        }
    }

    companion object {
        private const val VERSION_CODE = "version_code"

        /**
         * The job id is the app's data usage id, the request code GITActivity uses for this
         * service.
         */
        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            val app = context.applicationContext as GITApplication
            app.setDataId()
            JobIntentService.enqueueWork(context, DataUsageServices::class.java, app.dataId, work)
        }
    }
}
