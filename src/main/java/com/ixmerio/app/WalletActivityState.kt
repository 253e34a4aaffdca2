/*
 * Loads three wallet-activity feeds for the signed-in user inside a composable and returns their
 * latest snapshots. rememberWalletActivity creates network clients only in live mode and keeps
 * each snapshot in Compose state. Each feed fetches once, then runs its observe function while the
 * lifecycle is at least STARTED. The refresh helpers swallow failures other than cancellation, and
 * a shared counter restarts all three feeds when bumped.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.data.CompletedPurchasesClient
import com.ixmerio.app.data.CompletedPurchasesSnapshot
import com.ixmerio.app.data.SolanaDevnetClient
import com.ixmerio.app.data.SolanaDevnetSnapshot
import com.ixmerio.app.data.WalletActivityWallet
import com.ixmerio.app.data.WalletTransactionsClient
import com.ixmerio.app.data.WalletTransactionsSnapshot
import com.ixmerio.app.data.activityWallets
import com.ixmerio.app.wallet.TransferJournalRecord
import kotlinx.coroutines.CancellationException

/**
 * Snapshot fields stay null until a feed stores a value, and requestRefresh restarts every feed.
 */
data class WalletActivityState(
    val requestedWallets: List<WalletActivityWallet>,
    val walletActivity: WalletTransactionsSnapshot?,
    val devnetActivity: SolanaDevnetSnapshot?,
    val purchaseActivity: CompletedPurchasesSnapshot?,
    val requestRefresh: () -> Unit
)

@Composable
internal fun rememberWalletActivity(
    application: IxmeRioApplication,
    isLive: Boolean,
    userId: String?,
    verifiedWallets: List<UserWallet>,
    mainSolanaAddress: String?,
    transferHistory: List<TransferJournalRecord>,
): WalletActivityState {
    val lifecycleOwner = LocalLifecycleOwner.current
    /**
     * Key of chain/address pairs, so the wallet list is rebuilt only when those pairs change, not
     * for every new list instance.
     */
    val walletFeedVersion =
        verifiedWallets.map { wallet -> wallet.chain to wallet.address }
    val requestedWallets = remember(userId, walletFeedVersion) {
        activityWallets(verifiedWallets)
    }
    /**
     * With isLive false each client is null and its effect returns without fetching.
     */
    val walletActivityClient = remember(isLive) {
        if (isLive) {
            WalletTransactionsClient(BuildConfig.MARKET_DATA_URL)
        } else {
            null
        }
    }
    val solanaDevnetClient = remember(isLive) {
        if (isLive) {
            SolanaDevnetClient(BuildConfig.MARKET_DATA_URL)
        } else {
            null
        }
    }
    val purchaseActivityClient = remember(isLive) {
        if (isLive) {
            CompletedPurchasesClient(
                baseUrl = BuildConfig.MARKET_DATA_URL,
                // The app's access tokens: application.auth::freshPurchaseAccessToken.
                accessTokenProvider = application.accessTokens::freshToken,
            )
        } else {
            null
        }
    }
    /**
     * Snapshot states use the same keys as their requests, so switching user or wallets starts
     * from null instead of showing the previous account's data.
     */
    val walletActivity =
        remember(userId, requestedWallets) {
            mutableStateOf<WalletTransactionsSnapshot?>(null)
        }
    val solanaDevnetActivity =
        remember(userId, mainSolanaAddress) {
            mutableStateOf<SolanaDevnetSnapshot?>(null)
        }
    val purchaseActivity =
        remember(userId) {
            mutableStateOf<CompletedPurchasesSnapshot?>(null)
        }

    // Bumping this key restarts all activity feeds.
    val refreshKey = remember(userId) { mutableStateOf(0) }
    /**
     * Runs on first composition and on every journal change, so a non-empty journal triggers a
     * restart of all feeds; an empty one does not.
     */
    LaunchedEffect(transferHistory) {
        if (transferHistory.isNotEmpty()) {
            refreshKey.value++
        }
    }
    /**
     * Any key change cancels the running fetch and observer and starts over. repeatOnLifecycle
     * suspends here until cancellation, restarting the observer each time the lifecycle reaches
     * STARTED.
     */
    LaunchedEffect(lifecycleOwner, walletActivityClient, userId, requestedWallets, refreshKey.value) {
        // Nothing to query without a user or wallets; the snapshot keeps its current value.
        if (userId == null || requestedWallets.isEmpty()) return@LaunchedEffect
        val client = walletActivityClient ?: return@LaunchedEffect
        refreshWalletTransactions(client, requestedWallets, walletActivity)
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            observeWalletActivity(client, requestedWallets, walletActivity)
        }
    }
    LaunchedEffect(lifecycleOwner, solanaDevnetClient, userId, mainSolanaAddress, refreshKey.value) {
        if (userId == null) return@LaunchedEffect
        val client = solanaDevnetClient ?: return@LaunchedEffect
        val address = mainSolanaAddress ?: return@LaunchedEffect
        refreshSolanaDevnetActivity(client, address, solanaDevnetActivity)
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            observeDevnetActivity(client, address, solanaDevnetActivity)
        }
    }
    LaunchedEffect(lifecycleOwner, purchaseActivityClient, userId, refreshKey.value) {
        val activityUserId = userId ?: return@LaunchedEffect
        val client = purchaseActivityClient ?: return@LaunchedEffect
        refreshCompletedPurchases(client, activityUserId, purchaseActivity)
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            observePurchaseActivity(client, activityUserId, purchaseActivity)
        }
    }
    /**
     * Reading each .value here makes the caller recompose when a snapshot changes.
     */
    return WalletActivityState(
        requestedWallets = requestedWallets,
        walletActivity = walletActivity.value,
        devnetActivity = solanaDevnetActivity.value,
        purchaseActivity = purchaseActivity.value,
        requestRefresh = { refreshKey.value++ },
    )
}

/**
 * Cancellation is rethrown so the effect stops; any other failure becomes null and leaves the
 * snapshot untouched.
 */
internal suspend fun refreshWalletTransactions(
    client: WalletTransactionsClient,
    activityWallets: List<WalletActivityWallet>,
    walletActivity: MutableState<WalletTransactionsSnapshot?>,
) {
    val refreshed = try {
        client.activity(activityWallets)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        null
    }
    // Ignore responses for a wallet set that is no longer requested.
    if (refreshed?.wallets == activityWallets) {
        // Stored only if the response lists exactly the requested wallets in the same order; a
        // reply for [A, B] after [A, B, C] was requested is dropped.
        walletActivity.value = refreshed
    }
}

internal suspend fun refreshSolanaDevnetActivity(
    client: SolanaDevnetClient,
    address: String,
    devnetActivity: MutableState<SolanaDevnetSnapshot?>,
) {
    val refreshed = try {
        client.wallet(address)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        null
    }
    // A failed call or a snapshot for another address leaves the state unchanged.
    if (refreshed?.walletAddress == address) {
        devnetActivity.value = refreshed
    }
}

internal suspend fun refreshCompletedPurchases(
    client: CompletedPurchasesClient,
    activityUserId: String,
    purchaseActivity: MutableState<CompletedPurchasesSnapshot?>,
) {
    // No match check here; on failure the current value is written back, so the last snapshot
    // survives.
    purchaseActivity.value = try {
        client.activity(activityUserId)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        purchaseActivity.value
    }
}
