/*
 * Reports the active network's transport as a short label for the network layers. It asks
 * ConnectivityManager through the application context that HiveCoreInitializer keeps, and the same
 * "notConnected" covers every case where no network can be read.
 */
package com.galvivo.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The device's state as the network layers need it.
 */
object Platform {

    /**
     * @return "wifi", "cellular", "ethernet", "other" or "notConnected"
     */
    @JvmStatic
    fun readNetworkType(): String {
        // A context that gives no connectivity service counts as not connected rather than an
        // error.
        val manager = HiveCoreInitializer.initContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "notConnected"
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "notConnected"
        // The checks run in this order, so a network with both Wi-Fi and cellular transport
        // reports "wifi", and one with neither of the three reports "other".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
