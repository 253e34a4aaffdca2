package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * The wallet balance as screens show it: the USD total (null until known, with the placeholder
 * shown instead) and the token holdings behind it.
 */
internal data class WalletPortfolioViewState(
    val balanceUsd: BigDecimal? = null,
    val balancePlaceholder: String = "\u2014",
    val tokenHoldings: List<LiveWalletTokenHolding> = emptyList(),
    val phase: WalletBalancePhase = WalletBalancePhase.NO_WALLET,
)
