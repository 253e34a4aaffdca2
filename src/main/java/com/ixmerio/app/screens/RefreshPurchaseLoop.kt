/*
 * Calls the current refresh callback every 15 seconds until the coroutine is cancelled.
 */
package com.ixmerio.app.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun refreshPurchaseLoop(refreshPurchase: State<() -> Unit>) {
    while (true) {
        delay(15_000L)
        refreshPurchase.value()
    }
}
