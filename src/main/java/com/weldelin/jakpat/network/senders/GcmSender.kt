/*
 * Sends the registration token body to GCM_URL with the session token and the version code in the
 * query. The reply is read as a StatusResponse through its shared deserializer.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.GCMRegistrationEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Sends the FCM registration token to GCM_URL and reads the reply as a StatusResponse.
 */
class GcmSender(app: GITApplication, private val versionCode: Int)
    : DataSender<GCMRegistrationEntity, StatusResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
        return StatusResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        // The token comes from app when the URL is built, so a token stored after construction is
        // still used. app!! throws NullPointerException if no application is held.
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.GCM_URL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = GcmSender::class.java.simpleName
        /**
         * The query key under which the version is sent, for example version_code=57.
         */
        private const val VERSION_CODE = "version_code"
    }
}
