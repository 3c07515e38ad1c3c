/*
 * Turns connectivity broadcasts into NetworkStateEntity records and hands them to a
 * NetworkStateSender. Each broadcast is checked first for a login token, then for a NetworkInfo
 * extra, and only Wi-Fi and mobile networks produce records. A broadcast with an extra network
 * produces two records marked as a pair, otherwise one record is sent. The app reference and
 * sender are created lazily and kept on the receiver between calls.
 */
package com.weldelin.jakpat.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils

import com.weldelin.jakpat.apps.JakpatApplication
import com.weldelin.jakpat.network.entities.NetworkStateEntity
import com.weldelin.jakpat.network.senders.NetworkStateSender

class NetworkStateReceiver : BroadcastReceiver() {

    /**
     * Cached from the context on the first broadcast and reused while this receiver instance
     * lives.
     */
    private var app: JakpatApplication? = null
    private var sender: NetworkStateSender? = null

    /**
     * Runs once per broadcast; when the token is null or empty nothing is read or sent, and the
     * sender is never built.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (app == null) {
            app = context.applicationContext as JakpatApplication
        }
        if (!TextUtils.isEmpty(app?.token)) {
            if (sender == null) {
                sender = NetworkStateSender(app!!, app!!.versionCode)
            }
            val networkInfo = intent.getParcelableExtra<NetworkInfo>(EXTRA_NETWORK)
            // A missing network extra is reported with the list of extra keys present instead of
            // being sent.
            if (networkInfo == null) {
                app?.sendErrorToCrashlytic("tidak ada key $EXTRA_NETWORK di intent, " +
                        "keys yang ada = ${intent.extras!!.keySet()}")
            } else if (networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                    networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                // Reached only for Wi-Fi or mobile types; any other network type is ignored
                // without a report.
                val networkStateEntity = NetworkStateEntity()
                networkStateEntity.networkInfo = networkInfo
                networkStateEntity.inetCondition = intent.getIntExtra(EXTRA_CONDITION, 0)
                networkStateEntity.noConnectivity = intent.getBooleanExtra(EXTRA_CONNECTIVITY, false)
                networkStateEntity.reason = intent.getStringExtra(EXTRA_REASON)
                networkStateEntity.extraInfo = intent.getStringExtra(EXTRA_INFO)
                // Only the status field matching the network type is set, and the other keeps the
                // entity's default; for example, a connected Wi-Fi network gives wifiStatus "on"
                // and leaves dataStatus untouched.
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    if (networkInfo.isConnected) {
                        networkStateEntity.wifiStatus = "on"
                    } else {
                        networkStateEntity.wifiStatus = "off"
                    }
                } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    if (networkInfo.isConnected) {
                        networkStateEntity.dataStatus = "on"
                    } else {
                        networkStateEntity.dataStatus = "off"
                    }
                }
                // tambahan sedikit data lagi
                if (intent.hasExtra(EXTRA_OTHER)) {
                    // The second record copies condition, connectivity flag, reason and extra info
                    // from the same intent, so only its NetworkInfo and status differ from the
                    // first.
                    val otherNetworkInfo = intent.getParcelableExtra<NetworkInfo>(EXTRA_OTHER)
                    val otherNetworkStateEntity = NetworkStateEntity()
                    otherNetworkStateEntity.networkInfo = otherNetworkInfo
                    otherNetworkStateEntity.inetCondition = intent.getIntExtra(EXTRA_CONDITION, 0)
                    otherNetworkStateEntity.noConnectivity = intent.getBooleanExtra(EXTRA_CONNECTIVITY, false)
                    otherNetworkStateEntity.reason = intent.getStringExtra(EXTRA_REASON)
                    otherNetworkStateEntity.extraInfo = intent.getStringExtra(EXTRA_INFO)
                    if (otherNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                        if (otherNetworkInfo.isConnected) {
                            otherNetworkStateEntity.wifiStatus = "on"
                        } else {
                            otherNetworkStateEntity.wifiStatus = "off"
                        }
                    } else if (otherNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        if (otherNetworkInfo.isConnected) {
                            otherNetworkStateEntity.dataStatus = "on"
                        } else {
                            otherNetworkStateEntity.dataStatus = "off"
                        }
                    }
                    // Type 2 marks both records of a pair and type 1 a lone record, so a Wi-Fi
                    // broadcast carrying an extra mobile network sends two type-2 records, the
                    // Wi-Fi one first.
                    networkStateEntity.type = 2
                    otherNetworkStateEntity.type = 2
                    // The empty callbacks drop whatever result or error the sender passes back.
                    sender!!.send(networkStateEntity) { _, _ -> }
                    sender!!.send(otherNetworkStateEntity) { _, _ -> }
                } else {
                    networkStateEntity.type = 1
                    sender!!.send(networkStateEntity) { _, _ -> }
                }
            }
        }
    }

    companion object {
        private val TAG = NetworkStateReceiver::class.java.simpleName
        /**
         * Keys looked up in the broadcast intent's extras.
         */
        private val EXTRA_NETWORK = "networkInfo"
        private val EXTRA_OTHER = "otherNetwork"
        private val EXTRA_INFO = "extraInfo"
        private val EXTRA_CONDITION = "inetCondition"
        private val EXTRA_REASON = "reason"
        private val EXTRA_CONNECTIVITY = "noConnectivity"
    }

}
