/*
 * Runs one community token purchase for a signed-in user, with two paths chosen by whether the
 * mint equals spxtrPreviewMint. The preview path checks that the payment, converted to USD, equals
 * amountUsd, debits the preview wallet, then records the scanned purchase. Any other mint needs a
 * matching valid validation result and records the scanned purchase without touching the wallet.
 * The work runs in a coroutine on launchScope, and communityBuyInProgress acts as a reentry guard
 * that is set before launch and cleared in finally.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixmerio.app.data.CommunityTokenMintValidation
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.screens.CommunityPayAsset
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
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Community token buy flow: validates the purchase, records the trade and its activity,
 * and rolls back the wallet when the buy does not finish.
 */
internal fun buyCommunityToken(
    authenticatedUserId: String?,
    spxtrPreviewMint: String,
    launchScope: CoroutineScope,
    communityBuyInProgress: MutableState<Boolean>,
    communityBuyError: MutableState<String?>,
    communityMintValidation: MutableState<CommunityTokenMintValidation?>,
    localUiFlowRevision: MutableIntState,
    meteoraTokens: List<MeteoraMarketToken>,
    context: Context,
    previewSession: PreviewSessionState,
    communityUiActivity: MutableState<List<CommunityUiActivity>>,
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    communityBuyVisible: MutableState<Boolean>,
    communityBuyNoticeId: MutableState<String?>,
    mintAddress: String,
    amountUsd: BigDecimal?,
    payAsset: CommunityPayAsset?,
    paidAmount: BigDecimal?,
) {
    // With no signed-in user the call does nothing and shows no error.
    val userId = authenticatedUserId ?: return
    // Rejects a second submission while a buy is still running.
    if (communityBuyInProgress.value) return
    val isSpxtrPreviewToken = mintAddress == spxtrPreviewMint
    val tokensReceived = if (isSpxtrPreviewToken && amountUsd != null) {
        spxtrPreviewReceivedTokensUsd(amountUsd)
    } else {
        null
    }
    // Converts the payment to USD. USDC counts one to one, and SOL is multiplied by
    // PreviewWalletState.SOL_USD_RATE. With a rate of 150, paying 0.2 SOL gives 30, which must
    // then equal amountUsd.
    val expectedPayUsd = if (isSpxtrPreviewToken) {
        when (payAsset) {
            CommunityPayAsset.USDC -> paidAmount
            CommunityPayAsset.SOL -> paidAmount?.multiply(PreviewWalletState.SOL_USD_RATE)
            null -> null
        }
    } else {
        null
    }
    if (isSpxtrPreviewToken) {
        val amountUsdSnapshot = amountUsd
        // compareTo ignores scale, so 30 and 30.00 still match. A missing value, a zero or
        // negative payment, or any mismatch stops here before any state changes.
        if (
            tokensReceived == null ||
            paidAmount == null ||
            paidAmount.signum() <= 0 ||
            expectedPayUsd == null ||
            amountUsdSnapshot == null ||
            expectedPayUsd.compareTo(amountUsdSnapshot) != 0
        ) {
            communityBuyError.value = "Review the amount and try again."
            return
        }
    }
    if (!isSpxtrPreviewToken) {
        // The validation must belong to this exact mint, so a result left over from another mint
        // is ignored. A null isValid counts as a failure.
        val validatedMatch = communityMintValidation.value?.takeIf { it.mintAddress == mintAddress }
        if (validatedMatch?.isValid != true) {
            communityBuyError.value = "This token could not be verified."
            return
        }
    }
    // The flag is set before launch, so a repeat call is rejected by the check above even before
    // the coroutine starts.
    communityBuyInProgress.value = true
    communityBuyError.value = null
    // The revision is captured now and compared inside the coroutine to spot a flow that changed
    // in the meantime.
    val flowRevision = getLocalUiFlowRevision(localUiFlowRevision)
    launchScope.launch {
        var walletTradeId: String? = null
        try {
            // Skip when the UI flow changed since the buy started.
            if (flowRevision != getLocalUiFlowRevision(localUiFlowRevision)) return@launch
            val marketToken = meteoraTokens.firstOrNull { it.mintAddress == mintAddress }
            val tradeId = UUID.randomUUID().toString()
            // A null result from recordCommunityTrade is reported below as insufficient balance.
            val updatedWallet = if (isSpxtrPreviewToken) {
                PreviewWalletStore.recordCommunityTrade(
                    context = context,
                    userId = userId,
                    tradeId = tradeId,
                    mintAddress = mintAddress,
                    cashAsset = if (payAsset == CommunityPayAsset.SOL) {
                        // Any pay asset other than SOL is recorded as USDC. payAsset cannot be
                        // null here, because the earlier check required expectedPayUsd.
                        PreviewCommunityCashAsset.SOL
                    } else {
                        PreviewCommunityCashAsset.USDC
                    },
                    side = PreviewCommunityTradeSide.BUY,
                    cashQuantity = requireNotNull(paidAmount),
                    assetQuantity = requireNotNull(tokensReceived),
                )
            } else {
                null
            }
            if (isSpxtrPreviewToken && updatedWallet == null) {
                communityBuyError.value = "Not enough balance to buy this token."
                return@launch
            }
            if (isSpxtrPreviewToken) {
                // The trade now counts as pending. While walletTradeId is set, finally removes the
                // trade if a later step returns early or throws. If the removal returns null, the
                // session wallet is reread from storage instead.
                walletTradeId = tradeId
            }
            // Returning here keeps walletTradeId set, so the wallet trade just recorded is rolled
            // back.
            if (flowRevision != getLocalUiFlowRevision(localUiFlowRevision)) return@launch
            val scannedPurchases = if (isSpxtrPreviewToken) {
                CommunityScannedTokenPurchaseStore.recordBuy(
                    context = context,
                    userId = userId,
                    mintAddress = mintAddress,
                    tradeId = tradeId,
                    metadata = marketToken,
                    receivedTokens = requireNotNull(tokensReceived),
                    spentUsd = requireNotNull(amountUsd),
                )
            } else {
                CommunityScannedTokenPurchaseStore.record(
                    context = context,
                    userId = userId,
                    mintAddress = mintAddress,
                    metadata = marketToken,
                )
            }
            // A failed record leaves walletTradeId set, so the wallet debit is undone.
            if (scannedPurchases == null) {
                communityBuyError.value = "Couldn't add token to Community. Try again."
                return@launch
            }
            // Clearing the id commits the trade. The session wallet is replaced only after this
            // point.
            walletTradeId = null
            updatedWallet?.let { previewSession.wallet = it }
            val buySymbol = if (isSpxtrPreviewToken) {
                "CHTMS"
            } else {
                // The symbol comes from the stored purchase first, then the market listing, then a
                // generic label.
                scannedPurchases.firstOrNull { it.mintAddress == mintAddress }?.symbol
                    ?: marketToken?.symbol
                    ?: "Token"
            }
            // tradeId is reused as the event id, which ties the activity entry to its trade.
            val updatedActivity = CommunityUiActivityStore.recordBuy(
                context = context,
                userId = userId,
                mintAddress = mintAddress,
                symbol = buySymbol,
                eventId = tradeId,
                amountUsd = amountUsd,
            )
            // A null activity result leaves the list unchanged, but the buy still counts as done.
            updatedActivity?.let { setCommunityUiActivity(communityUiActivity, it) }
            setCommunityScannedPurchases(communityScannedPurchases, scannedPurchases)
            if (isSpxtrPreviewToken) {
                communityBuyVisible.value = false
                // A fresh id each time gives repeated buys a distinct notice.
                communityBuyNoticeId.value = UUID.randomUUID().toString()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates. finally still rolls back any pending
            // trade.
            throw error
        } catch (error: Exception) {
            communityBuyError.value = "Couldn't complete Buy. Try again."
        } finally {
            // Roll back the wallet trade when the buy did not finish.
            walletTradeId?.let { tradeId ->
                PreviewWalletStore.removeCommunityTrade(
                    context = context,
                    userId = userId,
                    tradeId = tradeId,
                )?.let { previewSession.wallet = it }
                    ?: run { previewSession.wallet = PreviewWalletStore.read(context, userId) }
            }
            // The progress flag is cleared only if the revision still matches the one captured at
            // start. Otherwise it keeps its current value.
            if (flowRevision == getLocalUiFlowRevision(localUiFlowRevision)) {
                communityBuyInProgress.value = false
            }
        }
    }
}
