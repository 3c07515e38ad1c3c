/*
 * Builds the request URL for the phone verification endpoint and supplies the deserializer that
 * turns its reply into a VerifyResponse, as DataSender overrides keyed to VerifyEntity. The URL
 * carries the app token and the version number given at construction.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.VerifyEntity
import com.weldelin.jakpat.network.responses.VerifyResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class VerifyCodeSender(app: GITApplication, private val versionCode: Int) : DataSender<VerifyEntity, VerifyResponse>(app) {

    companion object {
        private const val VERSION_CODE = "version_code"
        val TAG = VerifyCodeSender::class.java.simpleName
    }

    override fun getDeserializer(): ResponseDeserializable<VerifyResponse> {
        return VerifyResponse.Deserializer()
    }

    /**
     * app!! throws if the base class holds no app; versionCode becomes text through string
     * concatenation, so 42 is sent as "42" under version_code.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.VERIFY_PHONE_URL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, "" + versionCode)
                .build()
    }

}
