/*
 * Sends a ListRunningAppEntity through the DataSenderSecure base and parses the reply as a
 * StatusResponse. The subclass provides only the deserializer and the URL, which joins the running
 * app path, the app token and the version code.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.network.senders.DataSenderSecure
import com.weldelin.jakpat.network.entities.ListRunningAppEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

class RunningAppSender(app: GITApplication, private val versionCode: Int)
    : DataSenderSecure<ListRunningAppEntity, StatusResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
        return StatusResponse.Deserializer()
    }

    /**
     * Builds a new URL on each call and reads the token at that moment, so the result follows any
     * token change; a versionCode of 10 is appended as "10", and app!! throws when the application
     * is null.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.APP_RUNNING_URL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = RunningAppSender::class.java.simpleName
        private const val VERSION_CODE = "version_code"
    }
}
