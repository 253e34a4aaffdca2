/*
 * Sells a community token in debug builds. It first checks the requested amount against the
 * scanned purchase and a fixed tokens-per-USD conversion. A coroutine then writes a SOL sell trade
 * to the wallet ledger and records the sale in the scanned purchases. Only after both writes
 * succeed does it update the session wallet, the purchase list and the activity list. A flow
 * revision read before launch lets the coroutine drop work that belongs to a stale UI flow, and a
 * pending trade id lets the finally block remove a ledger trade that the purchase store never
 * matched.
 */
package com.ixmerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityScannedTokenPurchaseStore
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.CommunityUiActivityStore
import com.ixmerio.app.screens.PreviewCommunityCashAsset
import com.ixmerio.app.screens.PreviewCommunityTradeSide
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.app.screens.spxtrPreviewReceivedTokensUsd
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Community token sale flow: checks the holding, records the sale in the wallet and the
// scanned purchases, updates the activity list, and rolls back the wallet trade on failure.
internal fun sellCommunityToken(
    authenticatedUserId: String?,
    spxtrPreviewMint: String,
    launchScope: CoroutineScope,
    communitySellInProgress: MutableState<Boolean>,
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    communitySellError: MutableState<String?>,
    localUiFlowRevision: MutableIntState,
    context: Context,
    previewSession: PreviewSessionState,
    communityUiActivity: MutableState<List<CommunityUiActivity>>,
    communitySellVisible: MutableState<Boolean>,
    mintAddress: String,
    soldTokens: BigDecimal,
    proceedsUsd: BigDecimal
) {
    // A null user id ends the call silently, with no error set and no state changed.
    val normalizedUserId = authenticatedUserId ?: return
    // If this is not a debug build, not the preview mint, or a sale is already running, the call
    // returns without setting any error.
    if (
        BuildConfig.DEBUG &&
        mintAddress == spxtrPreviewMint &&
        !isCommunitySellInProgress(communitySellInProgress)
    ) {
        // Sell availability comes from the scanned purchases.
        val purchases = getCommunityScannedPurchases(communityScannedPurchases)
        // Null when no purchase exists for this mint, which sends the request to the error branch.
        val heldTokens = purchases
            .firstOrNull { it.mintAddress == mintAddress }
            ?.receivedTokens
        // Tokens received per 1 USD; the sold amount must convert back to exactly the proceeds.
        val exactHeldTokens = spxtrPreviewReceivedTokensUsd(BigDecimal.ONE)
        // Converts the sold tokens to USD at 12 places, and compareTo below ignores scale. For
        // example, at 1000 tokens per USD, 2500 tokens gives 2.500000000000, which matches
        // proceeds of 2.5; a null rate makes the check fail.
        val expectedProceedsUsd = exactHeldTokens?.let { soldTokens.divide(it, 12, RoundingMode.HALF_UP) }
        // Proceeds become SOL at 9 places with trailing zeros stripped. For example, 3 USD at a
        // rate of 150 gives 0.02.
        val expectedSol = proceedsUsd
            .divide(PreviewWalletState.SOL_USD_RATE, 9, RoundingMode.HALF_UP)
            .stripTrailingZeros()

        // Selling zero or more than is held fails here. So does a USD value that doesn't match the
        // proceeds, or a SOL amount that rounds to zero.
        if (
            heldTokens != null &&
            soldTokens.signum() > 0 &&
            soldTokens <= heldTokens &&
            expectedProceedsUsd?.compareTo(proceedsUsd) == 0 &&
            expectedSol.signum() > 0
        ) {
            // Set before launch, so a second call made while this one runs is rejected by the
            // check above.
            setCommunitySellInProgress(communitySellInProgress, true)
            setCommunitySellError(communitySellError, null)
            // Captured before launch. Any later change to the revision means this sale belongs to
            // a flow the UI has left.
            val requestFlowRevision = localUiFlowRevision.intValue
            launchScope.launch {
                // Prepare every persisted side before the holding or activity models change.
                // The pending id lets failure paths undo a sale that already reached the ledger.
                var pendingWalletTradeId: String? = null
                try {
                    if (requestFlowRevision != localUiFlowRevision.intValue) return@launch
                    val walletBeforeTrade = PreviewWalletStore.read(context, normalizedUserId)
                    val walletHolding = walletBeforeTrade.communityHeldQuantity(mintAddress)
                    // A stored holding smaller than the scanned quantity is first rebuilt to
                    // heldTokens from the purchase's spent SOL and USD. first cannot throw here,
                    // because heldTokens came from the same list.
                    if (walletHolding < heldTokens) {
                        val reconciled = PreviewWalletStore.reconcileLegacyCommunityHolding(
                            context = context,
                            userId = normalizedUserId,
                            mintAddress = mintAddress,
                            spentSol = purchases.first { it.mintAddress == mintAddress }.spentSol,
                            spentUsd = purchases.first { it.mintAddress == mintAddress }.spentUsd,
                            quantity = heldTokens
                        )
                            ?: run {
                                setCommunitySellError(
                                    communitySellError,
                                    "Couldn't prepare this holding for sale."
                                )
                                return@launch
                            }
                        // The reconciled wallet is published even if a later step fails.
                        previewSession.wallet = reconciled
                    }
                    // One random id links the ledger trade, the purchase sell record and the
                    // activity event, and it is the key for rollback.
                    val walletTradeId = UUID.randomUUID().toString()
                    val walletAfterTrade = PreviewWalletStore.recordCommunityTrade(
                        context = context,
                        userId = normalizedUserId,
                        tradeId = walletTradeId,
                        mintAddress = mintAddress,
                        cashAsset = PreviewCommunityCashAsset.SOL,
                        side = PreviewCommunityTradeSide.SELL,
                        cashQuantity = expectedSol,
                        assetQuantity = soldTokens
                    ) ?: run {
                        setCommunitySellError(
                            communitySellError,
                            "Couldn't prepare this sale. Try again."
                        )
                        return@launch
                    }
                    // From here until the id is cleared, any return or exception makes finally
                    // remove this trade from the ledger.
                    pendingWalletTradeId = walletTradeId
                    // Leaving here because the flow changed keeps the id pending, so finally
                    // undoes the recorded trade.
                    if (requestFlowRevision != localUiFlowRevision.intValue) return@launch

                    val updatedPurchases = CommunityScannedTokenPurchaseStore.recordSell(
                        context = context,
                        userId = normalizedUserId,
                        mintAddress = mintAddress,
                        tradeId = walletTradeId,
                        soldTokens = soldTokens
                    ) ?: run {
                        setCommunitySellError(
                            communitySellError,
                            "Couldn't update your token holding. Try again."
                        )
                        return@launch
                    }
                    // Both stores now agree, so clearing the id keeps the sale.
                    pendingWalletTradeId = null
                    // In-memory state changes only after both persisted writes have succeeded.
                    previewSession.wallet = walletAfterTrade
                    setCommunityScannedPurchases(communityScannedPurchases, updatedPurchases)
                    // A null result leaves the activity list unchanged and does not fail the sale.
                    CommunityUiActivityStore.recordSell(
                        context = context,
                        userId = normalizedUserId,
                        mintAddress = mintAddress,
                        symbol = "CHTMS",
                        eventId = walletTradeId,
                        amountUsd = proceedsUsd
                    )?.let { setCommunityUiActivity(communityUiActivity, it) }
                    setCommunitySellVisible(communitySellVisible, false)
                    Toast.makeText(context, "Sale complete", Toast.LENGTH_SHORT).show()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the coroutine still ends as cancelled; finally
                    // still rolls back any pending trade.
                    throw error
                } catch (error: Exception) {
                    // Other failures show a generic message, and any pending trade is removed in
                    // finally.
                    setCommunitySellError(communitySellError, "Couldn't complete this sale. Try again.")
                } finally {
                    // If removing the trade returns null, the session falls back to the wallet as
                    // currently stored.
                    pendingWalletTradeId?.let { walletTradeId ->
                        val recoveredWallet = PreviewWalletStore.removeCommunityTrade(
                            context = context,
                            userId = normalizedUserId,
                            tradeId = walletTradeId
                        )
                            ?: PreviewWalletStore.read(context, normalizedUserId)
                        previewSession.wallet = recoveredWallet
                    }
                    // The in-progress flag is cleared only when the revision still matches the one
                    // that started this sale.
                    if (requestFlowRevision == localUiFlowRevision.intValue) {
                        setCommunitySellInProgress(communitySellInProgress, false)
                    }
                }
            }
        } else {
            // Reached when any of the validation conditions fails; nothing is launched or written.
            setCommunitySellError(communitySellError, "Review the sale amount and try again.")
        }
    }
}
