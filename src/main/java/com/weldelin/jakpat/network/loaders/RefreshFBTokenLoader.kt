/*
 * Builds the request to FB_TOKEN_CHECK_URL: generateFullUrl adds the application's token and the
 * stored version code as version_code, and getDeserializer parses the reply into
 * RefreshFBTokenResponse. The constructor must set versionCode before the URL is built.
 */
package com.weldelin.jakpat.network.loaders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.loaders.DataLoader
import com.weldelin.jakpat.network.responses.RefreshFBTokenResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class RefreshFBTokenLoader : DataLoader<RefreshFBTokenResponse> {

    companion object {
        private const val VERSION_CODE = "version_code"
    }

    private val versionCode: Int

    constructor(app: GITApplication, versionCode: Int) : super(app) {
        this.versionCode = versionCode
    }

    override fun getDeserializer(): ResponseDeserializable<RefreshFBTokenResponse> {
        return RefreshFBTokenResponse.Deserializer()
    }

    override fun generateFullUrl(offset: Int, id: Int): String {
        // offset and id are ignored; app!! throws NullPointerException if no application is held,
        // and versionCode 42 is sent as version_code=42.
        return GITRequestBuilder.UrlBuilder()
                .setUrl(ListURLs.FB_TOKEN_CHECK_URL)
                .setToken(app!!.token)
                .appendUrlQuery(VERSION_CODE, "$versionCode")
                .build()
    }
}
