/*
 * Collects registration details: device ids, email, Facebook fields, phone model, platform, SDK
 * level, referrer and version code. Most fields are private behind explicit getters and setters.
 * platform and platformVersion have no-argument setters that fill in fixed values, so they stay
 * null and 0 until those setters are called.
 */
package com.weldelin.jakpat.network.entities

import android.os.Build

class RegistrationEntity {
    var uuid: String? = null

    var androidId: String? = null

    private var email: String? = null

    private var fbId: String? = null

    private var fbToken: String? = null

    private var fbName: String? = null

    private var fbUsername: String? = null

    private var phoneModel: String? = null

    private var platform: String? = null

    private var platformVersion: Int = 0

    /**
     * No constructor sets platform, so this must be called explicitly before the value is read.
     */
    fun setPlatform() {
        platform = "Android"
    }

    fun getPlatform(): String? {
        return platform
    }

    /**
     * Records the running device's API level from Build.VERSION.SDK_INT, for example 30 on Android
     * 11.
     */
    fun setPlatformVersion() {
        platformVersion = Build.VERSION.SDK_INT
    }

    fun getPlatformVersion(): Int {
        return platformVersion
    }

    fun getEmail(): String? {
        return email
    }

    fun setEmail(email: String?) {
        this.email = email
    }

    fun getFbId(): String? {
        return fbId
    }

    fun setFbId(fbId: String?) {
        this.fbId = fbId
    }

    fun getFbToken(): String? {
        return fbToken
    }

    fun setFbToken(fbToken: String?) {
        this.fbToken = fbToken
    }

    fun getFbName(): String? {
        return fbName
    }

    fun setFbName(fbName: String?) {
        this.fbName = fbName
    }

    fun getFbUsername(): String? {
        return fbUsername
    }

    fun setFbUsername(fbUsername: String?) {
        this.fbUsername = fbUsername
    }

    fun getPhoneModel(): String? {
        return phoneModel
    }

    fun setPhoneModel(phoneModel: String?) {
        this.phoneModel = phoneModel
    }

    var referrer: ReferralV3SendEntity?= null

    var versionCode = 0

}
