/*
 * Sends a ReferralEntity through the DataSender base and parses the reply with the same
 * JakpatIdResponse deserializer that JakpatIdSender uses. Besides that deserializer, the class
 * only builds the referral URL from the fixed path, the app token and the version code.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.ReferralEntity
import com.weldelin.jakpat.network.responses.JakpatIdResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class ReferralCodeSender(app: GITApplication,private val versionCode: Int)
    : DataSender<ReferralEntity, JakpatIdResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<JakpatIdResponse> {
        return JakpatIdResponse.Deserializer()
    }

    /**
     * versionCode is fixed at construction and sent as text under the version_code query key;
     * app!! throws if no application is set.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.REFERRAL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = ReferralCodeSender::class.java.simpleName
        private const val VERSION_CODE = "version_code"
    }
}
