package com.weldelin.jakpat.network.entities

/**
 * Bundles a token, the app's version code and a verify code.
 */
class VerifyEntity {
    var token: String? = null
    var versionCode: Int = 0
    var verifyCode: String? = null
}
