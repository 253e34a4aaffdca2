package com.ixmerio.app.data

import com.ixmerio.app.wallet.backendCall
import com.ixmerio.app.wallet.backendHttp
import com.ixmerio.app.wallet.backendRequest
import com.ixmerio.app.wallet.validatedTransferBackend
import java.io.IOException
import java.math.BigDecimal

/**
 * The backend's balances of the user's wallets: each token held, priced in USD where a price is
 * known, and the USD total.
 */
internal class WalletPortfolioClient(baseUrl: String) {
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp = true)
    private val http = backendHttp()

    suspend fun portfolio(wallets: List<WalletActivityWallet>): WalletPortfolioViewState {
        val answer = http.backendCall(backendRequest("$base/v1/wallet/portfolio", json = walletsJson(wallets)))
        if (answer.status != 200) throw IOException("Wallet portfolio unavailable (${answer.status})")
        fun decimal(value: String) = value.takeIf { it.isNotEmpty() && it != "null" }?.let(::BigDecimal)
        val holdings = answer.body.getJSONArray("holdings").objects().map { item ->
            LiveWalletTokenHolding(
                chain = PortfolioNetwork.SOLANA,
                assetId = item.getString("assetId"),
                symbol = item.getString("symbol"),
                quantity = BigDecimal(item.getString("quantity")),
                valueUsd = decimal(item.optString("valueUsd")),
                unitPriceUsd = decimal(item.optString("unitPriceUsd")),
            )
        }
        return WalletPortfolioViewState(
            balanceUsd = BigDecimal(answer.body.getString("balanceUsd")),
            tokenHoldings = holdings,
            phase = WalletBalancePhase.READY,
        )
    }
}
