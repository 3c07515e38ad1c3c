package com.weldelin.jakpat.network.entities

/**
 * One app on the device: its label, launcher intent (as text) and package name.
 */
class AppEntity {
    var label: String? = null
    var launchActivity: String? = null
    var packageName: String? = null

    override fun toString(): String {
        return "AppEntity(label=$label, launchActivity=$launchActivity, packageName=$packageName)"
    }
}
