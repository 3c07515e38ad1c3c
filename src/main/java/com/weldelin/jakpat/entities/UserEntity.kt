/*
 * Mutable user record whose nullable string fields start as empty strings, with nested referral
 * objects and an optional delete request. Gson reads and writes isJakpatIdEnableEdit under the key
 * jakpat_id_enable_edit. username is internal and is reached through a getter and a setter that
 * ignores null.
 */
package com.weldelin.jakpat.entities

import com.weldelin.jakpat.network.entities.ReferralV3ResultEntity
import com.google.gson.annotations.SerializedName

class UserEntity() {
    var id: Int = 0
    /**
     * Internal, so code outside the module reads and writes it only through getUsername and
     * setUsername.
     */
    internal var username: String? = ""
    var email: String? = ""
    var phoneNumber: String? = ""
    var countryCode: String? = ""
    var fbId: String? = ""
    var fbName: String? = ""
    var fbToken: String? = ""
    var token: String? = ""
    var link: String? = ""
    var jakpatId: String? = ""
    /**
     * Both referral fields start as new default objects rather than null, so toString prints them
     * even before they are assigned.
     */
    var referral: ReferralEntity? = ReferralEntity()
    var referralV3: ReferralV3ResultEntity? = ReferralV3ResultEntity()
    var deleteRequest: DeleteRequestEntity? = null

    @SerializedName("jakpat_id_enable_edit")
    var isJakpatIdEnableEdit = false

    fun getUsername(): String? {
        return username
    }

    // Null values leave the current username unchanged
    fun setUsername(username: String?) {
        if (username != null) {
            this.username = username
        }
    }

    override fun toString(): String {
        // Each '\'' closes a quoted value, and null fields print as null. referral is
        // printed under the label referrer.
        return "UserEntity{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", fbId='" + fbId + '\'' +
                ", fbName='" + fbName + '\'' +
                ", fbToken='" + fbToken + '\'' +
                ", token='" + token + '\'' +
                ", link='" + link + '\'' +
                ", jakpatId='" + jakpatId + '\'' +
                ", referrer=" + referral +
                ", referral_v3=" + referralV3 +
                '}'
    }
}
