/*
 * Sends an empty body to REQ_DELETE_ACC with the session token and version code in the URL. The
 * reply is read through the shared StatusResponse deserializer.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.EmptyEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Sends the request to delete the account to REQ_DELETE_ACC; the reply is a StatusResponse.
 */
class ReqDelSender(app: GITApplication, private val versionCode: Int)
    : DataSender<EmptyEntity, StatusResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
        return StatusResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        // The token is read from app when the URL is built, and app!! throws NullPointerException
        // if no application is held.
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.REQ_DELETE_ACC)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {
        /**
         * The query key for the version. Writing ""+versionCode gives "57" for 57.
         */
        private const val VERSION_CODE = "version_code"
    }
}
