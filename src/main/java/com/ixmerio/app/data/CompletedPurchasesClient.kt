/*
 * Fetches the signed-in user's settled purchases from the transfer backend and turns the JSON into
 * typed records, newest first. Each call gets a fresh token from the provider before the request
 * is sent.
 */
package com.ixmerio.app.data

import com.ixmerio.app.wallet.backendCall
import com.ixmerio.app.wallet.backendHttp
import com.ixmerio.app.wallet.backendRequest
import com.ixmerio.app.wallet.validatedBearerToken
import com.ixmerio.app.wallet.validatedTransferBackend
import java.io.IOException
import java.math.BigDecimal
import java.net.URLEncoder
import java.time.Instant

/**
 * The user's completed purchases, read with the user's access token.
 */
class CompletedPurchasesClient(
    baseUrl: String,
    private val accessTokenProvider: suspend (String) -> String?,
) {
    /**
     * Loopback HTTP is allowed, so a local backend can be used.
     */
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp = true)
    private val http = backendHttp()

    suspend fun activity(userId: String): CompletedPurchasesSnapshot {
        // Validated before any request is made. A missing or invalid token ends the call here.
        val token = validatedBearerToken(accessTokenProvider(userId))
        // Encoded so the user id fits in one path segment.
        val user = URLEncoder.encode(userId, Charsets.UTF_8.name())
        val answer = http.backendCall(backendRequest("$base/v1/purchases/completed/$user", token))
        // Only 200 is accepted. Any other status, 2xx included, throws an IOException carrying the
        // code.
        if (answer.status != 200) throw IOException("Completed purchases unavailable (${answer.status})")
        // An unknown side or basis makes valueOf throw. A missing transactionId and a JSON null
        // both become null.
        return CompletedPurchasesSnapshot(
            answer.body.getJSONArray("transactions").objects().map { item ->
                CompletedPurchaseTransaction(
                    purchaseId = item.getString("purchaseId"),
                    stockId = item.getString("stockId"),
                    side = CompletedPurchaseSide.valueOf(item.getString("side").uppercase()),
                    tokenAmount = BigDecimal(item.getString("tokenAmount")),
                    amountUsd = BigDecimal(item.getString("amountUsd")),
                    usdBasis = PurchaseUsdBasis.valueOf(item.getString("usdBasis").uppercase()),
                    transactionId = item.optString("transactionId").takeIf { it.isNotEmpty() && it != "null" },
                    completedAtEpochMillis = Instant.parse(item.getString("completedAt")).toEpochMilli(),
                )
            }.sortedByDescending { it.completedAtEpochMillis },
        )
    }
}
