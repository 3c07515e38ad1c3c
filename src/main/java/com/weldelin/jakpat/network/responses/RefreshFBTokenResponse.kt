/*
 * Models a reply telling whether a token needs refreshing, decoded by the shared Gson beside the
 * inherited status fields.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

data class RefreshFBTokenResponse(
		@SerializedName("token_need_refresh") var isTokenNeedRefresh: Boolean = false
) : StatusResponse() {

	class Deserializer : ResponseDeserializable<RefreshFBTokenResponse> {
		override fun deserialize(content: String) = GsonManager.gson.fromJson(content, RefreshFBTokenResponse::class.java)
	}

	/**
	 * Prints only this flag, without the inherited status text.
	 */
	override fun toString(): String {
		return "RefreshFBTokenResponse{" +
				"tokenNeedRefresh=" + isTokenNeedRefresh +
				'}'
	}
}
