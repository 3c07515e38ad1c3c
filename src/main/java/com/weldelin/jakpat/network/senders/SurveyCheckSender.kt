/*
 * Sends a SurveyCheckEntity through the DataSender base and parses the reply as a
 * SurveyCheckResponse. Unlike the other senders it has no TAG constant, and its only override
 * besides the deserializer builds the survey validity URL.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.network.entities.SurveyCheckEntity
import com.weldelin.jakpat.network.responses.SurveyCheckResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class SurveyCheckSender(app: GITApplication, private val versionCode: Int)
    : DataSender<SurveyCheckEntity, SurveyCheckResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<SurveyCheckResponse> {
        return SurveyCheckResponse.Deserializer()
    }

    /**
     * Joins the survey validity path, the app token and versionCode as a text query value; app!!
     * throws if the application is null.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.CHECK_SURVEY_VALID)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {
        private const val VERSION_CODE = "version_code"
    }
}
