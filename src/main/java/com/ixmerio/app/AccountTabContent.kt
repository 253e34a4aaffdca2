/*
 * Shows the account tab by passing AccountTabState fields and caller callbacks into AccountScreen.
 * It also registers the stock ids of the shown holdings with the view model under the owner key
 * "account". VisibleMarketInterest keeps that registration in step with composition: it re-sends
 * the ids when the set changes and removes the owner's entry when the tab leaves composition.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import com.ixmerio.app.data.LiveWalletTokenHolding
import com.ixmerio.app.screens.AccountScreen
import com.ixmerio.app.screens.PreviewStockHolding
import com.ixmerio.core.stock.StockId
import java.math.BigDecimal

@Composable
internal fun AccountTabContent(
    model: ElevenViewModel,
    state: AccountTabState,
    onPreviewOpenTransaction: (PreviewStockHolding) -> Unit,
    onPreviewSpcxxOpenTransaction: () -> Unit,
    onPreviewSpcxxRemove: () -> Unit,
    onPreviewRemoveAll: () -> Unit,
    onPreviewCommunityToken: (String) -> Unit,
    onToken: (LiveWalletTokenHolding) -> Unit,
    onDevnetSol: () -> Unit,
) {
    // The ids are rebuilt as a Set on each recomposition, but sets compare by content, so the
    // effect keyed on them restarts only when the ids actually change.
    VisibleMarketInterest(model, "account", state.holdings.map { it.stock.id }.toSet())
    // Debug builds add the preview wallet to the shown balance once it holds anything.
    val hasPreviewBalance = BuildConfig.DEBUG &&
        (state.previewWalletState.funded || state.previewHoldings.isNotEmpty() || state.previewSpcxxHolding != null)
    // A null live balance counts as zero here, so a null live balance plus 10 wallet USD plus 5
    // holding USD shows 15; without preview balance the live value, possibly null, passes through
    // unchanged.
    val accountBalanceUsd = if (hasPreviewBalance) {
        (state.liveBalance ?: BigDecimal.ZERO) + state.previewWalletBalanceUsd + state.previewHoldingUsd
    } else {
        state.liveBalance
    }
    // The preview SOL and USDC amounts are sent only while the preview wallet is funded, otherwise
    // null.
    AccountScreen(
        balanceUsd = accountBalanceUsd,
        tokenHoldings = state.tokenHoldings,
        holdings = state.holdings,
        onStockOpen = model::openStock,
        previewSpcxxHolding = state.previewSpcxxHolding,
        onPreviewSpcxxOpenTransaction = onPreviewSpcxxOpenTransaction,
        onPreviewSpcxxRemove = onPreviewSpcxxRemove,
        previewHoldings = state.previewHoldings,
        previewCommunityTokens = state.previewCommunityTokens,
        onPreviewCommunityToken = onPreviewCommunityToken,
        onPreviewOpenTransaction = onPreviewOpenTransaction,
        onPreviewRemoveAll = onPreviewRemoveAll,
        previewSolAvailable = if (state.previewWalletState.funded) state.previewWalletState.availableSol else null,
        previewSolAvailableUsd = if (state.previewWalletState.funded) state.previewWalletState.availableSolUsd else null,
        previewUsdcAvailable = if (state.previewWalletState.funded) state.previewSpendableUsdc else null,
        onPreviewFaucet = onPreviewRemoveAll,
        devnetSolAvailable = state.devnetSol,
        onTokenOpen = onToken,
        onDevnetSolAirdrop = onDevnetSol,
        accountNotice = state.accountNotice,
        balancePlaceholder = state.balancePlaceholder,
        portfolioPhase = state.portfolioPhase,
        walletConnected = state.walletConnected,
        demoLabActions = true,
    )
}
// ENDREGION[Account]

@Composable
private fun VisibleMarketInterest(
    model: ElevenViewModel,
    owner: String,
    ids: Set<StockId>,
) {
    LaunchedEffect(model, owner, ids) {
        model.setVisibleStockIds(owner, ids)
    }
    // This effect is keyed without ids, so changing ids never removes the entry; removal happens
    // on leaving composition or when model or owner change.
    DisposableEffect(model, owner) {
        onDispose { model.removeVisibleStockIds(owner) }
    }
}
