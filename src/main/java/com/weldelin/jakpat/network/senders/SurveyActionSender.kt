/*
 * Sends a QuestionActionEntity through the DataSender base and parses the reply as a
 * SurveyActionResponse. The class adds no state of its own beyond the version code, so each URL it
 * builds depends only on that number and the current app token.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.entities.QuestionActionEntity
import com.weldelin.jakpat.network.responses.SurveyActionResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class SurveyActionSender(app: GITApplication,  private val versionCode: Int)
    : DataSender<QuestionActionEntity, SurveyActionResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<SurveyActionResponse> {
        return SurveyActionResponse.Deserializer()
    }

    /**
     * Uses the survey action path, the token read from the application and versionCode converted
     * to text; app!! raises NullPointerException if the base class has no application.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.SAVE_SURVEY_ACTION)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = SurveyActionSender::class.java.simpleName
        private const val VERSION_CODE = "version_code"
    }
}
