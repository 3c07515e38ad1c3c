package com.weldelin.jakpat.network.entities

/**
 * Carries a country code, a phone number and the app's version code together.
 */
class PhoneNumberEntity {
    var countryCode: String? = null
    var phoneNumber: String? = null
    var versionCode: Int = 0
}
