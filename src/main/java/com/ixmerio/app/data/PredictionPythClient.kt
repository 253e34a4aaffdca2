/*
 * Talks to a prediction price server over OkHttp for one market: stream() reads a server-sent
 * event feed and emits parsed snapshots, reconnecting with growing delays, while boundary() and
 * roundTerms() each fetch one JSON document and check it. All three build URLs from the checked
 * base and the market path, and rely on the companion parsers to enforce schema version 1, the
 * market's feed id, number formats and time bounds. Failed checks throw, via require or
 * JSONObject. Each request is paired with cancelWithCollector, and both are cancelled in finally.
 */
package com.ixmerio.app.data

import java.math.BigDecimal
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the prediction price SSE stream and fetches checked boundary quotes and round terms.
 */
class PredictionPythClient(baseUrl: String, private val market: PredictionPriceMarket = PredictionPriceMarket.ETH,
    private val http: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()) {
    private val base = baseUrl.trimEnd('/').also {
        val u = URI(it); require(u.scheme == "https" || (u.scheme == "http" && setOf("127.0.0.1", "localhost").contains(u.host)))
        require(u.userInfo == null && u.query == null && u.fragment == null)
    }

    fun stream(): Flow<PythEthSnapshot> = flow {
        // The retry delay starts at 500 ms, doubles after every connection attempt up to 8000 ms,
        // and resets to 500 ms whenever a price is emitted. lastPublish carries across reconnects
        // so publish times never go backwards. lastSnapshot is what gets re-emitted as unavailable
        // on failure.
        var backoff = 500L; var lastPublish = 0L; var lastSnapshot = PythEthSnapshot()
        while (currentCoroutineContext().isActive) {
            val call = http.newCall(Request.Builder().url("$base/v1/prediction/${market.path}/stream").header("Accept", "text/event-stream").build())
            val cancellation = call.cancelWithCollector()
            // CancellationException is rethrown so cancelling the collector does not produce an
            // unavailable snapshot. Any other error, including a failed require, emits the last
            // snapshot marked unavailable and then waits before reconnecting.
            try {
                call.await().use { response ->
                    response.checkResponse(); require(response.header("Content-Type").orEmpty().startsWith("text/event-stream"))
                    val source = requireNotNull(response.body).source(); val event = StringBuilder(); var type = ""
                    while (currentCoroutineContext().isActive) {
                        // The blocking read runs on the IO dispatcher; okio's strict line read
                        // fails if no newline arrives within 65,536 bytes.
                        val line = withContext(Dispatchers.IO) { source.readUtf8LineStrict(65_536) }
                        // A blank line ends the current SSE event.
                        if (line.isEmpty()) {
                            if (type == "price" && event.isNotEmpty()) {
                                val snapshot = parseSnapshot(event.toString(), market)
                                // A snapshot without a quote reuses lastPublish, so it always
                                // passes the ordering check.
                                val producedAt = snapshot.quote?.publishTime ?: lastPublish
                                require(producedAt >= lastPublish) { "Out-of-order price" }
                                lastPublish = producedAt; lastSnapshot = snapshot; emit(snapshot); backoff = 500L
                            }
                            event.setLength(0); type = ""
                        } else when {
                            line.startsWith("event:") -> type = line.substringAfter(':').trim()
                            // Several data lines in one event are joined with newlines; the size
                            // check counts the raw line with its prefix.
                            line.startsWith("data:") -> { require(event.length + line.length <= 65_536) { "Oversized price event" }; if (event.isNotEmpty()) event.append('\n'); event.append(line.substringAfter(':').trimStart()) }
                        }
                    }
                }
            } catch (cause: CancellationException) { throw cause } catch (error: Exception) { emit(lastSnapshot.copy(status = "unavailable")) } finally { cancellation.cancel(); call.cancel() }
            // Three failures in a row wait 500, 1000 and 2000 ms.
            delay(backoff); backoff = (backoff * 2).coerceAtMost(8_000L)
        }
    }

    suspend fun boundary(timestamp: Long): PythEthQuote { require(timestamp > 0L)
        val call = http.newCall(Request.Builder().url("$base/v1/prediction/${market.path}/at/$timestamp").build())
        val cancellation = call.cancelWithCollector()
        try {
            call.await().use { response -> response.checkResponse()
                val root = JSONObject(withContext(Dispatchers.IO) { requireNotNull(response.body).source().readUtf8Bounded() })
                require(root.getInt("schemaVersion") == 1 && root.getString("feedId").isExpectedFeed(market))
                require(root.getLong("targetTimestamp") == timestamp); val quote = parseQuote(root.getJSONObject("quote"))
                // The quote must be published 0 to 5 seconds after the requested time; timestamp
                // 1000 accepts publishTime 1000 through 1005.
                require(timestamp <= quote.publishTime && quote.publishTime <= timestamp + 5L); return quote
            }
        } finally { cancellation.cancel(); call.cancel() }
    }

    suspend fun roundTerms(poolId: Long): PythEthRoundTerms {
        // Upper bound keeps poolId * 90 within a Long.
        require(poolId > 0L && poolId < 102_481_911_520_608_620L)
        val call = http.newCall(Request.Builder().url("$base/v1/prediction/${market.path}/round/$poolId").build())
        val cancellation = call.cancelWithCollector()
        try {
            call.await().use { response ->
                if (response.code == 503) {
                    val body = withContext(Dispatchers.IO) { requireNotNull(response.body).source().readUtf8Bounded() }
                    val error = try { JSONObject(body).optString("error") } catch (e: JSONException) { null }
                    if (error == "pyth_round_unavailable")
                        throw PredictionRoundUnavailableException()
                }
                response.checkResponse(); val root = JSONObject(withContext(Dispatchers.IO) { requireNotNull(response.body).source().readUtf8Bounded() })
                require(root.getInt("schemaVersion") == 1 && root.getString("feedId").isExpectedFeed(market))
                require(root.getLong("poolId") == poolId); val band = root.getString("bandUsd")
                // The band must be plain digits with at most two decimals, such as "12.50", then
                // fall within the market's bounds.
                require(band.length <= 16 && Regex("[0-9]+(?:\\.[0-9]{1,2})?").matches(band)); val bandUsd = BigDecimal(band)
                require(bandUsd >= market.minBandUsd && bandUsd <= market.maxBandUsd)
                val sigmaText = root.getString("forecastSigmaUsd")
                require(sigmaText.length <= 18 && Regex("[0-9]+(?:\\.[0-9]{1,6})?").matches(sigmaText))
                val forecastSigma = BigDecimal(sigmaText)
                require(forecastSigma > BigDecimal.ZERO && forecastSigma <= market.maxSigmaUsd)
                // Pool ids map to 90-second slots: poolId 20,000,000 gives startedAt
                // 1,800,000,000, accepting publishTime 1,800,000,000 to 1,800,000,005.
                val quote = parseQuote(root.getJSONObject("quote")); val startedAt = poolId * 90
                require(quote.publishTime in startedAt..(startedAt + 5L))
                if (market == PredictionPriceMarket.ETH)
                    // With a band of 10.00, confidence may be at most 5.
                    require(quote.confidenceUsd <= bandUsd.divide(BigDecimal(2)))
                return PythEthRoundTerms(poolId, bandUsd, quote, forecastSigma)
            }
        } finally { cancellation.cancel(); call.cancel() }
    }

    companion object {
        internal fun parseSnapshot(raw: String, market: PredictionPriceMarket = PredictionPriceMarket.ETH): PythEthSnapshot {
            require(raw.length <= 65_536); val root = JSONObject(raw)
            require(root.getInt("schemaVersion") == 1 && root.getString("feedId").isExpectedFeed(market))
            val status = root.getString("status"); require(status in setOf("live", "stale", "unavailable", "unconfigured"))
            val serverTime = root.getLong("serverTimeMs"); require(serverTime in 1L..253_402_300_799_999L)
            // publishTime is in seconds and serverTimeMs in milliseconds, so a quote may be at
            // most 1000 ms ahead of the server clock.
            val quote = root.optJSONObject("quote")?.let(::parseQuote); require(quote == null || quote.publishTime * 1_000L <= serverTime + 1_000L)
            // Live data must be at most 5000 ms old: serverTimeMs 1,700,000,005,000 with
            // publishTime 1,700,000,000 is exactly at the limit.
            if (status == "live") require(quote != null && serverTime - quote.publishTime * 1_000L <= 5_000L)
            return PythEthSnapshot(status = status, quote = quote, serverTimeMs = serverTime, hasServerTime = true)
        }

        private fun JSONObject.decimal(name: String): BigDecimal { val text = getString(name)
            // Signs, exponents and leading dots are rejected. The value may have at most 18
            // fractional digits and 36 significant digits.
            require(text.length <= 64 && Regex("[0-9]+(?:\\.[0-9]+)?").matches(text)); val value = BigDecimal(text)
            require(value.scale() <= 18 && value.precision() <= 36); return value }
        private fun parseQuote(json: JSONObject): PythEthQuote { val price = json.decimal("priceUsd"); val conf = json.decimal("confidenceUsd"); val publish = json.getLong("publishTime")
            // Confidence may be at most 1% of price: a price of 2500 allows confidence up to 25.
            require(price.signum() > 0 && conf.signum() >= 0 && conf <= price.movePointLeft(2)); require(publish in 1..253_402_300_799L); return PythEthQuote(price, conf, publish) }
        /**
         * Only the received id is lowercased; both sides lose an optional 0x prefix.
         */
        private fun String.isExpectedFeed(market: PredictionPriceMarket): Boolean = removePrefix("0x").lowercase() == market.feedId.removePrefix("0x")
    }
}
