/*
 * Sends an empty body to the endpoint that cancels the account deletion. getDeserializer gives
 * Fuel the StatusResponse reader for the reply, and generateFullUrl builds the address with the
 * session token and a version_code query.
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
 * Cancels the account delete request at CANCEL_REQ_DEL_ACC; the body is empty.
 */
class CancelReqDelSender(app: GITApplication, private val versionCode: Int)
    : DataSender<EmptyEntity, StatusResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
        return StatusResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        // The token is read from app each time the URL is built, and app!! throws
        // NullPointerException if the base class holds no application.
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.CANCEL_REQ_DEL_ACC)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = CancelReqDelSender::class.java.simpleName
        /**
         * The query key for the version. Writing ""+versionCode turns 57 into "57".
         */
        private const val VERSION_CODE = "version_code"
    }
}
