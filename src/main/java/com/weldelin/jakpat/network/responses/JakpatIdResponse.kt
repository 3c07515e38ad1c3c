/*
 * Models a reply holding a message, a point count and a link beside the inherited status fields.
 * Fuel hands the body text to the nested Deserializer.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class JakpatIdResponse(
	var message: String? = null,
	var point: Int = 0,
	var link: String?=null
) : StatusResponse() {
	class Deserializer : ResponseDeserializable<JakpatIdResponse> {
		override fun deserialize(content: String) = GsonManager.gson.fromJson(content, JakpatIdResponse::class.java)
	}
}
