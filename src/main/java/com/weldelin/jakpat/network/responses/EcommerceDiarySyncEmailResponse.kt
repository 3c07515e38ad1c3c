/*
 * Parses a status reply carrying a list of auth code entities; Fuel passes the body text to
 * Deserializer, which maps it with the shared Gson instance.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.jakpat.network.entities.EmailEdsResponseEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class EcommerceDiarySyncEmailResponse(
        val auth_codes: List<EmailEdsResponseEntity>
) : StatusResponse() {
    class Deserializer : ResponseDeserializable<EcommerceDiarySyncEmailResponse> {
        override fun deserialize(content: String) = GsonManager.gson.fromJson(content, EcommerceDiarySyncEmailResponse::class.java)
    }
}
