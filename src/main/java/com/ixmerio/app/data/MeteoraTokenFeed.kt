/*
 * Builds a ranked list of Solana tokens from Meteora's DAMM v2 pool feed, then adds artwork, 24h
 * price change, descriptions and price charts from GeckoTerminal. MeteoraTokenFeed fetches JSON
 * through readJson, and the top-level parse functions turn those strings into MeteoraMarketToken
 * rows, Gecko pool data and chart points. Gecko results go into four small access-ordered maps,
 * each guarded by its own monitor, and are reused when a later request fails or is throttled. A
 * single volatile timestamp records the last Gecko 429, and every Gecko call checks it first, so
 * one rate limit pauses all of them for a minute. Failures reading Meteora itself propagate, while
 * Gecko failures fall back to cached or stale values.
 */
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
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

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
    // Shared by every Gecko path: set by backoffGecko on any 429 and read by inGeckoBackoff. It is
    // volatile because calls run on IO threads without a common lock.
    @Volatile private var lastGeckoRateLimitNanos: Long? = null

    // Loads the Meteora ranking, then tries Gecko in batches of 20 pool addresses per multi-pool
    // request. Because parseMeteoraTokenFeed returns at most METEORA_LIST_LIMIT (20) rows, this is
    // normally a single request. Rows without fresh Gecko data keep whatever cached artwork and
    // change are still in date.
    suspend fun topTokens(): List<MeteoraMarketToken> = withContext(Dispatchers.IO) {
        // Meteora errors are not caught here, so an unreadable feed fails the whole call.
        val base = parseMeteoraTokenFeed(readJson(endpoint, 1_048_576, "Meteora feed"))
        val gecko = geckoEndpoint ?: return@withContext base
        val enrichedByPool = LinkedHashMap<String, GeckoPoolData>()
        for (block in base.chunked(20)) {
            // A 429 from an earlier call or batch skips all remaining Gecko requests.
            if (inGeckoBackoff()) break
            try {
                val pools = block.joinToString(",") { it.poolAddress }
                val url = "${gecko.trimEnd('/')}/pools/multi/$pools?include=base_token,quote_token"
                enrichedByPool += parseGeckoPoolBatch(readJson(url, 2_097_152, "Token market data"))
            } catch (cancelled: CancellationException) {
                // Rethrown before the broad Exception catch so coroutine cancellation is not
                // swallowed as a data failure.
                throw cancelled
            } catch (rateLimited: HttpStatusException) {
                // Only 429 starts the backoff and stops batching; other HTTP statuses fall through
                // and the loop moves on to the next block.
                if (rateLimited.statusCode == 429) {
                    backoffGecko()
                    break
                }
            } catch (_: Exception) {
                // Token metrics are supplemental; the Meteora rankings stay usable.
            }
        }
        // Each freshly enriched row refreshes its pool's cache entry. The cache records the mint,
        // so a later row for the same pool with a different mint will not reuse it.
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
        // Both addresses are checked before the pool address is placed in a URL path.
        if (!isSolanaPublicKey(selected.poolAddress) || !isSolanaPublicKey(selected.mintAddress)) {
            throw IOException("Token address is invalid.")
        }
        // Drops the query string from the list endpoint and appends the pool address, turning
        // ".../pools?page=1..." into ".../pools/<pool>".
        val base = endpoint.substringBefore('?').trimEnd('/')
        val url = "$base/${selected.poolAddress}"
        val json = readJson(url, 1_048_576, "Token market data")
        // If Gecko gives no image, the caller's previous image is reused, but only when it still
        // passes safeTokenImageUrl.
        parseExactMeteoraPool(json, selected).refreshSelectedEnrichment().let { row ->
            if (row.imageUrl == null) row.copy(imageUrl = selected.imageUrl?.let(::safeTokenImageUrl)) else row
        }
    }

    /**
     * Refreshes GeckoTerminal artwork and 24h change for the selected pool when Gecko returns the same mint.
     * Attempts are throttled per pool; otherwise the cached values are used.
     */
    private fun MeteoraMarketToken.refreshSelectedEnrichment(): MeteoraMarketToken {
        // Computed first so that every early exit and failure below returns the same cached view.
        val cachedFallback = withCachedArtworkAndChange(this)
        val gecko = geckoEndpoint ?: return cachedFallback
        if (inGeckoBackoff()) return cachedFallback
        val now = nowNanos()
        val cached = synchronized(enrichmentCache) { enrichmentCache[poolAddress] }
        // A same-mint cache entry younger than one minute counts as fresh enough, so no request is
        // made. A negative age does not fall in the range and lets the request proceed.
        if (cached?.mintAddress == mintAddress && now - cached.loadedAtNanos in 0 until SELECTED_ENRICHMENT_INTERVAL_NANOS) return cachedFallback
        val lastAttempt = synchronized(selectedEnrichmentAttempts) { selectedEnrichmentAttempts[poolAddress] }
        if (lastAttempt != null && now - lastAttempt in 0 until SELECTED_ENRICHMENT_INTERVAL_NANOS) return cachedFallback
        // The attempt is recorded before the request, so failures and rate limits also wait a full
        // minute before this pool is retried.
        synchronized(selectedEnrichmentAttempts) { selectedEnrichmentAttempts[poolAddress] = now }
        return try {
            val url = "${gecko.trimEnd('/')}/pools/multi/$poolAddress?include=base_token,quote_token"
            val data = parseGeckoPoolBatch(readJson(url, 2_097_152, "Token market data"))[poolAddress] ?: return cachedFallback
            // Gecko data is used only when the selected mint is the base or quote token of that
            // pool.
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
        // An invalid mint returns null rather than throwing, unlike chartFor and currentToken.
        if (!isSolanaPublicKey(token.mintAddress)) return@withContext null
        val gecko = geckoEndpoint ?: return@withContext null
        val cached = synchronized(descriptionCache) { descriptionCache[token.mintAddress] }
        val cachedAge = cached?.let { nowNanos() - it.loadedAtNanos }
        // A cached null description also counts as a hit, so a token without a description is not
        // refetched for 30 minutes.
        if (cached != null && cachedAge in 0..DESCRIPTION_CACHE_NANOS) return@withContext cached.value
        // Up to one hour old, a cached value can still serve as the fallback when the request
        // fails or Gecko is in backoff. For example, a 45-minute-old entry is refetched, but it is
        // returned if that refetch fails.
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

    // Applies the cached Gecko values only when the cache entry is for the same mint. Artwork
    // lasts one hour and the change figure two minutes. For example, a 5-minute-old entry supplies
    // the image URL but sets change24hPercent to null.
    private fun withCachedArtworkAndChange(row: MeteoraMarketToken): MeteoraMarketToken {
        val cached = synchronized(enrichmentCache) { enrichmentCache[row.poolAddress] }
        val age = cached?.let { nowNanos() - it.loadedAtNanos }
        if (cached?.mintAddress != row.mintAddress || age == null || age !in 0..IMAGE_CACHE_NANOS) return row
        return row.copy(imageUrl = cached.imageUrl, change24hPercent = if (age <= CHANGE_CACHE_NANOS) cached.change24hPercent else null)
    }

    // Returns a chart for one pool, mint and range. Concurrent callers with the same key share one
    // ActiveChartRequest, and its mutex makes them run one at a time. A caller waiting on the
    // mutex then finds the chart the first caller just cached, instead of sending a second
    // request.
    suspend fun chartFor(token: MeteoraMarketToken, range: ChartRange = ChartRange.ONE_DAY): MeteoraTokenChart = withContext(Dispatchers.IO) {
        if (!isSolanaPublicKey(token.poolAddress) || !isSolanaPublicKey(token.mintAddress)) {
            throw IOException("Token address is invalid.")
        }
        val gecko = geckoEndpoint ?: throw IOException("Token chart is unavailable.")
        val key = "${token.poolAddress}:${token.mintAddress}:$range"
        // The reference count rises under the map's monitor before the mutex is awaited, so the
        // entry cannot be removed while someone is waiting on it.
        val request = synchronized(chartRequestLocks) {
            chartRequestLocks.getOrPut(key) { ActiveChartRequest() }.also { it.callers += 1 }
        }
        try {
            request.mutex.withLock {
                val cached = synchronized(chartCache) { chartCache[key] }
                val cachedAge = cached?.let { nowNanos() - it.loadedAtNanos }
                // Fresh means no older than 30 seconds. Older entries up to 10 minutes remain
                // usable only as a fallback.
                if (cached != null && cachedAge in 0..CHART_CACHE_NANOS) {
                    return@withLock cached.chart
                }
                val staleResult = cached?.chart?.takeIf { cachedAge in 0..CHART_STALE_NANOS }
                // During backoff no request is sent. With no stale chart left, the caller gets an
                // error.
                if (inGeckoBackoff()) return@withLock staleResult ?: throw IOException("Token chart is temporarily unavailable.")
                val spec = chartSpec(range)
                val url = "${gecko.trimEnd('/')}/pools/${token.poolAddress}${spec.timeframe}" +
                    "?aggregate=${spec.aggregate}&limit=${spec.limit}&currency=usd&token=${token.mintAddress}"
                // The fetch time fixes the cutoff, so points older than the chosen range are
                // dropped during parsing.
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
                // Empty charts are returned but not cached, so the next call tries again instead
                // of serving an empty result for 30 seconds.
                if (chart.points.isNotEmpty()) {
                    synchronized(chartCache) { chartCache[key] = CachedChart(nowNanos(), chart) }
                }
                chart
            }
        } finally {
            // The entry is removed only when its last caller leaves and the map still holds this
            // very instance. Without this, an entry another caller has since replaced could be
            // dropped.
            synchronized(chartRequestLocks) {
                request.callers -= 1
                if (request.callers == 0 && chartRequestLocks[key] === request) chartRequestLocks.remove(key)
            }
        }
    }

    // True for one minute after the last recorded 429. A negative difference counts as outside the
    // window.
    private fun inGeckoBackoff(): Boolean = lastGeckoRateLimitNanos?.let {
        nowNanos() - it in 0 until GECKO_BACKOFF_NANOS
    } ?: false

    private fun backoffGecko() {
        lastGeckoRateLimitNanos = nowNanos()
    }

    // Fetches a URL and returns the body as UTF-8 text, enforcing maxBytes twice. A declared
    // Content-Length above the limit is rejected before reading, and the running total is checked
    // while streaming, which covers bodies of unknown length. Any non-2xx status, including
    // redirects, which the default client does not follow, becomes an HttpStatusException carrying
    // the code.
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
                    // The check runs before each write. With maxBytes 1,048,576, a body that
                    // reaches 1,048,577 bytes fails without ever being buffered in full.
                    if (output.size() + read > maxBytes) throw IOException("$label is too large.")
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        }
    }
    // Stores the mint next to the values so a pool entry is reused only for the token it was
    // loaded for.
    private data class CachedEnrichment(val mintAddress: String, val imageUrl: String?, val change24hPercent: BigDecimal?, val loadedAtNanos: Long)
    private data class CachedDescription(val value: String?, val loadedAtNanos: Long)
    private data class CachedChart(val loadedAtNanos: Long, val chart: MeteoraTokenChart)
    // callers counts the coroutines holding or waiting on mutex for one chart key. It is changed
    // only under chartRequestLocks' monitor.
    private data class ActiveChartRequest(
        val mutex: Mutex = Mutex(),
        var callers: Int = 0
    )
    private val chartRequestLocks = LinkedHashMap<String, ActiveChartRequest>()
    // All four caches use access order (third constructor argument true) and evict the least
    // recently used entry past their size: 32 charts, 40 enrichments, 20 descriptions and 20
    // attempt times. In access order even get changes the map, which is why every read is also
    // synchronized.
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

private const val METEORA_DAMM_V2_FEED =
    "https://damm-v2.datapi.meteora.ag/pools?page=1&page_size=100&sort_by=volume_24h:desc"

private const val GECKO_SOLANA_API = "https://api.geckoterminal.com/api/v2/networks/solana"

private const val GECKO_BATCH_SIZE = 20

private const val MAX_GECKO_BYTES = 2 * 1024 * 1024

private const val MAX_METEORA_BYTES = 1024 * 1024

/**
 * A pool qualifies only when one side is one of these two mints. The other side becomes the listed
 * token.
 */
private val METEORA_QUOTES = setOf(
    "So11111111111111111111111111111111111111112",
    "EPuTTpd7LcxgDLskO4dS1dfcpglD7R1eZVDcBwuSHj0j",
)

/**
 * Maximum number of rows parseMeteoraTokenFeed returns.
 */
internal const val METEORA_LIST_LIMIT = 20

/**
 * All durations below are in nanoseconds and are compared against nowNanos differences.
 */
internal val CHART_CACHE_NANOS = TimeUnit.SECONDS.toNanos(30)

internal val CHART_STALE_NANOS = TimeUnit.MINUTES.toNanos(10)

internal val IMAGE_CACHE_NANOS = TimeUnit.HOURS.toNanos(1)

internal val CHANGE_CACHE_NANOS = TimeUnit.MINUTES.toNanos(2)

internal val SELECTED_ENRICHMENT_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(1)

internal val DESCRIPTION_CACHE_NANOS = TimeUnit.MINUTES.toNanos(30)

internal val DESCRIPTION_STALE_NANOS = TimeUnit.HOURS.toNanos(1)

internal val GECKO_BACKOFF_NANOS = TimeUnit.MINUTES.toNanos(1)

/**
 * Keeps pools whose launchpad is "met-dbc" and whose is_blacklisted is exactly JSON false, so a
 * missing or null flag drops the pool. If the same mint appears in several pools, the row with the
 * highest 24h volume wins, and ties keep the earlier row. Output is sorted by volume descending,
 * then by mint, and cut to 20 rows.
 */
fun parseMeteoraTokenFeed(json: String): List<MeteoraMarketToken> {
    val pools = JSONObject(json).optJSONArray("data") ?: throw IOException("Meteora feed is malformed.")
    val bestByMint = mutableMapOf<String, MeteoraMarketToken>()
    for (index in 0 until pools.length()) {
        val pool = pools.optJSONObject(index) ?: continue
        if (pool.optString("launchpad") != "met-dbc" || pool.opt("is_blacklisted") != false) continue
        val poolAddress = pool.optString("address")
        if (!isSolanaPublicKey(poolAddress)) continue
        val tokenX = pool.optJSONObject("token_x") ?: continue
        val tokenY = pool.optJSONObject("token_y") ?: continue
        val token = when {
            // token_y is checked first, so when both sides are quote mints, token_x is chosen and
            // then rejected by the quote-mint check below.
            tokenY.optString("address") in METEORA_QUOTES -> tokenX
            tokenX.optString("address") in METEORA_QUOTES -> tokenY
            else -> continue
        }
        val mintAddress = token.optString("address")
        val name = token.optString("name").trim()
        val symbol = token.optString("symbol").trim()
        // Names longer than 64 characters or symbols longer than 16 drop the row rather than being
        // truncated.
        if (!isSolanaPublicKey(mintAddress) || mintAddress in METEORA_QUOTES ||
            name.isEmpty() || name.length > 64 || symbol.isEmpty() || symbol.length > 16
        ) continue
        val candidate = MeteoraMarketToken(
            mintAddress = mintAddress,
            poolAddress = poolAddress,
            name = name,
            symbol = symbol,
            priceUsd = token.optPositiveDecimal("price"),
            volume24hUsd = pool.optJSONObject("volume")?.optPositiveDecimal("24h"),
            marketCapUsd = token.optPositiveDecimal("market_cap"),
            liquidityUsd = pool.optPositiveDecimal("tvl"),
        )
        val current = bestByMint[mintAddress]
        // A missing volume counts as zero, both when choosing between pools and when sorting.
        if (current == null || (candidate.volume24hUsd ?: BigDecimal.ZERO) > (current.volume24hUsd ?: BigDecimal.ZERO)) {
            bestByMint[mintAddress] = candidate
        }
    }
    return bestByMint.values
        .sortedWith(compareByDescending<MeteoraMarketToken> { it.volume24hUsd ?: BigDecimal.ZERO }
            .thenBy { it.mintAddress })
        .take(METEORA_LIST_LIMIT)
}

/**
 * Wraps the single pool object in a {"data": [pool]} array so it passes the same filters as the
 * feed. A pool that fails any of them, such as the launchpad, blacklist or quote-mint check, is
 * reported as a mint mismatch.
 */
fun parseExactMeteoraPool(json: String, selected: MeteoraMarketToken): MeteoraMarketToken {
    val pool = runCatching { JSONObject(json) }
        .getOrElse { throw IOException("Token market data is malformed.", it) }
    if (pool.optString("address") != selected.poolAddress) {
        throw IOException("Token pool does not match the selected token.")
    }
    val tokens = JSONObject()
        .put("data", JSONArray().put(pool))
        .toString()
    return parseMeteoraTokenFeed(tokens).singleOrNull { it.mintAddress == selected.mintAddress }
        ?: throw IOException("Token mint does not match the selected pool.")
}

/**
 * Accepts the response only if its type is "token" and any id or address present names the
 * expected mint as "solana_<mint>" or "<mint>". A description that is absent, JSON null or not a
 * string returns null.
 */
fun parseMeteoraTokenDescription(json: String, expectedMint: String): String? {
    val root = JSONObject(json)
    val data = root.optJSONObject("data") ?: throw IOException("Token description is malformed.")
    if (data.optString("type") != "token") throw IOException("Token description is malformed.")
    val trustedId = data.optString("id")
    if (trustedId.isNotEmpty() && trustedId != "solana_$expectedMint") {
        throw IOException("Token description does not match the selected mint.")
    }
    val attributes = data.optJSONObject("attributes") ?: throw IOException("Token description is malformed.")
    val attributeAddress = attributes.optString("address")
    if (attributeAddress.isNotEmpty() && attributeAddress != expectedMint) {
        throw IOException("Token description does not match the selected mint.")
    }
    val raw = attributes.opt("description") as? String ?: return null
    return sanitizeTokenDescription(raw)
}

/**
 * The (?is) flags match case-insensitively and let "." span newlines, so multi-line script or
 * style blocks are removed whole.
 */
private val scriptOrStyle = Regex("""(?is)<(?:script|style)\b[^>]*>.*?</(?:script|style)>""")

private val markdownLink = Regex("""(?i)\[([^]]+)]\((?:[a-z][a-z0-9+.-]*://|www\.)[^)]+\)""")

private val htmlTag = Regex("""<[^>]*>""")

private val link = Regex("""(?i)\b(?:[a-z][a-z0-9+.-]*://|www\.|mailto:)\S+""")

private val whitespace = Regex("""\s+""")

private val beforePunctuation = Regex("""\s+([.,!?;:])""")

// Strips markup, links and control characters, then collapses the text to at most 500 characters.
private fun sanitizeTokenDescription(raw: String): String? {
    // Input is capped at 4,096 characters before the regexes run. The steps are ordered so link
    // text survives before tags and bare URLs are blanked. Trimming again after take(500) removes
    // a space left at the cut. For example, "Hi <b>there</b> ." becomes "Hi there." once
    // whitespace is collapsed and the space before the period is removed.
    return raw.take(4_096)
        .replace(scriptOrStyle, " ")
        .replace(markdownLink, "$1")
        .replace(htmlTag, " ")
        .replace(link, " ")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
        .replace(whitespace, " ")
        .replace(beforePunctuation, "$1")
        .trim()
        .take(500)
        .trim()
        .ifEmpty { null }
}

private fun JSONObject.optPositiveDecimal(name: String): BigDecimal? =
    optDecimal(name)?.takeIf { it.signum() > 0 }

/**
 * Uses the value's string form, so JSON numbers and numeric strings both parse. JSONObject.NULL
 * and other text yield null.
 */
private fun JSONObject.optDecimal(name: String): BigDecimal? = opt(name)?.let { value ->
    runCatching { BigDecimal(value.toString()) }.getOrNull()
}

/**
 * Maps each pool address to its base and quote mints (ids with the "solana_" prefix removed) and
 * its h24 change, which may be negative. Images come from the "included" token entries and are
 * shared by all pools in the batch, in one map keyed by mint.
 */
internal fun parseGeckoPoolBatch(json: String): Map<String, GeckoPoolData> {
    val document = JSONObject(json)
    val pools = document.optJSONArray("data") ?: throw IOException("Token market data is malformed.")
    val images = linkedMapOf<String, String>()
    document.optJSONArray("included")?.let { included ->
        for (index in 0 until included.length()) {
            val item = included.optJSONObject(index) ?: continue
            if (item.optString("type") != "token") continue
            val attributes = item.optJSONObject("attributes") ?: continue
            val mint = attributes.optString("address")
            val safeImage = safeTokenImageUrl(attributes.optString("image_url"))
            if (isSolanaPublicKey(mint) && safeImage != null) images[mint] = safeImage
        }
    }
    val result = linkedMapOf<String, GeckoPoolData>()
    for (index in 0 until pools.length()) {
        val pool = pools.optJSONObject(index) ?: continue
        if (pool.optString("type") != "pool") continue
        val attributes = pool.optJSONObject("attributes") ?: continue
        val poolAddress = attributes.optString("address")
        if (!isSolanaPublicKey(poolAddress)) continue
        val relationships = pool.optJSONObject("relationships")
        val baseToken = relationships?.optJSONObject("base_token")
            ?.optJSONObject("data")
            ?.optString("id")
            ?.removePrefix("solana_")
            ?.takeIf(::isSolanaPublicKey)
        val quoteToken = relationships?.optJSONObject("quote_token")
            ?.optJSONObject("data")
            ?.optString("id")
            ?.removePrefix("solana_")
            ?.takeIf(::isSolanaPublicKey)
        val change24h = attributes.optJSONObject("price_change_percentage")?.optDecimal("h24")
        result[poolAddress] = GeckoPoolData(
            baseMint = baseToken,
            quoteMint = quoteToken,
            imageByMint = images,
            baseChange24hPercent = change24h,
        )
    }
    return result
}

/**
 * Accepts a URL of 10 to 2,048 characters only if it uses https, has no user info, explicit port
 * or fragment, and its host is one of the three listed image hosts. The original string is
 * returned unchanged.
 */
fun safeTokenImageUrl(raw: String): String? {
    if (raw.length !in 10..2_048) return null
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    return raw.takeIf {
        uri.scheme == "https" && uri.userInfo == null && uri.port == -1 && uri.fragment == null &&
            host in setOf(
                "assets.geckoterminal.com",
                "assets.coingecko.com",
                "coin-images.coingecko.com",
            )
    }
}

/**
 * Each lambda maps the fetch time in epoch seconds to the oldest timestamp parseMeteoraTokenChart
 * keeps. The offsets are 3,600 s (1 hour), 86,400 s (24 hours), 604,800 s (7 days) and 2,592,000 s
 * (30 days).
 */
internal fun chartSpec(range: ChartRange): ChartSpec = when (range) {
    ChartRange.ONE_HOUR -> ChartSpec("minute", 1, 65) { now -> now - 3_600L }
    ChartRange.ONE_DAY -> ChartSpec("minute", 15, 100) { now -> now - 86_400L }
    ChartRange.ONE_WEEK -> ChartSpec("hour", 4, 45) { now -> now - 604_800L }
    ChartRange.ONE_MONTH -> ChartSpec("day", 1, 33) { now -> now - 2_592_000L }
    // Year to date starts at midnight UTC on the first day of the UTC year that contains now.
    ChartRange.YEAR_TO_DATE -> ChartSpec("day", 1, 366) { now ->
        Instant.ofEpochSecond(now)
            .atZone(ZoneOffset.UTC)
            .withDayOfYear(1)
            .toLocalDate()
            .atStartOfDay(ZoneOffset.UTC)
            .toEpochSecond()
    }
}

/**
 * Reads rows shaped like [timestamp, …, close at index 4]. It drops rows shorter than five
 * entries, rows older than the cutoff and rows with a close that is missing, unparseable or not
 * positive. The sorted map yields points in ascending time order, and a repeated timestamp keeps
 * its last row.
 */
fun parseMeteoraTokenChart(json: String, cutoffSeconds: Long): MeteoraTokenChart {
    val data = JSONObject(json).optJSONObject("data")
    val attributes = data?.optJSONObject("attributes")
    val list = attributes?.optJSONArray("ohlcv_list") ?: throw IOException("Token chart is malformed.")
    val points = sortedMapOf<Long, MeteoraTokenChartPoint>()
    for (index in 0 until list.length()) {
        val row = list.optJSONArray(index) ?: continue
        if (row.length() < 5) continue
        // A missing timestamp becomes 0, which any real cutoff then excludes.
        val timestamp = row.optLong(0, 0)
        val close = runCatching { BigDecimal(row.opt(4).toString()) }.getOrNull()
        if (timestamp >= cutoffSeconds && close != null && close.signum() > 0) {
            points[timestamp] = MeteoraTokenChartPoint(timestamp, close)
        }
    }
    return MeteoraTokenChart(points.values.toList())
}
