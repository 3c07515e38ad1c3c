/*
 * Models a reply carrying a user entity beside the inherited status fields, decoded by the shared
 * Gson.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.jakpat.entities.UserEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class ProfileResponse(
		var data: UserEntity? = null
) : StatusResponse() {

	class Deserializer : ResponseDeserializable<ProfileResponse> {
		override fun deserialize(content: String): ProfileResponse = GsonManager.gson.fromJson(content, ProfileResponse::class.java)
	}

	/**
	 * Prints the inherited status flag and the entity's own toString.
	 */
	override fun toString(): String {
		return "ProfileResponse [status=${isStatus}, data=${data}]"
	}
}
