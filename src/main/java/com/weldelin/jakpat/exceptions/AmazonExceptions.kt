/*
 * Exception that also copies its message into a mutable errorMessage property.
 */
package com.weldelin.jakpat.exceptions

class AmazonExceptions(message: String?) : Exception(message) {
    var errorMessage:String?=null
    init {
        errorMessage = message
    }
}
