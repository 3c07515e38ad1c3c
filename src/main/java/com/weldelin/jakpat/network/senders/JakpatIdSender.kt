/*
 * Sends a JakpatIdEntity through the DataSender base and parses the reply as a JakpatIdResponse,
 * either saving or checking an ID depending on the constructor mode. The endpoint path is fixed
 * once when the object is built, and generateFullUrl adds the app token and a version_code query
 * to it.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.JakpatIdEntity
import com.weldelin.jakpat.network.responses.JakpatIdResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class JakpatIdSender(app: GITApplication, mode: Int,  private val versionCode: Int)
    : DataSender<JakpatIdEntity, JakpatIdResponse>(app) {

    /**
     * Only MODE_SAVE (1) selects the save path; MODE_CHECK (0) and any other value, such as 7,
     * fall through to the check path.
     */
    private val partUrl: String = when (mode){
        MODE_SAVE -> ListURLs.SAVE_JAKPAT_ID
        else -> ListURLs.CHECK_JAKPAT_ID
    }

    override fun getDeserializer(): ResponseDeserializable<JakpatIdResponse> {
        return JakpatIdResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(partUrl)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = JakpatIdSender::class.java.simpleName
        private const val VERSION_CODE = "version_code"

        const val MODE_SAVE = 1
        const val MODE_CHECK = 0
    }
}
