package com.ixmerio.app

import com.ixmerio.app.screens.PredictionBalanceTransferDirection
import com.ixmerio.app.screens.PredictionBalanceTransferPhase
import com.ixmerio.app.screens.PredictionBalanceTransferStatus
import java.math.BigDecimal

/**
 * Moves practice USDC into or out of the prediction balance: the ledger records the move under the
 * request id and the accounted transfer reports it confirmed, or failed when the ledger refuses it
 * (such as a withdrawal over the available balance) or the session cannot save it.
 */
internal fun PredictionSessionState.submitLocalUsdcTransfer(
    direction: PredictionBalanceTransferDirection,
    amountUsd: BigDecimal,
    requestId: String,
    nowMillis: Long = System.currentTimeMillis(),
) {
    accountedTransfer = PredictionBalanceTransferStatus(requestId, PredictionBalanceTransferPhase.SUBMITTING)
    val next = runCatching {
        if (direction == PredictionBalanceTransferDirection.ADD) ledger.creditLocalUsdc(requestId, amountUsd, nowMillis)
        else ledger.withdrawLocalUsdc(requestId, amountUsd, nowMillis)
    }
    accountedTransfer = when {
        next.isFailure -> PredictionBalanceTransferStatus(requestId, PredictionBalanceTransferPhase.FAILED, message = next.exceptionOrNull()?.message)
        save(next.getOrThrow()) -> PredictionBalanceTransferStatus(requestId, PredictionBalanceTransferPhase.CONFIRMED)
        else -> PredictionBalanceTransferStatus(requestId, PredictionBalanceTransferPhase.FAILED, message = "The prediction balance could not be saved")
    }
}

/**
 * Checks the accounted transfer against the ledger: a request the ledger holds is confirmed.
 */
internal fun PredictionSessionState.refreshAccountedTransfer() {
    val transfer = accountedTransfer ?: return
    if (ledger.history.any { it.id == "local:${transfer.requestId}" }) {
        accountedTransfer = transfer.copy(phase = PredictionBalanceTransferPhase.CONFIRMED)
    }
}

/**
 * The practice USDC a user may move into predictions in all.
 */
private val PRACTICE_USDC_ALLOWANCE = BigDecimal("1000")

/**
 * Practice USDC still free to add: the allowance less what the ledger holds as net funding.
 */
internal val PredictionSessionState.practiceUsdcAvailable: BigDecimal
    get() = (PRACTICE_USDC_ALLOWANCE - ledger.localUsdcNetFundingUsd).max(BigDecimal.ZERO)
