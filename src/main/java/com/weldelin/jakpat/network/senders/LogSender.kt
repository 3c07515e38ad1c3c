/*
 * Sends a LogEntity through the DataSender base and parses the reply as a StatusResponse. The
 * class contributes only the deserializer and a URL built from the log path, the app token and the
 * version code.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.LogEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

class LogSender(app: GITApplication,  private val versionCode: Int)
    : DataSender<LogEntity, StatusResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
        return StatusResponse.Deserializer()
    }

    /**
     * The integer versionCode is turned into text by concatenating it with an empty string, so 3
     * is sent as "3"; app!! throws NullPointerException when no application is set.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.LOG_URL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = LogSender::class.java.simpleName
        private const val VERSION_CODE = "version_code"
    }
}
