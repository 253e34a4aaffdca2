/*
 * Fetches a catalog snapshot once and shows it as offline, unless a catalog has already arrived by
 * the time the fetch returns.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveMarketDataClient
import java.util.concurrent.CancellationException

internal suspend fun ElevenViewModel.refreshCatalog(dataClient: LiveMarketDataClient) {
    try {
        val initial = dataClient.catalog()
        // This is checked after the fetch, so a catalog that arrived while the fetch was running
        // is kept over this snapshot.
        if (mutableConnection.value.catalog != null) return

        val changed = acceptCatalog(
            initial,
            fromSnapshot = true,
        )
        if (changed) {
            mutableConnection.value = mutableConnection.value.copy(
                message = "Market snapshot · connecting to updates",
                offline = true,
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation still stops the coroutine instead of being swallowed by
        // the general catch.
        throw error
    } catch (error: Exception) {
        // A failed snapshot is ignored here.
        Unit
    }
}
