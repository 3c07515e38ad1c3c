/*
 * Models a reply flagging whether a phone number is already used, decoded by the shared Gson.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

data class PhoneNumberResponse(
		@SerializedName("already_used") var isAlreadyUsed: Boolean = false
) : StatusResponse() {

	class Deserializer : ResponseDeserializable<PhoneNumberResponse> {
		override fun deserialize(content: String) = GsonManager.gson.fromJson(content, PhoneNumberResponse::class.java)
	}

	/**
	 * Prints this flag, then the parent's text on the next line.
	 */
	override fun toString(): String {
		return "PhoneNumberResponse(isAlreadyUsed=$isAlreadyUsed)\n${super.toString()}"
	}
}
