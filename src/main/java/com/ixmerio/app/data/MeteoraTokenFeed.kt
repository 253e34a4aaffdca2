package com.ixmerio.app.data

import com.ixmerio.app.wallet.isSolanaPublicKey
import com.ixmerio.core.stock.ChartRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/** Reads Meteora's public DAMM v2 pool feed and enriches rows with GeckoTerminal pool data. */
class MeteoraTokenFeed(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .build(),
    private val endpoint: String = "https://damm-v2.datapi.meteora.ag/pools?page=1&page_size=100&sort_by=volume_24h:desc",
    private val geckoEndpoint: String? = "https://api.geckoterminal.com/api/v2/networks/solana",
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val nowNanos: () -> Long = System::nanoTime
) {
    @Volatile private var lastGeckoRateLimitNanos: Long? = null

    suspend fun topTokens(): List<MeteoraMarketToken> = withContext(Dispatchers.IO) {
        val base = parseMeteoraTokenFeed(readJson(endpoint, 1_048_576, "Meteora feed"))
        val gecko = geckoEndpoint ?: return@withContext base
        val enrichedByPool = LinkedHashMap<String, GeckoPoolData>()
        for (block in base.chunked(20)) {
            if (inGeckoBackoff()) break
            try {
                val pools = block.joinToString(",") { it.poolAddress }
                val url = "${gecko.trimEnd('/')}/pools/multi/$pools?include=base_token,quote_token"
                enrichedByPool += parseGeckoPoolBatch(readJson(url, 2_097_152, "Token market data"))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (rateLimited: HttpStatusException) {
                if (rateLimited.statusCode == 429) {
                    backoffGecko()
                    break
                }
            } catch (_: Exception) {
                // Token metrics are supplemental; the Meteora rankings stay usable.
            }
        }
        base.map { token ->
            val data = enrichedByPool[token.poolAddress]
            if (data != null) {
                val enriched = data.enrich(token)
                synchronized(enrichmentCache) {
                    enrichmentCache[token.poolAddress] = CachedEnrichment(token.mintAddress, enriched.imageUrl, enriched.change24hPercent, nowNanos())
                }
                enriched
            } else {
                withCachedArtworkAndChange(token)
            }
        }
    }

    /**
     * Re-reads only the exact selected Meteora pool, which may be missing from the top-100 feed.
     */
    suspend fun currentToken(selected: MeteoraMarketToken): MeteoraMarketToken = withContext(Dispatchers.IO) {
        if (!isSolanaPublicKey(selected.poolAddress) || !isSolanaPublicKey(selected.mintAddress)) {
            throw IOException("Token address is invalid.")
        }
        val base = endpoint.substringBefore('?').trimEnd('/')
        val url = "$base/${selected.poolAddress}"
        val json = readJson(url, 1_048_576, "Token market data")
        parseExactMeteoraPool(json, selected).refreshSelectedEnrichment().let { row ->
            if (row.imageUrl == null) row.copy(imageUrl = selected.imageUrl?.let(::safeTokenImageUrl)) else row
        }
    }

    /**
     * Refreshes GeckoTerminal artwork and 24h change for the selected pool when Gecko returns the same mint.
     * Attempts are throttled per pool; otherwise the cached values are used.
     */
    private fun MeteoraMarketToken.refreshSelectedEnrichment(): MeteoraMarketToken {
        val cachedFallback = withCachedArtworkAndChange(this)
        val gecko = geckoEndpoint ?: return cachedFallback
        if (inGeckoBackoff()) return cachedFallback
        val now = nowNanos()
        val cached = synchronized(enrichmentCache) { enrichmentCache[poolAddress] }
        if (cached?.mintAddress == mintAddress && now - cached.loadedAtNanos in 0 until SELECTED_ENRICHMENT_INTERVAL_NANOS) return cachedFallback
        val lastAttempt = synchronized(selectedEnrichmentAttempts) { selectedEnrichmentAttempts[poolAddress] }
        if (lastAttempt != null && now - lastAttempt in 0 until SELECTED_ENRICHMENT_INTERVAL_NANOS) return cachedFallback
        synchronized(selectedEnrichmentAttempts) { selectedEnrichmentAttempts[poolAddress] = now }
        return try {
            val url = "${gecko.trimEnd('/')}/pools/multi/$poolAddress?include=base_token,quote_token"
            val data = parseGeckoPoolBatch(readJson(url, 2_097_152, "Token market data"))[poolAddress] ?: return cachedFallback
            if (mintAddress != data.baseMint && mintAddress != data.quoteMint) return cachedFallback
            data.enrich(this).also {
                synchronized(enrichmentCache) { enrichmentCache[poolAddress] = CachedEnrichment(mintAddress, it.imageUrl, it.change24hPercent, nowNanos()) }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (rateLimited: HttpStatusException) {
            if (rateLimited.statusCode == 429) backoffGecko()
            cachedFallback
        } catch (_: Exception) {
            cachedFallback
        }
    }

    /**
     * Loads the token description from GeckoTerminal. Results are cached, and a stale value is returned
     * when the request fails or Gecko is rate-limited.
     */
    suspend fun descriptionFor(token: MeteoraMarketToken): String? = withContext(Dispatchers.IO) {
        if (!isSolanaPublicKey(token.mintAddress)) return@withContext null
        val gecko = geckoEndpoint ?: return@withContext null
        val cached = synchronized(descriptionCache) { descriptionCache[token.mintAddress] }
        val cachedAge = cached?.let { nowNanos() - it.loadedAtNanos }
        if (cached != null && cachedAge in 0..DESCRIPTION_CACHE_NANOS) return@withContext cached.value
        val staleFallback = cached?.value?.takeIf { cachedAge in 0..DESCRIPTION_STALE_NANOS }
        if (inGeckoBackoff()) return@withContext staleFallback
        try {
            val url = "${gecko.trimEnd('/')}/tokens/${token.mintAddress}/info"
            val description = parseMeteoraTokenDescription(readJson(url, 2_097_152, "Token description"), token.mintAddress)
            synchronized(descriptionCache) { descriptionCache[token.mintAddress] = CachedDescription(description, nowNanos()) }
            description
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (rateLimited: HttpStatusException) {
            if (rateLimited.statusCode == 429) backoffGecko()
            staleFallback
        } catch (_: Exception) {
            staleFallback
        }
    }

    private fun withCachedArtworkAndChange(row: MeteoraMarketToken): MeteoraMarketToken {
        val cached = synchronized(enrichmentCache) { enrichmentCache[row.poolAddress] }
        val age = cached?.let { nowNanos() - it.loadedAtNanos }
        if (cached?.mintAddress != row.mintAddress || age == null || age !in 0..IMAGE_CACHE_NANOS) return row
        return row.copy(imageUrl = cached.imageUrl, change24hPercent = if (age <= CHANGE_CACHE_NANOS) cached.change24hPercent else null)
    }

    suspend fun chartFor(token: MeteoraMarketToken, range: ChartRange = ChartRange.ONE_DAY): MeteoraTokenChart = withContext(Dispatchers.IO) {
        if (!isSolanaPublicKey(token.poolAddress) || !isSolanaPublicKey(token.mintAddress)) {
            throw IOException("Token address is invalid.")
        }
        val gecko = geckoEndpoint ?: throw IOException("Token chart is unavailable.")
        val key = "${token.poolAddress}:${token.mintAddress}:$range"
        val request = synchronized(chartRequestLocks) {
            chartRequestLocks.getOrPut(key) { ActiveChartRequest() }.also { it.callers += 1 }
        }
        try {
            request.mutex.withLock {
                val cached = synchronized(chartCache) { chartCache[key] }
                val cachedAge = cached?.let { nowNanos() - it.loadedAtNanos }
                if (cached != null && cachedAge in 0..CHART_CACHE_NANOS) {
                    return@withLock cached.chart
                }
                val staleResult = cached?.chart?.takeIf { cachedAge in 0..CHART_STALE_NANOS }
                if (inGeckoBackoff()) return@withLock staleResult ?: throw IOException("Token chart is temporarily unavailable.")
                val spec = chartSpec(range)
                val url = "${gecko.trimEnd('/')}/pools/${token.poolAddress}${spec.timeframe}" +
                    "?aggregate=${spec.aggregate}&limit=${spec.limit}&currency=usd&token=${token.mintAddress}"
                val fetchedAtSeconds = nowEpochSeconds()
                // A failed refresh falls back to the stale cached chart without re-caching it.
                val chart = try {
                    parseMeteoraTokenChart(readJson(url, 2_097_152, "Token chart"), spec.cutoff(fetchedAtSeconds))
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (rateLimited: HttpStatusException) {
                    if (rateLimited.statusCode == 429) backoffGecko()
                    return@withLock staleResult ?: throw rateLimited
                } catch (failure: Exception) {
                    return@withLock staleResult ?: throw failure
                }
                if (chart.points.isNotEmpty()) {
                    synchronized(chartCache) { chartCache[key] = CachedChart(nowNanos(), chart) }
                }
                chart
            }
        } finally {
            synchronized(chartRequestLocks) {
                request.callers -= 1
                if (request.callers == 0 && chartRequestLocks[key] === request) chartRequestLocks.remove(key)
            }
        }
    }

    private fun inGeckoBackoff(): Boolean = lastGeckoRateLimitNanos?.let {
        nowNanos() - it in 0 until GECKO_BACKOFF_NANOS
    } ?: false

    private fun backoffGecko() {
        lastGeckoRateLimitNanos = nowNanos()
    }

    private fun readJson(url: String, maxBytes: Int, label: String): String {
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(label, response.code)
            val body = response.body ?: throw IOException("$label returned no data.")
            if (body.contentLength() > maxBytes) throw IOException("$label is too large.")
            return body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > maxBytes) throw IOException("$label is too large.")
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        }
    }
    private data class CachedEnrichment(val mintAddress: String, val imageUrl: String?, val change24hPercent: BigDecimal?, val loadedAtNanos: Long)
    private data class CachedDescription(val value: String?, val loadedAtNanos: Long)
    private data class CachedChart(val loadedAtNanos: Long, val chart: MeteoraTokenChart)
    private data class ActiveChartRequest(
        val mutex: Mutex = Mutex(),
        var callers: Int = 0
    )
    private val chartRequestLocks = LinkedHashMap<String, ActiveChartRequest>()
    private val chartCache = object : LinkedHashMap<String, CachedChart>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedChart>?): Boolean = size > 32
    }
    private val enrichmentCache = object : LinkedHashMap<String, CachedEnrichment>(40, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedEnrichment>?): Boolean = size > 40
    }
    private val descriptionCache = object : LinkedHashMap<String, CachedDescription>(20, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedDescription>?): Boolean = size > 20
    }
    private val selectedEnrichmentAttempts = object : LinkedHashMap<String, Long>(20, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean = size > 20
    }
}
