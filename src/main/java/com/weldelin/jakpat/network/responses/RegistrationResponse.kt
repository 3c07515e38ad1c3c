/*
 * Parses a registration JSON body into this data class. Fuel passes the raw body text to the
 * nested Deserializer, which reads it with the shared GsonManager.gson instance. Every constructor
 * parameter has a default, so Kotlin emits a no-argument constructor, and any key the body lacks
 * keeps false or null.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.jakpat.entities.ReferralEntity
import com.weldelin.jakpat.network.entities.ReferralV3ResultEntity
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.annotations.SerializedName

data class RegistrationResponse(
        @SerializedName("new_user") var isNewUser: Boolean = false,
        @SerializedName("enable_login") var isEnableLogin: Boolean = false,
        var link: String? = null,
        var phoneNumber: String? = null,
        var referral: ReferralEntity? = null,
        @SerializedName("ovey_token") var token: String? = null,
        @SerializedName("referral_v3") var referralV3: ReferralV3ResultEntity? = null
) :
        StatusResponse() {

    class Deserializer : ResponseDeserializable<RegistrationResponse> {
        override fun deserialize(content: String): RegistrationResponse {
            return GsonManager.gson.fromJson(content, RegistrationResponse::class.java)
        }
    }

    /**
     * Replaces the data class toString to add the inherited requestCode and isStatus. Note that
     * the referral field is printed under the label "referrer".
     */
    override fun toString(): String {
        return "RegistrationResponse(isNewUser=$isNewUser, isEnableLogin=$isEnableLogin, link=$link, phoneNumber=$phoneNumber, referrer=$referral, referralv3=$referralV3, token=$token, requestCode=$requestCode, status=$isStatus)"
    }

}
