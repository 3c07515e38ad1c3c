/*
 * Response model that every loader, sender and uploader response type must extend. Gson maps the
 * JSON "status" field onto isStatus, and the nested Deserializer lets Fuel parse a response body
 * with the shared GsonManager.gson.
 */
package com.weldelin.global.helper.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

open class StatusResponse {

    var requestCode: Int = 0

    @SerializedName("status")
    var isStatus: Boolean = false

    override fun toString(): String {
        return "StatusResponse{" +
                "requestCode=" + requestCode +
                ", status=" + isStatus +
                '}'
    }

    class Deserializer : ResponseDeserializable<StatusResponse> {
        /**
         * Gson throws on malformed JSON, so a bad body fails here instead of producing a response.
         */
        override fun deserialize(content: String): StatusResponse  = GsonManager.gson.fromJson(content, StatusResponse::class.java)
    }
}
