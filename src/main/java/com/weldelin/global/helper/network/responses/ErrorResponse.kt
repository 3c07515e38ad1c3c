package com.weldelin.global.helper.network.responses

/**
 * A failed request: NetworkManager fills message from the Fuel error and, for the reqCode form,
 * requestCode. Not a StatusResponse, so EventBus hands it to onEvent(ErrorResponse) only.
 */
class ErrorResponse {

    var requestCode: Int = 0

    var message: String? = null
}
