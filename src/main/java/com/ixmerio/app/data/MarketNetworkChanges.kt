/*
 * Emits Unit whenever the default network switches to a different network or is lost. It does this
 * through a ConnectivityManager callback that lives as long as the flow and is unregistered on
 * close. activeNetwork is seeded with the current network, so an onAvailable for that same network
 * sends nothing. conflate keeps at most one pending signal for a slow collector.
 */
package com.ixmerio.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

internal fun marketNetworkChanges(context: Context): Flow<Unit> = callbackFlow {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    var activeNetwork: Network? = connectivity.activeNetwork
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (activeNetwork == network) return
            activeNetwork = network
            trySend(Unit)
        }

        override fun onLost(network: Network) {
            // Losing a network other than the tracked one sends nothing.
            if (activeNetwork != network) return
            activeNetwork = null
            trySend(Unit)
        }
    }
    connectivity.registerDefaultNetworkCallback(callback)
    awaitClose { connectivity.unregisterNetworkCallback(callback) }
}.conflate()
