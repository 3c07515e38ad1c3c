/*
 * Sends a SaveSurveyEntity for one survey through the DataSender base and parses the reply as a
 * FinalAnswerResponse. The survey id given at construction becomes part of the URL path, so a new
 * instance is needed for each survey.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.entities.SaveSurveyEntity
import com.weldelin.jakpat.network.responses.FinalAnswerResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class SurveyFinalAnswerSender(app: GITApplication, private val surveyId: String, private val versionCode: Int)
    : DataSender<SaveSurveyEntity, FinalAnswerResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<FinalAnswerResponse> {
        return FinalAnswerResponse.Deserializer()
    }

    /**
     * The path is built as "survey/", then the id, then "/", then the final answer path, so an id
     * of "17" gives "survey/17/" followed by that path; the token and version code are then added
     * as before.
     */
    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
                .setUrl("survey/"+surveyId+"/" + ListURLs.SEND_FINAL_ANSWER)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {
        private const val VERSION_CODE = "version_code"
    }
}
