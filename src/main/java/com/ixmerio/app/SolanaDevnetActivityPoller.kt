/*
 * Polls devnet activity for one address every 15 seconds while the given scope stays active. Each
 * round passes the client, address and shared state to refreshSolanaDevnetActivity.
 */
package com.ixmerio.app

import androidx.compose.runtime.MutableState
import com.ixmerio.app.data.SolanaDevnetClient
import com.ixmerio.app.data.SolanaDevnetSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class SolanaDevnetActivityPoller(
    private val client: SolanaDevnetClient,
    private val address: String,
    private val devnetActivity: MutableState<SolanaDevnetSnapshot?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // Waiting first means nothing refreshes at start; the first refresh comes after 15
            // seconds.
            delay(15_000L)
            refreshSolanaDevnetActivity(client, address, devnetActivity)
        }
    }
}

/**
 * Suspends on the receiver scope until that scope stops being active.
 */
internal suspend fun CoroutineScope.observeDevnetActivity(
    client: SolanaDevnetClient,
    address: String,
    devnetActivity: MutableState<SolanaDevnetSnapshot?>,
) = SolanaDevnetActivityPoller(client, address, devnetActivity).invoke(this)
