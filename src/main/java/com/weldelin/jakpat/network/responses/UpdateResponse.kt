/*
 * Parses a JSON body carrying two independent flags, "need_update" and "force_update", each false
 * when absent. The nested Deserializer lets Fuel read the body with the shared Gson instance.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

/**
 * Data class equality covers only these two constructor flags, so two responses that differ only
 * in the inherited status still compare equal.
 */
data class UpdateResponse(
        @SerializedName("need_update") var isNeedUpdate: Boolean = false,
        @SerializedName("force_update") var isForceUpdate: Boolean = false
) :
        StatusResponse() {

    class Deserializer : ResponseDeserializable<UpdateResponse> {
        override fun deserialize(content: String): UpdateResponse? {
            return GsonManager.gson.fromJson(content, UpdateResponse::class.java)
        }
    }

    override fun toString(): String {
        return "UpdateResponse [status=$isStatus, needUpdate=$isNeedUpdate, forceUpdate=$isForceUpdate]"
    }

}
