/*
 * Sends a new user's registration to REGISTER_URL and reads the reply with RegistrationResponse's
 * deserializer. The URL carries only the version code, so the request can go out before any
 * session exists.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.RegistrationEntity
import com.weldelin.jakpat.network.responses.RegistrationResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Registers the Facebook user at REGISTER_URL. No session token is sent: the reply carries it.
 */
class RegistrationSender(app: GITApplication, private val versionCode: Int)
    : DataSender<RegistrationEntity, RegistrationResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<RegistrationResponse> {
        return RegistrationResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        // There is no setToken call, so app is not dereferenced here and a missing token cannot
        // make this step fail.
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.REGISTER_URL)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = RegistrationSender::class.java.simpleName
        /**
         * Writing ""+versionCode turns 57 into the query value "57".
         */
        private const val VERSION_CODE = "version_code"
    }
}
