/*
 * Marks whether a completed purchase was a buy or a sell.
 */
package com.ixmerio.app.data

enum class CompletedPurchaseSide {
    BUY,
    SELL
}
