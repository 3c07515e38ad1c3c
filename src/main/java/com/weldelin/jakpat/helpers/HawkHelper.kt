/*
 * Reads and writes a single string under a fixed key in Hawk storage. Each call to getInstance
 * builds a new instance, and each instance runs Hawk initialization with the application context
 * before any get or put.
 */
package com.weldelin.jakpat.helpers

import com.weldelin.global.helper.app.GITApplication
import com.orhanobut.hawk.Hawk

class HawkHelper {

    companion object {
        fun getInstance(): HawkHelper {
            return HawkHelper()
        }

        private var KEY_AWS = "aws_key"
    }

    init {
        Hawk.init(GITApplication.shared.applicationContext).build()
    }

    private fun getString(key: String): String {
        // Returns the empty string when the key was never stored; the cast assumes that only
        // strings were put under this key.
        return Hawk.get(key, "") as String
    }

    private fun setString(key: String, value: String) {
        Hawk.put(key, value)
    }

    //=========================================
    //AWS KEY
    //=========================================
    fun getAWSKey(): String {
        return getString(KEY_AWS)
    }

    fun setAWSKey(value: String) {
        setString(KEY_AWS, value)
    }

}
