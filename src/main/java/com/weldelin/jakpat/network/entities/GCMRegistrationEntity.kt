/*
 * The body GcmSender sends: a registration token, two device ids and the version code.
 */
package com.weldelin.jakpat.network.entities

class GCMRegistrationEntity {
    var gcmId: String? = null
    var androidId: String? = null
    var uuid: String? = null
    var versionCode: Int = 0
}
