/*
 * Uploads a file as multipart. The public upload overloads build three fixed params: media type,
 * the device id from app.androidId, and platform "android". They delegate to the protected
 * overloads, which hand the URL, params, file, the KEY_MEDIA name and the deserializer to
 * NetworkManager. Unlike the loader and sender bases, it keeps no callback or request-code state;
 * each call passes its own straight through.
 */
package com.weldelin.global.helper.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.NetworkManager
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import java.io.File

abstract class FileUploader<Response : StatusResponse> protected constructor(protected var app: GITApplication) {

    // resolved from generateFullUrl() on every access
    private var url: String? = null
        get() = generateFullUrl()

    /**
     * @see FileUploader.upload
     */
    fun upload(callback: (Response?, ErrorResponse?) -> Unit, mediaFile: File, @MEDIA_TYPE mediaType: String) {
        // A subclass that needs extra fields can call the protected overload with its own list.
        val params = listOf(
                FileUploader.KEY_MEDIA_TYPE to mediaType,
                FileUploader.KEY_DEVICE_IDENTIFIER to app.androidId,
                FileUploader.KEY_DEVICE_PLATFORM to "android"
        )
        upload(callback, mediaFile, params)
    }

    /**
     * @see FileUploader.upload
     */
    @Deprecated("Use callback instead of request code")
    @Suppress("KDocUnresolvedReference")
    fun upload(reqCode: Int, mediaFile: File, @MEDIA_TYPE mediaType: String) {
        val params = listOf(
                FileUploader.KEY_MEDIA_TYPE to mediaType,
                FileUploader.KEY_DEVICE_IDENTIFIER to app.androidId,
                FileUploader.KEY_DEVICE_PLATFORM to "android"
        )
        upload(reqCode, mediaFile, params)
    }

    protected fun upload(callback: (Response?, ErrorResponse?) -> Unit, mediaFile: File, params: List<Pair<String, Any?>>) {
        // If NetworkManager.instance is null, no upload happens and the callback is never called.
        NetworkManager.instance?.upload(url!!, params, mediaFile, KEY_MEDIA, getDeserializer(), callback)
    }

    /**
     * @see FileUploader.upload
     */
    @Suppress("KDocUnresolvedReference")
    @Deprecated("Use callback instead of request code")
    protected fun upload(reqCode: Int, mediaFile: File, params: List<Pair<String, Any?>>) {
        NetworkManager.instance?.upload(url!!, params, mediaFile, KEY_MEDIA, getDeserializer(), reqCode)
    }


    /**
     * always extend this method
     */
    protected abstract fun generateFullUrl(): String

    protected abstract fun getDeserializer(): ResponseDeserializable<Response>

    companion object {

        private val TAG = FileUploader::class.java.simpleName

        // Every upload call passes this as the name under which the file is sent.
        protected const val KEY_MEDIA = "media"
        protected const val KEY_MEDIA_TYPE = "media_type"
        protected const val KEY_DEVICE_IDENTIFIER = "device_identifier"
        protected const val KEY_DEVICE_PLATFORM = "device_platform"
    }


}
