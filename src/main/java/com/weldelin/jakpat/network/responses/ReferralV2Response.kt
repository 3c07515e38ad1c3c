/*
 * Models a reply whose payload is a nested JakpatIdResponse object, decoded by the shared Gson
 * beside the inherited status fields.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class ReferralV2Response(
	val response: JakpatIdResponse
) : StatusResponse() {
	class Deserializer : ResponseDeserializable<ReferralV2Response> {
		override fun deserialize(content: String) = 	GsonManager.gson.fromJson(content, ReferralV2Response::class.java)
	}
}
