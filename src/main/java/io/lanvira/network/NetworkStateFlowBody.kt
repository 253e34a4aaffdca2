/*
 * Turns network-state updates into Unit signals, emitting once on each change from not confirmed
 * connected to confirmed connected.
 */
package io.lanvira.network

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkStateFlowBody(
    private val networkStateManager: NetworkStateManager,
) {

    suspend fun invoke(collector: FlowCollector<Unit>) {
        // Starting from the current state means an already connected device gets no signal on the
        // first connected update; the sequence disconnected then connected yields exactly one.
        var previousState = networkStateManager.current

        networkStateManager.observeNetworkChanges().collect { newState ->
            // Emit signal when transitioning from not confirmed connected to confirmed connected
            if (!isConfirmedConnected(previousState) &&
                isConfirmedConnected(newState)
            ) {
                collector.emit(Unit)
            }
            // Updated after the check, so each update is compared with the one before it.
            previousState = newState
        }
    }
}
