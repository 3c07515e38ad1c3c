/*
 * Requests asset data from ASSET_URL on the web base address, sending the asset version and the
 * app version code as query parameters, and parses the reply with AssetResponse.Deserializer. No
 * token is set here, so generateFullUrl never reads app.
 */
package com.weldelin.jakpat.network.loaders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.loaders.DataLoader
import com.weldelin.jakpat.network.responses.AssetResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class AssetVersionLoader : DataLoader<AssetResponse> {

    companion object {
        private const val VERSION_CODE = "version_code"
    }

    private val assetVersion: Int
    private val versionCode: Int

    constructor(app: GITApplication, assetVersion: Int, versionCode: Int) : super(app) {
        this.assetVersion = assetVersion
        this.versionCode = versionCode
    }

    override fun getDeserializer(): ResponseDeserializable<AssetResponse> {
        return AssetResponse.Deserializer()
    }

    override fun generateFullUrl(offset: Int, id: Int): String {
        // The builder starts from BASE_URL_WEB, and ?. passes null when ListURLs.shared is null;
        // assetVersion 3 with versionCode 42 appends asset_version=3, then version_code=42.
        return GITRequestBuilder.UrlBuilder(ListURLs.shared?.BASE_URL_WEB)
                .setUrl(ListURLs.ASSET_URL)
                .appendUrlQuery("asset_version", "$assetVersion")
                .appendUrlQuery(VERSION_CODE, "$versionCode")
                .build()
    }
}
