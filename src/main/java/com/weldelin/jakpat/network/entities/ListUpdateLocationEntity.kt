package com.weldelin.jakpat.network.entities

/**
 * The device locations to report; posted (encrypted) as a JSON array.
 */
class ListUpdateLocationEntity : ArrayList<ListUpdateLocationEntity.Location>() {

    /**
     * One fix: degrees, accuracy in metres and the fix time in milliseconds since the epoch.
     */
    class Location(
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var accuracy: Float = 0f,
        var time: Long = 0
    )
}
