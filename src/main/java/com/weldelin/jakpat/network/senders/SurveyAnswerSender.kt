/*
 * Sends the saved answer data of one survey with the session token and version code in the URL.
 * The reply is read as a StatusResponse. The survey id is fixed when the sender is constructed, so
 * each survey needs its own sender.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.entities.SaveSurveyEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Sends the temporary answer of one survey, e.g. surveyId "42" posts to "survey/42/" followed by
 * SAVE_STATE_SURVEY.
 */
class SurveyAnswerSender(app: GITApplication, private val surveyId: String, private val versionCode: Int)
    : DataSender<SaveSurveyEntity, StatusResponse>(app) {

    override fun getDeserializer(): ResponseDeserializable<StatusResponse> {
        return StatusResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        // The id is placed into the path as it is, with no encoding, so it must already be a valid
        // path segment.
        return GITRequestBuilder.UrlBuilder()
                .setUrl("survey/"+surveyId+"/" + ListURLs.SAVE_STATE_SURVEY)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, ""+versionCode)
                .build()
    }

    companion object {

        val TAG: String = SurveyAnswerSender::class.java.simpleName
        /**
         * Version code 57 is appended as version_code=57.
         */
        private const val VERSION_CODE = "version_code"
    }
}
