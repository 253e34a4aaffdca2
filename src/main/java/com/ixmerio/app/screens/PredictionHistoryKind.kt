/*
 * Kinds of event that a prediction history row can record.
 */
package com.ixmerio.app.screens

enum class PredictionHistoryKind {
    TRADE_OUT,
    SETTLEMENT_WIN,
    SETTLEMENT_LOSS,
    REFUND,
    LOCAL_USDC_ADD,
    LOCAL_USDC_WITHDRAW,
}
