/*
 * Parses a JSON body whose integer version key, matched by field name, fills version. A missing
 * key leaves version at 0, and the nested Deserializer gives Fuel this parse.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class TncVersionResponse(
        var version: Int = 0
) :
        StatusResponse() {

    class Deserializer : ResponseDeserializable<TncVersionResponse> {
        override fun deserialize(content: String): TncVersionResponse {
            return GsonManager.gson.fromJson(content, TncVersionResponse::class.java)
        }
    }
}
