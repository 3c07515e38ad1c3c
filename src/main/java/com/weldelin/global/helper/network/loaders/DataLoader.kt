/*
 * Loads data with GET requests: a subclass supplies the URL for an offset and id, plus a
 * deserializer for its response type. Each loadData or delete call first stores either a request
 * code or a callback in this object. It then asks the shared NetworkManager singleton to GET that
 * URL, passing whichever of the two it stored. Both entry points always pass offset 0 and id 0.
 */
package com.weldelin.global.helper.network.loaders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.NetworkManager
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

abstract class DataLoader<Response : StatusResponse> protected constructor(protected var app: GITApplication?) {

    /**
     * use CallBack instead
     *
     * @see DataLoader.callback
     */
    protected var reqCode: Int = 0
    protected var callback: ((Response?, ErrorResponse?) -> Unit)? = null

    /**
     * @see DataLoader.loadData
     */
    @Deprecated("Use callback instead of request code")
    fun loadData(reqCode: Int) {
        // reqCode must be stored before processReqCode reads it. Offset and id are always 0 from
        // this entry point.
        this.reqCode = reqCode
        processReqCode(0, 0)
    }

    /**
     * process reads callback with !!, so the field must be assigned before process is called.
     */
    fun loadData(callback: (Response?, ErrorResponse?) -> Unit) {
        this.callback = callback
        process(0, 0)
    }

    fun delete(callback: (Response?, ErrorResponse?) -> Unit) {
        this.callback = callback
        process(0, 0)
    }

    /**
     * @see DataLoader.loadData
     */
    @Deprecated("Use process instead of processReqCode", replaceWith = ReplaceWith("NetworkManager.instance?.get(generateFullUrl(offset, id), getDeserializer(), reqCode)", "com.weldelin.global.helper.network.NetworkManager"))
    private fun processReqCode(offset: Int, id: Int) {
        NetworkManager.instance?.get(generateFullUrl(offset, id), getDeserializer(), reqCode)
    }

    private fun process(offset: Int, id: Int) {
        // If NetworkManager.instance is null, the safe call skips the request entirely and the
        // callback is never invoked.
        NetworkManager.instance?.get(generateFullUrl(offset, id), getDeserializer(), callback!!)
    }


    /**
     * Every entry point in this class calls this with offset 0 and id 0.
     */
    protected abstract fun generateFullUrl(offset: Int, id: Int): String

    protected abstract fun getDeserializer(): ResponseDeserializable<Response>

    /**
     * These members are protected, so only DataLoader subclasses can use the query keys and the
     * page size of 9.
     */
    companion object {

        protected const val KEY_ID = "id"
        protected const val KEY_OFFSET = "offset"
        protected const val KEY_LIMIT = "limit"

        protected const val LIMIT = 9
    }
}
