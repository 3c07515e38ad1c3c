/*
 * Wraps the Fuel HTTP client for GET, POST, multipart upload and file download calls whose JSON
 * replies are deserialized into StatusResponse subtypes. Callers get a manager through instance,
 * whose getter sets Fuel's base path and JSON header before handing it out. Each request kind has
 * two ways to deliver the result: a callback that receives either the parsed response or an
 * ErrorResponse, and a deprecated variant that stamps a request code on the result and posts it on
 * the default EventBus. Download streams into a file the caller chooses and reports progress as it
 * goes.
 */
package com.weldelin.global.helper.network

import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import de.greenrobot.event.EventBus
import java.io.File

/**
 * The private constructor leaves the instance getter as the only way to obtain a manager.
 */
class NetworkManager private constructor(){

    companion object {
        private val TAG: String = NetworkManager::class.java.simpleName

        // Each read configures Fuel and hands out a fresh manager
        var instance: NetworkManager? = null
            get() {
                // These settings go on Fuel's process-wide FuelManager, so every Fuel request made
                // anywhere resolves relative paths against BASE_URL_API and sends the JSON content
                // type.
                FuelManager.instance.apply {
                    basePath = ListURLs.shared.BASE_URL_API
                    baseHeaders = mapOf("Content-Type" to "application/json")
                }
                // The getter never reads the stored value, so anything assigned to instance is
                // ignored.
                return NetworkManager()
            }
    }

    fun <T: StatusResponse> get (
        partUrl: String,
        deserializer: ResponseDeserializable<T>,
        callback: (T?, ErrorResponse?) -> Unit
    ) {
        // partUrl is a path relative to the base path set by the instance getter.
        partUrl.httpGet()
            .responseObject(deserializer){req, res, result ->
                printlog( "from get : ${"url : ${req.url}\nres : $res\nresult : $result"}" )

                // The Result is split into value and error, and exactly one of them is non-null,
                // so the callback receives either the response or an ErrorResponse.
                val (response, error) = result
                if (error != null){
                    // Only the failure's message is copied into the ErrorResponse; nothing else
                    // from the request or reply is kept.
                    callback(null, ErrorResponse().apply { message = error.message })
                }else{
                    callback(response, null)
                }
            }
    }

    @Deprecated(message = "Use callback instead of reqCode")
    @Suppress("UNUSED")
    fun <T: StatusResponse> get (
        partUrl: String,
        deserializer: ResponseDeserializable<T>,
        reqCode: Int
    ) {
        partUrl.httpGet()
               .responseObject(deserializer){req, res, result ->
                   printlog( "from get : ${"url : $partUrl\nres : $res\nresult : $result"}" )

                   val (response, error) = result
                   if (error != null){
                       // Subscribers match a reply to their request by requestCode, since every
                       // EventBus listener for ErrorResponse sees this event.
                       EventBus.getDefault().post(ErrorResponse().apply {
                           requestCode = reqCode
                           message = error.message
                       })
                   }else{
                       // requestCode is set on the deserialized response before posting, so
                       // subscribers to T can filter on it.
                       response?.apply { requestCode = reqCode }
                       EventBus.getDefault().post(response)
                   }
               }
    }

    
    fun <T: StatusResponse> post (
        partUrl: String,
        postParams: String = "{}",
        deserializer: ResponseDeserializable<T>,
        callback: (T?, ErrorResponse?) -> Unit
    ) {
        // postParams is sent as the raw body, usually a JSON string to match the Content-Type base
        // header; the default "{}" sends an empty object.
        partUrl.httpPost()
            .body(postParams)
            .responseObject(deserializer){req, res, result ->
                printlog( "from get : ${"url : $partUrl\nres : $res\nresult : $result"}" )

                val (response, error) = result
                if (error != null){
                    callback(null, ErrorResponse().apply { message = error.message })
                }else{
                    callback(response, null)
                }
            }
    }

    @Suppress("UNUSED")
    @Deprecated(message = "Use callback instead of reqCode")
    fun <T: StatusResponse> post(
        partUrl: String,
        postParams: String = "{}",
        deserializer: ResponseDeserializable<T>,
        reqCode: Int
    ) {
        partUrl.httpPost()
               .body(postParams)
               .responseObject(deserializer){req, res, result ->
                   printlog( "from get : ${"url : $partUrl\nres : $res\nresult : $result"}" )

                   val (response, error) = result
                   if (error != null){
                       EventBus.getDefault().post(ErrorResponse().apply {
                           requestCode = reqCode
                           message = error.message
                       })
                   }else{
                       response?.apply { requestCode = reqCode }
                       EventBus.getDefault().post(response)
                   }
               }
    }

    fun <E: Pair<String, Any?>, T: StatusResponse> upload(
        partUrl: String,
        postParams: List<E>,
        file: File,
        fileName: String,
        deserializer: ResponseDeserializable<T>,
        callback: (T?, ErrorResponse?) -> Unit
    ) {
        // postParams become multipart form fields, and the file is attached as another part whose
        // field name is fileName.
        Fuel.upload(partUrl, parameters = postParams)
               .add(FileDataPart(file, name = fileName))
               .responseObject(deserializer){req, res, result ->
                   val (response, error) = result
                   if (error != null){
                       callback(null, ErrorResponse().apply { message = error.message })
                   }else{
                       callback(response, null)
                   }
               }
    }

    @Suppress("UNUSED")
    @Deprecated(message = "Use callback instead of reqCode")
    fun <E: Pair<String, Any?>, T: StatusResponse> upload(
        partUrl: String,
        postParams: List<E>,
        file: File,
        fileName: String,
        deserializer: ResponseDeserializable<T>,
        reqCode: Int
    ) {
        // Same multipart request as the callback version; only the delivery differs.
        Fuel.upload(partUrl, parameters = postParams)
               .add(FileDataPart(file, name = fileName))
               .responseObject(deserializer){req, res, result ->
                   val (response, error) = result
                   if (error != null){
                       EventBus.getDefault().post(ErrorResponse().apply {
                           requestCode = reqCode
                           message = error.message
                       })
                   }else{
                       response?.apply { requestCode = reqCode }
                       EventBus.getDefault().post(response)
                   }
               }
    }

    fun download(fileUrl: String, destination: File, progress: (Long, Long) -> Unit, callback: (File?, ErrorResponse?) -> Unit) {
        Fuel.download(fileUrl)
               .fileDestination { _, _ -> destination }
               .responseProgress(progress)
               .response { req, res, result ->
                       printlog( "from get : ${"url : $fileUrl\nres : $res\nresult : $result"}" )
                       val (bytes, error) = result
                       // If the file read back as text has no lines, the response bytes are
                       // written into it, so callers still get the content when the streamed file
                       // stayed empty.
                       bytes?.apply { if (destination.readLines().isEmpty()) destination.writeBytes(this) }
                       if (error != null){
                           callback(null, ErrorResponse().apply { message = error.message })
                       }else{
                           // On success the callback receives the same File object passed in as
                           // destination.
                           callback(destination, null)
                       }
               }
    }

    // Logging is a no-op
    private fun printlog(message: String) {}

}
