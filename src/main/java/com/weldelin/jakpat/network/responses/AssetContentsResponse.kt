/*
 * Models a reply holding a hash list of FileContent entries, extending StatusResponse; the nested
 * Deserializer parses JSON text through the shared GsonManager Gson instance.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class AssetContentsResponse(var hash: List<FileContent>) : StatusResponse() {

    class Deserializer : ResponseDeserializable<AssetContentsResponse> {
        override fun deserialize(content: String): AssetContentsResponse {
            return GsonManager.gson.fromJson(content, AssetContentsResponse::class.java)
        }
    }
}
