/*
 * Fetches a caller-supplied URL exactly as given and parses the reply into AssetContentsResponse,
 * adding no token or query parameters of its own.
 */
package com.weldelin.jakpat.network.loaders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.loaders.DataLoader
import com.weldelin.jakpat.network.responses.AssetContentsResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class AssetVerificationLoader : DataLoader<AssetContentsResponse> {

    private var url: String
    private val versionCode: Int

    constructor(app: GITApplication?, url: String, versionCode: Int) : super(app) {
        this.url = url
        this.versionCode = versionCode
    }

    override fun getDeserializer(): ResponseDeserializable<AssetContentsResponse> {
        return AssetContentsResponse.Deserializer()
    }

    /**
     * Returns the url stored at construction, whatever offset and id are passed.
     */
    override fun generateFullUrl(offset: Int, id: Int): String {
        return url
    }
}
