package com.weldelin.jakpat.network.entities

import android.net.NetworkInfo

/**
 * One connectivity broadcast as NetworkStateReceiver reads it. type is 1 for a lone report and 2
 * for each of the two networks of one broadcast.
 */
class NetworkStateEntity {
    var networkInfo: NetworkInfo? = null
    var inetCondition: Int = 0
    var noConnectivity: Boolean = false
    var reason: String? = null
    var extraInfo: String? = null
    var wifiStatus: String? = null
    var dataStatus: String? = null
    var type: Int = 0
}
