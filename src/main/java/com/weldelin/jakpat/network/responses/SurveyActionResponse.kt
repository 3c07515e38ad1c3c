/*
 * Parses a JSON body whose only own field, isSaved, is read from the "saved" key and stays false
 * when that key is absent. The nested Deserializer lets Fuel run this parse with the shared Gson
 * instance.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

data class SurveyActionResponse(
        @SerializedName("saved") var isSaved: Boolean = false
) :
        StatusResponse() {

    class Deserializer : ResponseDeserializable<SurveyActionResponse> {
        override fun deserialize(content: String): SurveyActionResponse? {
            return GsonManager.gson.fromJson(content, SurveyActionResponse::class.java)
        }
    }
}
