/*
 * Holds an email, an auth_code and an error string, each null until set.
 */
package com.weldelin.jakpat.network.entities

class EmailEdsResponseEntity {
    var email: String? = null
    var auth_code: String? = null
    var error: String? = null
}
