package com.weldelin.jakpat.network.entities

/**
 * A single jakpatId string, which stays null until it is set.
 */
class JakpatIdEntity {
    var jakpatId: String? = null
}
