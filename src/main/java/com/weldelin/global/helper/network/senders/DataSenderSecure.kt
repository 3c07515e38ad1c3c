/*
 * Sends like DataSender, except both send overloads pass the serialized params through
 * Encryptor.encrypt before storing them in jsonObject. URL, deserializer and dispatch all stay in
 * DataSender.
 */
package com.weldelin.global.helper.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.global.helper.network.responses.StatusResponse
import com.weldelin.jakpat.helpers.Encryptor

abstract class DataSenderSecure<Entity, Response : StatusResponse> protected constructor(app: GITApplication?) : DataSender<Entity, Response>(app) {

    /**
     * use send(Entity, (Response, ErrorResponse) -> Unit) instead
     *
     * @see DataSender.send
     */
    override fun send(reqCode: Int, entity: Entity) {
        this.reqCode = reqCode
        this.callback = null
        // Encryption happens once here; resend posts the stored encrypted string without
        // encrypting it again.
        this.jsonObject = Encryptor.encrypt(generateParams(entity))
        resend()
    }

    override fun send(entity: Entity, callback: (Response?, ErrorResponse?) -> Unit) {
        this.callback = callback
        this.jsonObject = Encryptor.encrypt(generateParams(entity))
        resend()
    }
}
