/*
 * Sends a reconnect signal on each network change; the conflated channel holds at most one pending
 * signal.
 */
package com.ixmerio.app

import android.app.Application
import com.ixmerio.app.data.marketNetworkChanges

internal suspend fun ElevenViewModel.watchMarketNetwork() {
    marketNetworkChanges(getApplication<Application>())
        .collect { reconnectSignals.trySend(Unit) }
}
