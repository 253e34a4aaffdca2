package com.ixmerio.core.stock.flow

import com.ixmerio.core.stock.StockId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

enum class OrderSide { BUY, SELL }

sealed interface StockDestination {
    /** No stock is open; the tabs show. */
    data object Root : StockDestination
    data class Detail(val stockId: StockId) : StockDestination
    data class Order(val stockId: StockId, val side: OrderSide) : StockDestination
}

/** Where the stock flow stands: an order goes back to its stock, a stock back to the tabs. */
class StockFlow {
    private val mutableDestination = MutableStateFlow<StockDestination>(StockDestination.Root)
    val destination: StateFlow<StockDestination> = mutableDestination.asStateFlow()

    fun open(stockId: StockId) {
        mutableDestination.value = StockDestination.Detail(stockId)
    }

    fun order(stockId: StockId, side: OrderSide) {
        mutableDestination.value = StockDestination.Order(stockId, side)
    }

    fun goBack() {
        mutableDestination.update { current ->
            when (current) {
                is StockDestination.Order -> StockDestination.Detail(current.stockId)
                is StockDestination.Detail, StockDestination.Root -> StockDestination.Root
            }
        }
    }
}
