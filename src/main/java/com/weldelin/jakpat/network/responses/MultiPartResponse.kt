/*
 * Models a reply carrying an image id beside the inherited status fields, decoded by the shared
 * Gson.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class MultiPartResponse(
	var imageId: Int = 0
) : StatusResponse() {
	class Deserializer : ResponseDeserializable<MultiPartResponse> {
		override fun deserialize(content: String): MultiPartResponse = GsonManager.gson.fromJson(content, MultiPartResponse::class.java)
	}
}
