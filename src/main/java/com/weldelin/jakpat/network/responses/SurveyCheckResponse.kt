/*
 * Parses a JSON body whose "show_notif" key fills isShowNotif, which defaults to false when the
 * key is missing. The nested Deserializer gives Fuel the shared-Gson parse.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

data class SurveyCheckResponse(
        @SerializedName("show_notif") var isShowNotif: Boolean = false
) :
        StatusResponse() {

    class Deserializer : ResponseDeserializable<SurveyCheckResponse> {
        override fun deserialize(content: String): SurveyCheckResponse? {
            return GsonManager.gson.fromJson(content, SurveyCheckResponse::class.java)
        }
    }

    /**
     * Prints only the notification flag. Unlike RegistrationResponse and UpdateResponse, it leaves
     * out the inherited status fields.
     */
    override fun toString(): String {
        return "SurveyCheckResponse{showNotif=$isShowNotif}"
    }

}
