/*
 * Turns the wallet ledger's history into screen data: a lifetime PnL percentage, a newest-first
 * list of history items, and the USDC add and withdraw transfers. Each function is an extension
 * that reads the ledger's history rows, and the history list formats its timestamps through a
 * private helper.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.util.Date

/**
 * Returns lifetime PnL as a percent of the summed exit cost basis, rounded to 2 places. For
 * example, an exit paying 120 with 20 realized has a basis of 100, so a lifetime PnL of 20 yields
 * 20.00.
 */
fun PredictionWalletLedger.lifetimePnlPercent(): BigDecimal? {
    if (!historyComplete) return null
    // Sum of cost basis (payout minus realized PnL) over all closed positions.
    val profitableExits = history.asSequence()
        .filter {
            it.kind == PredictionHistoryKind.TRADE_OUT ||
                it.kind == PredictionHistoryKind.SETTLEMENT_WIN ||
                it.kind == PredictionHistoryKind.SETTLEMENT_LOSS
        }
        .mapNotNull { row ->
            row.realizedPnlUsd?.let { profit ->
                row.amountUsd.subtract(profit)
            }
        }
        .fold(BigDecimal.ZERO) { total, basis -> total.add(basis) }
    return when {
        profitableExits > BigDecimal.ZERO -> {
            lifetimeRealizedPnlUsd
                .multiply(BigDecimal(100))
                .divide(profitableExits, 2, RoundingMode.HALF_UP)
        }

        // Without a positive basis the division is skipped: a zero PnL gives 0 and any other PnL
        // gives null.
        lifetimeRealizedPnlUsd.signum() == 0 -> BigDecimal.ZERO
        else -> null
    }
}

/**
 * Sorts newest first by completion time, falling back to creation time; rows with neither sort
 * last.
 */
fun PredictionWalletLedger.balanceHistoryItems(): List<PredictionBalanceHistoryItem> =
    history
        .sortedByDescending { row -> row.completedAtMillis ?: row.createdAtMillis ?: 0L }
        .map { row ->
            val realized = row.realizedPnlUsd.takeUnless { row.kind == PredictionHistoryKind.REFUND }
            // The amount is the absolute realized PnL when there is one, else the row amount. For
            // example, a realized PnL of -5 gives an amount of 5 that is not incoming.
            PredictionBalanceHistoryItem(
                id = row.id,
                title = when (row.kind) {
                    PredictionHistoryKind.LOCAL_USDC_ADD -> "Added USDC"
                    PredictionHistoryKind.LOCAL_USDC_WITHDRAW -> "Withdrew USDC"
                    // A null or zero realized PnL falls through to the neutral title.
                    PredictionHistoryKind.TRADE_OUT -> when (realized?.signum()) {
                        1 -> "Trade out profit"
                        -1 -> "Trade out loss"
                        else -> "Traded out"
                    }

                    PredictionHistoryKind.SETTLEMENT_WIN -> "Prediction win"
                    PredictionHistoryKind.SETTLEMENT_LOSS -> "Prediction loss"
                    PredictionHistoryKind.REFUND -> "Refund"
                },
                detail = row.completedAtMillis?.predictionHistoryDate() ?: row.createdAtMillis?.predictionHistoryDate() ?: "Earlier activity",
                amountUsd = (realized ?: row.amountUsd).abs(),
                incoming = realized?.signum()?.let { it >= 0 } ?: (row.kind == PredictionHistoryKind.LOCAL_USDC_ADD || row.kind == PredictionHistoryKind.REFUND),
                performance = realized != null,
            )
        }

/**
 * Keeps only add and withdraw rows, in history order, and flags the withdrawals.
 */
fun PredictionWalletLedger.mainTransferItems(): List<PredictionMainTransferItem> =
    history
        .filter {
            it.kind == PredictionHistoryKind.LOCAL_USDC_ADD ||
                it.kind == PredictionHistoryKind.LOCAL_USDC_WITHDRAW
        }
        .map { row ->
            PredictionMainTransferItem(
                row.id,
                row.completedAtMillis ?: row.createdAtMillis ?: 0L,
                row.amountUsd,
                row.kind == PredictionHistoryKind.LOCAL_USDC_WITHDRAW,
                null,
                true,
            )
        }

/**
 * Formats epoch millis with the default locale's medium date and short time.
 */
private fun Long.predictionHistoryDate(): String =
    DateFormat
        .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(Date(this))
