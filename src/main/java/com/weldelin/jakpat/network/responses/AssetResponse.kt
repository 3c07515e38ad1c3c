/*
 * Models a server reply about downloadable assets: a version number, a status string, and
 * descriptions of a zip archive and a JSON file, each with a checksum. Fuel hands the raw body
 * text to the nested Deserializer, which builds the object through the shared Gson instance.
 * needUpdate then reports whether the status asks for an update.
 */
package com.weldelin.jakpat.network.responses

import com.weldelin.global.helper.app.GsonManager
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class AssetResponse (
    var assetVersion: Int = 0,
    var assetStatus: String? = null,
    var assetsZip: AssetZip? = null,
    var assetsJson: AssetValidation? = null
) : StatusResponse() {

    /**
     * This is a case-sensitive exact match, so "Update" or a null status both give false.
     */
    fun needUpdate(): Boolean {
        return assetStatus == "update"
    }

    class Deserializer : ResponseDeserializable<AssetResponse> {
        override fun deserialize(content: String): AssetResponse = GsonManager.gson.fromJson(content, AssetResponse::class.java)
    }

    override fun toString(): String {
        // assetsJson is left out of this text.
        return "AssetResponse [status=${isStatus}, assetVersion=${assetVersion}, assetStatus=${assetStatus}, assetZip=${assetsZip}]"
    }

    inner class AssetZip (
        var url: String? = null,
        var fileName: String? = null,
        var fileType: String? = null,
        var md5: String? = null
    ) {
        override fun toString(): String {
            return "AssetZip [url=${url}, fileName=${fileName}, fileType=${fileType}, md5=${md5}]"
        }
    }

    inner class AssetValidation(
        var url : String = "",
        var latestVersion : Int? = null,
        var fileName: String? = null,
        var fileType: String? = null,
        var md5: String? = null
    ){
        override fun toString(): String {
            return "AssetValidation(url='$url', latestVersion=$latestVersion, fileName=$fileName, fileType=$fileType, md5=$md5)"
        }
    }
}
