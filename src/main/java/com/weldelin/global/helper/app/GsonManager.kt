/*
 * Keeps one shared Gson that maps camelCase fields to lower_case_with_underscores JSON names and
 * handles Date through DateTypeAdapter; fromJson parses a JSON string into the given class.
 */
package com.weldelin.global.helper.app

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.bind.DateTypeAdapter

import java.util.Date

class GsonManager {
    companion object {
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date::class.java, DateTypeAdapter())
                .create()

        fun <T> fromJson(json: String, kelas: Class<T>): T {
            return gson.fromJson(json, kelas)
        }
    }
}
