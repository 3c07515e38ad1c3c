/*
 * Sends e-mail addresses for one e-commerce diary sync program and reads the reply with
 * EcommerceDiarySyncEmailResponse's deserializer. The program id is fixed when the sender is
 * constructed, so another program needs a new sender.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.entities.EmailEcommerceDiarySyncEntity
import com.weldelin.jakpat.network.responses.EcommerceDiarySyncEmailResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Registers e-mail addresses for one e-commerce diary sync program, e.g. programId 42 posts to
 * "ecommerce-diary-sync/program/42/register".
 */
class EcommerceDiarySyncEmailSender(app: GITApplication, private val versionCode: Int, private val programId: Int)
    : DataSender<EmailEcommerceDiarySyncEntity, EcommerceDiarySyncEmailResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<EcommerceDiarySyncEmailResponse> {
        return EcommerceDiarySyncEmailResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        // String.format puts programId into the EMAIL_EDS_URL pattern before the token and version
        // query are added. Extra format arguments are ignored, so a pattern with no specifier
        // would drop the id.
        return GITRequestBuilder.UrlBuilder()
                .setUrl(String.format(ListURLs.EMAIL_EDS_URL, programId))
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = EcommerceDiarySyncEmailSender::class.java.simpleName
        /**
         * Version code 57 is appended as version_code=57.
         */
        private const val VERSION_CODE = "version_code"
    }
}
