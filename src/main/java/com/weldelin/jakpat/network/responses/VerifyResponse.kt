/*
 * Reads a verification reply through the shared Gson, adding a verified flag and a point count to
 * what StatusResponse holds.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the body leave isVerified false and point 0.
 */
data class VerifyResponse(
        @SerializedName("verified") var isVerified: Boolean = false,
        var point: Int = 0
) : StatusResponse() {

    /**
     * Turns the raw response body into a VerifyResponse for Fuel.
     */
    class Deserializer : ResponseDeserializable<VerifyResponse> {
        override fun deserialize(content: String): VerifyResponse = GsonManager.gson.fromJson(content, VerifyResponse::class.java)
    }
}
