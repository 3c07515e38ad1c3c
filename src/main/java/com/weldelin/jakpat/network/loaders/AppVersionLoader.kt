/*
 * Builds the app-version check request: the constructor stores a version code, generateFullUrl
 * joins CHECK_VERSION_URL, the application's token and that code as version_code, and
 * getDeserializer turns the reply into an UpdateResponse.
 */
package com.weldelin.jakpat.network.loaders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.loaders.DataLoader
import com.weldelin.jakpat.network.responses.UpdateResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class AppVersionLoader : DataLoader<UpdateResponse> {

    companion object {
        private const val VERSION_CODE = "version_code"
    }

    private val versionCode: Int

    constructor(app: GITApplication, versionCode: Int) : super(app) {
        this.versionCode = versionCode
    }

    override fun getDeserializer(): ResponseDeserializable<UpdateResponse> {
        return UpdateResponse.Deserializer()
    }

    override fun generateFullUrl(offset: Int, id: Int): String {
        // offset and id do not affect the URL; app!! throws NullPointerException when no
        // application is held, and versionCode 42 becomes version_code=42.
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.CHECK_VERSION_URL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, "$versionCode")
                .build()
    }

}
