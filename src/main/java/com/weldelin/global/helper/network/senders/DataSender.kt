/*
 * Sends POST requests. send turns an entity into a body string through
 * GITRequestBuilder.PostBuilder and stores it in jsonObject, along with either a callback or a
 * request code. resend then posts jsonObject to the URL from generateFullUrl through
 * NetworkManager. Because the body and dispatch mode stay in fields, resend can repeat the last
 * request without the entity. releaseResources clears that state.
 */
package com.weldelin.global.helper.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.NetworkManager
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import org.jetbrains.anko.toast

abstract class DataSender<Entity, Response : StatusResponse> protected constructor(protected var app: GITApplication?) {

    /**
     * @see DataSender.send
     */
    protected var reqCode: Int = 0
    protected var callback: ((Response?, ErrorResponse?) -> Unit)? = null
    /**
     * generateParams creates this builder lazily and reuses it for later sends until
     * releaseResources drops it.
     */
    private var postGenerator: GITRequestBuilder.PostBuilder<Entity>? = null
    /**
     * Holds the last body, which resend posts again; DataSenderSecure stores the encrypted form
     * here.
     */
    protected var jsonObject: String? = null

    // resolved from generateFullUrl() on every access
    private var url: String? = null
        get() = generateFullUrl()

    /**
     * use send(Entity, (Response, ErrorResponse) -> Unit) instead
     *
     * @see DataSender.send
     */
    @Deprecated("Use callback instead of reqCode")
    open fun send(reqCode: Int, entity: Entity) {
        this.reqCode = reqCode
        // Clearing callback is what sends resend down the reqCode branch, because resend checks
        // callback first.
        this.callback = null
        this.jsonObject = generateParams(entity)
        resend()
    }

    open fun send(entity: Entity, callback: (Response?, ErrorResponse?) -> Unit)   {
        this.callback = callback
        this.jsonObject = generateParams(entity)
        resend()
    }

    /**
     * For example, after send(5, e) callback is null, so resend calls resendReqCode with 5. After
     * send(e, cb) it calls resendCallBack even if reqCode is still set. If callback is null and
     * reqCode is 0, nothing is sent.
     */
    fun resend() {
        if (callback != null) {
            resendCallBack()
        }
        else if (reqCode != 0) {
            resendReqCode()
        }
    }

    private fun resendCallBack() {
        // When jsonObject is null, for instance before any send or after releaseResources, no
        // request is made; the toast appears only if app and its activity are non-null.
        if (jsonObject != null && url != null && callback != null) {
            NetworkManager.instance?.post(url!!, jsonObject!!, getDeserializer(), callback!!)
        } else {
            app?.activity?.toast("Mohon Maaf, terjadi kesalahan pada aplikasi kami, mohon diulangi kembali")
        }
    }

    /**
     * use resendCallBack instead
     *
     * @see DataSender.resend
     */
    @Deprecated("Use resendCallBack instead of resendRecCode")
    fun resendReqCode() {
        if (jsonObject != null && url != null) {
            NetworkManager.instance?.post(url!!, jsonObject!!, getDeserializer(), reqCode)

        } else {
            app?.activity?.toast("Mohon Maaf, terjadi kesalahan pada aplikasi kami, mohon diulangi kembali")
        }
    }

    /**
     * always extend this method
     */
    protected abstract fun generateFullUrl(): String

    protected abstract fun getDeserializer(): ResponseDeserializable<Response>

    /**
     * always call this method before executing the request and don't use @param jsonObject
     */
    protected fun generateParams(entity: Entity): String {
        if (postGenerator == null) {
            postGenerator = GITRequestBuilder.PostBuilder()
        }
        // The returned string is what send stores in jsonObject.
        return postGenerator!!.setParams(entity).build()
    }

    /**
     * reqCode is not reset here. A later resend can still take the reqCode branch, where the null
     * jsonObject leads to the toast path, and with app null nothing is shown.
     */
    fun releaseResources() {
        postGenerator = null
        app = null
        jsonObject = null
        callback = null
    }



}
