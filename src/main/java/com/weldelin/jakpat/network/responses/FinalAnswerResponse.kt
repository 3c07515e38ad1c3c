/*
 * Parses a status reply carrying optional point data; Fuel passes the body text to Deserializer,
 * which maps it with the shared Gson instance.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.jakpat.network.entities.PointDataEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class FinalAnswerResponse (
    var pointData : PointDataEntity? = null
) : StatusResponse() {
    class Deserializer : ResponseDeserializable<FinalAnswerResponse> {
        override fun deserialize(content: String) = GsonManager.gson.fromJson(content, FinalAnswerResponse::class.java)
    }

}
