package com.ixmerio.app

import com.ixmerio.app.data.WalletPortfolioViewState
import com.ixmerio.app.purchase.PurchaseUiState
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.flow.StockDestination

/**
 * Collected state of the app model.
 */
internal data class CollectedAppModelState(
    val accountCenter: Boolean,
    val stocks: List<Stock>,
    val destination: StockDestination,
    val rootTab: RootTab,
    val watched: Set<StockId>,
    val connection: MarketConnectionState,
    val walletPortfolio: WalletPortfolioViewState,
    val purchaseState: PurchaseUiState,
)
