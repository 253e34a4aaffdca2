/*
 * Tracks the device's connectivity as a single StateFlow. The flow is seeded once from the active
 * network when the object is built, then kept current by a default-network callback that the init
 * block registers. Both paths turn capabilities into a state through stateOf, and callback results
 * pass through update, which logs real changes. current reads the flow's value and
 * observeNetworkChanges hands out the same flow, so every reader shares one state.
 */
package io.lanvira.sdk.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkState
import io.lanvira.network.NetworkStateManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Follows the device's default network through ConnectivityManager: Connected when it has internet
 * capability, Disconnected when there is none (or it is lost), Unknown when the system does not say.
 */
public class RealNetworkStateManager(
    context: Context,
    private val logLevel: LanviraLogLevel,
) : NetworkStateManager {
    /**
     * Must be declared before state, because state's initializer calls readState; with the order
     * swapped, this field would still be null there and the first state would be Unknown.
     */
    private val connectivityManager: ConnectivityManager? = context.getSystemService(ConnectivityManager::class.java)
    private val state = MutableStateFlow(readState())

    override val current: NetworkState
        get() = state.value

    override fun observeNetworkChanges(): Flow<NetworkState> = state

    init {
        // The init block runs after both properties are set, so the callback only ever overwrites
        // the seeded value; with no ConnectivityManager nothing is registered and the state stays
        // Unknown.
        connectivityManager?.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    // Capability updates can repeat, so an unchanged result such as Connected
                    // after Connected is neither logged nor emitted again by the StateFlow.
                    update(stateOf(networkCapabilities))
                }

                override fun onLost(network: Network) {
                    update(NetworkState.Disconnected)
                }
            },
        )
    }

    private fun readState(): NetworkState {
        // Unknown means the system service could not be obtained, while Disconnected means there
        // is no active network.
        val manager = connectivityManager ?: return NetworkState.Unknown
        val network = manager.activeNetwork ?: return NetworkState.Disconnected
        return stateOf(manager.getNetworkCapabilities(network))
    }

    private fun stateOf(capabilities: NetworkCapabilities?): NetworkState =
        when {
            // An active network whose capabilities cannot be read gives Unknown, not Disconnected.
            capabilities == null -> NetworkState.Unknown
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkState.Connected
            else -> NetworkState.Disconnected
        }

    private fun update(newState: NetworkState) {
        // Logs only a real transition, and only when logging is not turned off.
        if (state.value != newState && logLevel != LanviraLogLevel.NONE) {
            Log.d("Lanvira", "Network state: $newState")
        }
        state.value = newState
    }
}
