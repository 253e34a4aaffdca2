/*
 * Describes each place the app can navigate to as a value: a root tab, a stock's detail or order
 * screen with its side, community and Meteora screens keyed by a mint address string, or a wallet
 * page.
 */
package com.ixmerio.app

import com.ixmerio.app.screens.WalletPage
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.flow.OrderSide

/**
 * Sealed, so a when over it must cover every case.
 */
internal sealed interface VisualRoute {
    data class Root(val tab: RootTab) : VisualRoute
    data class Detail(val stockId: StockId) : VisualRoute
    data class Order(
        val stockId: StockId,
        val side: OrderSide
    ) : VisualRoute
    data class CommunityTokenDetail(val mintAddress: String) : VisualRoute
    data class CommunityChat(val mintAddress: String) : VisualRoute
    data class CommunityBuy(val mintAddress: String) : VisualRoute
    data class CommunitySell(val mintAddress: String) : VisualRoute
    data class MeteoraDetail(val mintAddress: String) : VisualRoute
    /**
     * Routes without arguments are data objects, so each has a single instance that is equal only
     * to itself.
     */
    data object LaunchToken : VisualRoute
    data class Wallet(val page: WalletPage) : VisualRoute
    data object PredictionBalance : VisualRoute
    data object TransferHistory : VisualRoute
    data object AccountCenter : VisualRoute
}
