/*
 * Adapts a stock and a route into one bindPurchase call.
 */
package com.ixmerio.app

import com.ixmerio.core.stock.Stock

/**
 * The stock is passed only while isLive, otherwise null; visible must be VisualRoute.Order or the
 * cast throws.
 */
internal fun ElevenViewModel.bindPurchaseBridge(stock: Stock?, visible: VisualRoute) = bindPurchase((stock.takeIf { isLive }), (visible as VisualRoute.Order).side)
