package com.ixmerio.app.data

import com.ixmerio.app.wallet.backendCall
import com.ixmerio.app.wallet.backendHttp
import com.ixmerio.app.wallet.backendRequest
import com.ixmerio.app.wallet.validatedTransferBackend
import java.io.IOException
import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend's wallet activity: the recent transactions of the wallets asked about, newest first.
 */
class WalletTransactionsClient(baseUrl: String) {
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp = true)
    private val http = backendHttp()

    suspend fun activity(wallets: List<WalletActivityWallet>): WalletTransactionsSnapshot {
        val answer = http.backendCall(backendRequest("$base/v1/wallet/activity", json = walletsJson(wallets)))
        if (answer.status != 200) throw IOException("Wallet activity unavailable (${answer.status})")
        val status = when (answer.body.getString("status")) {
            "ready" -> WalletActivityStatus.READY
            "partial" -> WalletActivityStatus.PARTIAL
            else -> WalletActivityStatus.UNAVAILABLE
        }
        val addresses = wallets.map { it.address }.toSet()
        val transactions = answer.body.optJSONArray("transactions")?.objects()?.map { item ->
            WalletTransaction(
                id = item.getString("id"),
                walletAddress = item.getString("walletAddress"),
                incoming = item.getString("direction") == "in",
                assetId = item.getString("assetId"),
                symbol = item.getString("symbol"),
                amount = BigDecimal(item.getString("amount")),
                valueUsd = item.optString("valueUsd").takeIf { it.isNotEmpty() && it != "null" }?.let(::BigDecimal),
                counterparty = item.optString("counterparty").takeIf { it.isNotEmpty() && it != "null" },
                occurredAtEpochMillis = Instant.parse(item.getString("occurredAt")).toEpochMilli(),
                confirmed = item.getString("status") == "confirmed",
            )
        }?.filter { it.walletAddress in addresses }?.sortedByDescending { it.occurredAtEpochMillis }
        return WalletTransactionsSnapshot(wallets, status, transactions)
    }
}

internal fun walletsJson(wallets: List<WalletActivityWallet>): JSONObject = JSONObject().put(
    "wallets",
    JSONArray(wallets.map { JSONObject().put("chain", it.chain.name.lowercase()).put("address", it.address) }),
)

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
