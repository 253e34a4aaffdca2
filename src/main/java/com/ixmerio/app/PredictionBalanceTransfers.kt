package com.ixmerio.app

import com.ixmerio.app.data.WalletBalancePhase
import com.ixmerio.app.data.WalletPortfolioViewState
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
 * The USDC the wallet portfolio holds, null until its balance has been read.
 */
internal val WalletPortfolioViewState.usdc: BigDecimal?
    get() = if (phase != WalletBalancePhase.READY) null
    else tokenHoldings.filter { it.symbol == "USDC" }.fold(BigDecimal.ZERO) { sum, holding -> sum + holding.quantity }

/**
 * Practice USDC still free to add: the wallet's USDC less what the ledger holds as net funding.
 */
internal fun PredictionSessionState.practiceUsdcAvailable(walletUsdc: BigDecimal?): BigDecimal =
    ((walletUsdc ?: BigDecimal.ZERO) - ledger.localUsdcNetFundingUsd).max(BigDecimal.ZERO)
