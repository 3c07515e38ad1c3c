/*
 * Sends a NetworkStateEntity through the DataSender base and reads a StatusResponse back. Each
 * call to generateFullUrl rebuilds the URL from the connection state path, the current app token
 * and the fixed version code.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.NetworkStateEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

class NetworkStateSender(app: GITApplication, private val versionCode: Int)
    : DataSender<NetworkStateEntity, StatusResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
        return StatusResponse.Deserializer()
    }

    /**
     * The token is read from the application on every call, so a token changed after construction
     * is picked up by the next URL; app!! throws if the application is null.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.CONNECTION_STATE_URL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = NetworkStateSender::class.java.simpleName
        private const val VERSION_CODE = "version_code"
    }
}
