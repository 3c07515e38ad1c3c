package com.weldelin.global.helper.network.responses

/**
 * A failed request: NetworkManager fills message from the Fuel error and, for the reqCode form,
 * requestCode. status stays false.
 */
class ErrorResponse : StatusResponse() {

    var message: String? = null
}
