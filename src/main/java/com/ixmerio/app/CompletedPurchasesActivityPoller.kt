/*
 * Polls completed purchases for one user every 15 seconds while the given scope stays active. Each
 * round passes the client, user id and shared state to refreshCompletedPurchases.
 */
package com.ixmerio.app

import androidx.compose.runtime.MutableState
import com.ixmerio.app.data.CompletedPurchasesClient
import com.ixmerio.app.data.CompletedPurchasesSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class CompletedPurchasesActivityPoller(
    private val client: CompletedPurchasesClient,
    private val currentUserId: String,
    private val purchaseActivity: MutableState<CompletedPurchasesSnapshot?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The delay comes before each refresh, so the first poll lands 15 seconds after start, never
     * immediately.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(15_000L)
            refreshCompletedPurchases(client, currentUserId, purchaseActivity)
        }
    }
}

/**
 * Runs on the receiver scope and suspends until that scope stops being active.
 */
internal suspend fun CoroutineScope.observePurchaseActivity(
    client: CompletedPurchasesClient,
    currentUserId: String,
    purchaseActivity: MutableState<CompletedPurchasesSnapshot?>,
) = CompletedPurchasesActivityPoller(client, currentUserId, purchaseActivity).invoke(this)
