package com.ixmerio.app.purchase

import com.ixmerio.app.data.objects
import com.ixmerio.app.wallet.BackendAnswer
import com.ixmerio.app.wallet.backendCall
import com.ixmerio.app.wallet.backendHttp
import com.ixmerio.app.wallet.backendRequest
import com.ixmerio.app.wallet.validatedBearerToken
import com.ixmerio.app.wallet.validatedTransferBackend
import com.ixmerio.core.stock.flow.OrderSide
import java.io.IOException
import java.math.BigDecimal
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

/**
 * The app backend's stock purchases, with the user's access token: the options of a stock and
 * wallet, quotes, and the execution of a quote once the wallet has sent its transaction. Every
 * failure is a PurchaseException with a message fit to show.
 */
internal class PurchaseClient(baseUrl: String, private val accessToken: suspend (String) -> String?) {
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp = true)
    private val http = backendHttp()

    class Options(val paymentAssets: List<PurchasePaymentAsset>, val destinations: List<PurchaseDestination>)

    suspend fun options(userId: String, stockId: String, walletAddress: String): Options {
        val body = call(userId, "/v1/purchases/options?stockId=${encode(stockId)}&walletAddress=${encode(walletAddress)}", null)
        return Options(
            body.getJSONArray("paymentAssets").objects().map {
                PurchasePaymentAsset(it.getString("id"), it.getString("symbol"), PurchaseNetwork.valueOf(it.getString("network")),
                    it.optString("usdValue").toBigDecimalOrNull())
            },
            body.getJSONArray("destinations").objects().map { PurchaseDestination(it.getString("id"), it.getString("symbol")) },
        )
    }

    suspend fun quote(
        userId: String,
        stockId: String,
        side: OrderSide,
        inputAmount: BigDecimal,
        paymentAssetId: String,
        destinationId: String,
        walletAddress: String,
    ): PurchaseQuote {
        val request = JSONObject().put("stockId", stockId).put("side", side.name).put("inputAmount", inputAmount.toPlainString())
            .put("paymentAssetId", paymentAssetId).put("destinationId", destinationId).put("walletAddress", walletAddress)
        val body = call(userId, "/v1/purchases/quotes", request)
        return try {
            val execution = body.getJSONObject("execution")
            PurchaseQuote(
                inputAmount = BigDecimal(body.getString("inputAmount")),
                destination = body.getJSONObject("destination").let { PurchaseDestination(it.getString("id"), it.getString("symbol")) },
                executionEnabled = execution.getBoolean("enabled"),
                executionReason = execution.optString("reason").takeIf { !execution.isNull("reason") && it.isNotBlank() },
                id = body.getString("quoteId"),
                paymentAssetId = body.getString("paymentAssetId"),
                receiveAmount = BigDecimal(body.getString("receiveAmount")),
                expiresAtMillis = Instant.parse(body.getString("expiresAt")).toEpochMilli(),
                actions = body.getJSONArray("actions").objects().map { action ->
                    SolanaPurchaseAction(
                        id = action.getString("id"),
                        index = action.getInt("index"),
                        kind = PurchaseActionKind.valueOf(action.getString("kind")),
                        network = PurchaseNetwork.valueOf(action.getString("network")),
                        walletAddress = action.getString("walletAddress"),
                        transactionBytes = Base64.getDecoder().decode(action.getString("transaction")),
                        minContextSlot = action.optLong("minContextSlot").takeUnless { action.isNull("minContextSlot") },
                        lastValidBlockHeight = action.optLong("lastValidBlockHeight").takeUnless { action.isNull("lastValidBlockHeight") },
                    )
                }.sortedBy { it.index },
            )
        } catch (cause: Exception) {
            throw failure(PurchaseFailureCode.PROTOCOL_ERROR, null)
        }.also { quote ->
            // A quote for another amount, or actions for another wallet, is not executed.
            if (quote.inputAmount.compareTo(inputAmount) != 0 || quote.actions.isEmpty() || quote.actions.any { it.walletAddress != walletAddress }) {
                throw failure(PurchaseFailureCode.PROTOCOL_ERROR, null)
            }
        }
    }

    /** Settles [quote] with the signature of the transaction the wallet sent; the backend's transaction id. */
    suspend fun execute(userId: String, quote: PurchaseQuote, signature: String): String {
        val body = call(userId, "/v1/purchases/quotes/${encode(quote.id)}/execute", JSONObject().put("signature", signature))
        return body.optString("transactionId").takeIf { it.isNotBlank() } ?: signature
    }

    private suspend fun call(userId: String, path: String, json: JSONObject?): JSONObject {
        val token = runCatching { validatedBearerToken(accessToken(userId)) }
            .getOrElse { throw failure(PurchaseFailureCode.AUTHENTICATION_REQUIRED, null) }
        val answer: BackendAnswer = try {
            http.backendCall(backendRequest("$base$path", token, json))
        } catch (cause: IOException) {
            throw failure(PurchaseFailureCode.SERVICE_UNAVAILABLE, null)
        }
        if (answer.status == 200) return answer.body
        val code = when {
            answer.status == 401 -> PurchaseFailureCode.AUTHENTICATION_REQUIRED
            answer.status == 429 -> PurchaseFailureCode.RATE_LIMITED
            answer.status >= 500 -> PurchaseFailureCode.SERVICE_UNAVAILABLE
            else -> CODES[answer.body.optString("code")] ?: PurchaseFailureCode.PROTOCOL_ERROR
        }
        // Only a short client-error message of the backend's own is shown as it is.
        throw failure(code, answer.body.optString("error").takeIf { answer.status in 400..499 && it.isNotBlank() && it.length <= 160 })
    }

    private fun failure(code: PurchaseFailureCode, message: String?) = PurchaseException(
        code = code,
        safeMessage = message ?: when (code) {
            PurchaseFailureCode.AUTHENTICATION_REQUIRED -> "Sign in again to continue."
            PurchaseFailureCode.EXPIRED -> "This quote has expired. Request a new one."
            PurchaseFailureCode.RATE_LIMITED -> "Too many requests. Try again in a moment."
            PurchaseFailureCode.SERVICE_UNAVAILABLE -> "Purchases are unavailable right now. Try again."
            else -> "The purchase could not be completed. Nothing was bought."
        },
        requiresNewPurchase = code == PurchaseFailureCode.EXPIRED,
        reconciliationAuthorized = false,
    )

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8.name())

    private companion object {
        val CODES = mapOf(
            "invalid_amount" to PurchaseFailureCode.INVALID_AMOUNT,
            "insufficient_balance" to PurchaseFailureCode.INSUFFICIENT_BALANCE,
            "not_purchasable" to PurchaseFailureCode.NOT_PURCHASABLE,
            "no_route" to PurchaseFailureCode.NO_ROUTE,
            "quote_expired" to PurchaseFailureCode.EXPIRED,
        )
    }
}
