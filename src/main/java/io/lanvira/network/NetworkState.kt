package io.lanvira.network

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The device's connectivity as far as it is known. Unknown (before the system has reported) counts
 * as neither connected nor disconnected: requests are still tried.
 */
public enum class NetworkState {
    Connected,
    Disconnected,
    Unknown,
}

/**
 * Watches connectivity for the SDK. An app may pass its own in LanviraConfig.networkStateManager;
 * otherwise RealNetworkStateManager is used.
 */
public interface NetworkStateManager {
    val current: NetworkState

    fun observeNetworkChanges(): Flow<NetworkState>

    /**
     * Emits each time the state turns confirmed connected after not being so.
     */
    fun observeNetworkRestored(): Flow<Unit> = flow { NetworkStateFlowBody(this@NetworkStateManager).invoke(this) }
}

public fun isConfirmedConnected(state: NetworkState): Boolean = state == NetworkState.Connected

public fun isConfirmedDisconnected(state: NetworkState): Boolean = state == NetworkState.Disconnected

// The SDK's callers ask this in three forms; the JVM names keep them apart.
@JvmName("isConfirmedDisconnectedState")
public fun NetworkState.isConfirmedDisconnected(): Boolean = this == NetworkState.Disconnected

public val NetworkState.isConfirmedDisconnected: Boolean
    @JvmName("confirmedDisconnected") get() = this == NetworkState.Disconnected
