/*
 * Fetches prediction-market listings, a single market and a wallet's positions from a backend,
 * then checks every response strictly before turning it into model objects. Each public method
 * builds a GET request and hands it to json(), which gets a fresh bearer token, runs the call on
 * the hardened client and parses a size-capped JSON body. The companion's parsers then check ids,
 * text lengths and decimals. Any mismatch ends in an IOException carrying a short user-facing
 * message.
 */
package com.ixmerio.app.data

import com.ixmerio.app.wallet.validatedBearerToken
import com.ixmerio.app.wallet.validatedTransferBackend

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import kotlin.text.Charsets

internal class PantaPredictionClient(
    baseUrl: String,
    private val accessToken: PantaAccessTokenProvider,
    http: OkHttpClient = OkHttpClient(),
    allowLoopbackHttp: Boolean = false,
) : PantaPredictionApi {
    /**
     * The base URL goes through validatedTransferBackend once, at construction, and every request
     * path is appended to its result.
     */
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp)
    /**
     * Derived from the supplied client with its own timeouts and with redirects, retries and
     * caching turned off. A 3xx response is therefore not followed and lands in json()'s non-2xx
     * branch.
     */
    private val client = http.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cache(null)
        .build()

    /**
     * Requests at most 20 primary markets and rejects the whole list if it is missing, longer than
     * 20, holds a non-object or invalid entry, or repeats an id.
     */
    override suspend fun markets(userId: String): List<PantaMarket> {
        val request = Request.Builder().url(
            "$base/v1/panta/markets".toHttpUrl().newBuilder()
                .addQueryParameter("limit", "20").addQueryParameter("status", "primary").build(),
        ).get()
        val objectBody = json(userId, request)
        val items = objectBody.optJSONArray("items") ?: throw IOException(UNAVAILABLE)
        if (items.length() > 20) throw IOException(UNAVAILABLE)
        val markets = (0 until items.length()).map { index ->
            parseMarket(items.optJSONObject(index) ?: throw IOException(UNAVAILABLE))
        }
        // With ids [A, B, A] the list size is 3 but the set size is 2, so the call fails.
        if (markets.size != markets.map(PantaMarket::marketId).toSet().size) throw IOException(UNAVAILABLE)
        return markets
    }

    override suspend fun market(userId: String, marketId: String): PantaMarket {
        // Base58 characters contain no slash or query symbols, so a matching id can be placed
        // straight into the path.
        require(marketId.matches(Address)) { "Invalid Solana address." }
        val request = Request.Builder()
            .url("$base/v1/panta/markets/$marketId")
            .get()
        val parsed = parseMarket(json(userId, request))
        // The response must describe the market that was asked for.
        if (parsed.marketId != marketId) throw IOException("Prediction market details are unavailable.")
        return parsed
    }

    override suspend fun positions(userId: String, wallet: String): List<PantaPosition> {
        require(wallet.matches(Address)) { "Invalid Solana address." }
        val request = Request.Builder().url(
            "$base/v1/panta/positions".toHttpUrl().newBuilder()
                .addQueryParameter("wallet", wallet).build(),
        ).get()
        val root = json(userId, request)
        // The echoed wallet must equal the requested one; otherwise the positions may belong to
        // someone else.
        if (root.optString("wallet") != wallet) throw IOException(POSITIONS_UNAVAILABLE)
        val values = root.optJSONArray("positions") ?: throw IOException(POSITIONS_UNAVAILABLE)
        if (values.length() > 200) throw IOException(POSITIONS_UNAVAILABLE)
        return (0 until values.length()).map { index ->
            val item = values.optJSONObject(index) ?: throw IOException(POSITIONS_UNAVAILABLE)
            val marketId = item.optString("marketId")
            if (!marketId.matches(Address)) throw IOException(POSITIONS_UNAVAILABLE)
            // Side is lowercased first, so "YES" is accepted and stored as "yes".
            val side = item.optString("side").lowercase()
            if (side !in setOf("yes", "no")) throw IOException(POSITIONS_UNAVAILABLE)
            // Shares must be present and a non-negative decimal; phase, claimable and outcome fall
            // back to defaults or null.
            PantaPosition(
                marketId = marketId,
                side = side,
                shares = item.positiveDecimal("shares"),
                phase = item.optString("phase"),
                claimable = item.optBoolean("claimable"),
                outcome = item.optionalText("outcome"),
            )
        }
    }

    private suspend fun json(userId: String, request: Request.Builder): JSONObject {
        // Coroutine cancellation is rethrown unchanged, and any other token failure becomes a
        // sign-in prompt.
        val token = try {
            accessToken.freshToken(userId).validatedBearerToken()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            throw IOException("Sign in again to view prediction markets.")
        }
        val built = request.header("Accept", "application/json").header("Cache-Control", "no-store")
            .header("Authorization", "Bearer $token").build()
        // Bridges OkHttp's enqueue callback into a suspension. Cancelling the coroutine cancels
        // the HTTP call, and the isActive checks skip resuming a continuation that is already
        // finished.
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(built)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The network error's own message is replaced by the generic retry text.
                    if (continuation.isActive) continuation.resumeWithException(IOException(GENERIC))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val root = response.use {
                            // 401 or 403 asks the user to sign in; any other status outside
                            // 200..299 gets the generic message.
                            if (it.code == 401 || it.code == 403) {
                                throw IOException("Sign in again to view prediction markets.")
                            }
                            if (it.code !in 200..299) throw IOException(GENERIC)
                            // "application/json; charset=utf-8" reduces to "application/json" and
                            // passes, while "text/json" fails.
                            val contentType = it.header("Content-Type")?.substringBefore(';')?.trim()
                            if (contentType != "application/json") throw IOException(UNAVAILABLE)
                            val body = it.body ?: throw IOException(UNAVAILABLE)
                            // Reads the body with a hard size cap.
                            val output = ByteArrayOutputStream()
                            body.byteStream().use { input ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The cap is 262144 bytes, and a body of exactly that size
                                    // passes. Once 262144 bytes are buffered, any further positive
                                    // read fails.
                                    if (output.size() + read > 256 * 1024) throw IOException(UNAVAILABLE)
                                    output.write(buffer, 0, read)
                                }
                            }
                            // The bytes are decoded as UTF-8 whatever the header says. A
                            // non-object body throws JSONException, which the catch below turns
                            // into an IOException.
                            JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                        }
                        if (continuation.isActive) continuation.resume(root)
                    } catch (failure: Exception) {
                        if (continuation.isActive) {
                            // Existing IOExceptions keep their message; other failures become the
                            // unavailable message.
                            continuation.resumeWithException(failure as? IOException ?: IOException(UNAVAILABLE))
                        }
                    }
                }
            })
        }
    }

    companion object {
        private const val GENERIC = "Prediction markets are unavailable. Try again."
        private const val UNAVAILABLE = "Prediction markets are unavailable."
        private const val POSITIONS_UNAVAILABLE = "Positions are unavailable."
        private val Address = Regex("[1-9A-HJ-NP-Za-km-z]{32,44}")

        /**
         * marketId and a trimmed title of 1 to 500 characters are required. Description is cut to
         * 4000 characters, and a missing or zero endTime (optLong gives 0) becomes null.
         */
        internal fun parseMarket(root: JSONObject): PantaMarket {
            val marketId = root.optString("marketId")
            if (!marketId.matches(Address)) throw IOException("Prediction market details are unavailable.")
            val title = root.optString("title").trim()
            if (title.isEmpty() || title.length > 500) throw IOException("Prediction market details are unavailable.")
            return PantaMarket(
                marketId = marketId,
                title = title,
                description = root.optString("description").take(4_000),
                category = root.optString("category"),
                phase = root.optString("phase"),
                status = root.optString("status"),
                endTimeSeconds = root.optLong("endTime").takeIf { it > 0L },
                volumeUsdc = root.optionalDecimal("volumeUsdc"),
                yesPrice = root.optionalPrice("yesPrice"),
                noPrice = root.optionalPrice("noPrice"),
            )
        }

        /**
         * Malformed, negative or over-precise text yields null rather than an error.
         */
        private fun JSONObject.optionalDecimal(name: String): BigDecimal? = optionalText(name)?.let { text ->
            text.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 && it.precision() <= 30 }
        }

        private fun JSONObject.positiveDecimal(name: String): BigDecimal =
            optionalDecimal(name) ?: throw IOException(POSITIONS_UNAVAILABLE)

        /**
         * A missing key, JSON null or blank text gives null. Numbers come back as their string
         * form, so 0.5 becomes "0.5".
         */
        private fun JSONObject.optionalText(name: String): String? =
            opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }

        private fun JSONObject.optionalPrice(name: String): BigDecimal? = optionalText(name)?.let { text ->
            val value = text.toBigDecimalOrNull()
            // "0.35" and "1.00" pass because the check compares values, not scale. "1.2" or "-0.1"
            // fails the whole market instead of being dropped.
            if (value == null || value.signum() < 0 || value > BigDecimal.ONE || value.precision() > 30) {
                throw IOException("Prediction market prices are unavailable.")
            }
            value
        }
    }
}
