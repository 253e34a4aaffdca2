package com.ixmerio.app.data

import com.ixmerio.app.wallet.isSolanaPublicKey
import com.ixmerio.core.stock.ChartRange
import java.io.IOException
import java.math.BigDecimal
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

private const val METEORA_DAMM_V2_FEED =
    "https://damm-v2.datapi.meteora.ag/pools?page=1&page_size=100&sort_by=volume_24h:desc"

private const val GECKO_SOLANA_API = "https://api.geckoterminal.com/api/v2/networks/solana"

private const val GECKO_BATCH_SIZE = 20

private const val MAX_GECKO_BYTES = 2 * 1024 * 1024

private const val MAX_METEORA_BYTES = 1024 * 1024

private val METEORA_QUOTES = setOf(
    "So11111111111111111111111111111111111111112",
    "EPkQBoy3TuosSHnlW4rE1ytgwajM6G4zVINzYjeHNa8l",
)

internal const val METEORA_LIST_LIMIT = 20

internal val CHART_CACHE_NANOS = TimeUnit.SECONDS.toNanos(30)

internal val CHART_STALE_NANOS = TimeUnit.MINUTES.toNanos(10)

internal val IMAGE_CACHE_NANOS = TimeUnit.HOURS.toNanos(1)

internal val CHANGE_CACHE_NANOS = TimeUnit.MINUTES.toNanos(2)

internal val SELECTED_ENRICHMENT_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(1)

internal val DESCRIPTION_CACHE_NANOS = TimeUnit.MINUTES.toNanos(30)

internal val DESCRIPTION_STALE_NANOS = TimeUnit.HOURS.toNanos(1)

internal val GECKO_BACKOFF_NANOS = TimeUnit.MINUTES.toNanos(1)

fun parseMeteoraTokenFeed(json: String): List<MeteoraMarketToken> {
    val pools = JSONObject(json).optJSONArray("data") ?: throw IOException("Meteora feed is malformed.")
    val bestByMint = mutableMapOf<String, MeteoraMarketToken>()
    for (index in 0 until pools.length()) {
        val pool = pools.optJSONObject(index) ?: continue
        // Only a literal JSON false passes, so a pool with the flag missing, null or given as a
        // string is skipped.
        if (pool.optString("launchpad") != "met-dbc" || pool.opt("is_blacklisted") != false) continue
        val poolAddress = pool.optString("address")
        if (!isSolanaPublicKey(poolAddress)) continue
        val tokenX = pool.optJSONObject("token_x") ?: continue
        val tokenY = pool.optJSONObject("token_y") ?: continue
        // When both sides are quote mints, tokenX is picked here and then rejected by the quote
        // check below.
        val token = when {
            tokenY.optString("address") in METEORA_QUOTES -> tokenX
            tokenX.optString("address") in METEORA_QUOTES -> tokenY
            else -> continue
        }
        val mintAddress = token.optString("address")
        val name = token.optString("name").trim()
        val symbol = token.optString("symbol").trim()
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
        // Keeps one pool per mint, the one with the higher 24h volume; a missing volume counts as
        // zero, and on a tie the first pool seen stays.
        if (current == null || (candidate.volume24hUsd ?: BigDecimal.ZERO) > (current.volume24hUsd ?: BigDecimal.ZERO)) {
            bestByMint[mintAddress] = candidate
        }
    }
    // Sorting on the mint after volume gives a fixed order when volumes tie; only the first 20 are
    // returned.
    return bestByMint.values
        .sortedWith(compareByDescending<MeteoraMarketToken> { it.volume24hUsd ?: BigDecimal.ZERO }
            .thenBy { it.mintAddress })
        .take(METEORA_LIST_LIMIT)
}

fun parseExactMeteoraPool(json: String, selected: MeteoraMarketToken): MeteoraMarketToken {
    val pool = runCatching { JSONObject(json) }
        .getOrElse { throw IOException("Token market data is malformed.", it) }
    if (pool.optString("address") != selected.poolAddress) {
        throw IOException("Token pool does not match the selected token.")
    }
    val tokens = JSONObject()
        .put("data", JSONArray().put(pool))
        .toString()
    // The single pool is wrapped as a one-item feed so it passes the same filters as the list; a
    // filtered-out pool or a different mint becomes an IOException.
    return parseMeteoraTokenFeed(tokens).singleOrNull { it.mintAddress == selected.mintAddress }
        ?: throw IOException("Token mint does not match the selected pool.")
}

fun parseMeteoraTokenDescription(json: String, expectedMint: String): String? {
    val root = JSONObject(json)
    val data = root.optJSONObject("data") ?: throw IOException("Token description is malformed.")
    if (data.optString("type") != "token") throw IOException("Token description is malformed.")
    val trustedId = data.optString("id")
    // An absent id is accepted; only an id naming a different mint is rejected.
    if (trustedId.isNotEmpty() && trustedId != "solana_$expectedMint") {
        throw IOException("Token description does not match the selected mint.")
    }
    val attributes = data.optJSONObject("attributes") ?: throw IOException("Token description is malformed.")
    val attributeAddress = attributes.optString("address")
    if (attributeAddress.isNotEmpty() && attributeAddress != expectedMint) {
        throw IOException("Token description does not match the selected mint.")
    }
    // A JSON null or a non-string description yields null rather than an error.
    val raw = attributes.opt("description") as? String ?: return null
    return sanitizeTokenDescription(raw)
}

private val scriptOrStyle = Regex("""(?is)<(?:script|style)\b[^>]*>.*?</(?:script|style)>""")

private val markdownLink = Regex("""(?i)\[([^]]+)]\((?:[a-z][a-z0-9+.-]*://|www\.)[^)]+\)""")

private val htmlTag = Regex("""<[^>]*>""")

private val link = Regex("""(?i)\b(?:[a-z][a-z0-9+.-]*://|www\.|mailto:)\S+""")

private val whitespace = Regex("""\s+""")

private val beforePunctuation = Regex("""\s+([.,!?;:])""")

// Strips markup, links and control characters, then collapses the text to at most 500 characters.
private fun sanitizeTokenDescription(raw: String): String? {
    // Order matters: script and style bodies go before other tags, markdown links keep their label
    // before bare links are dropped, and entities are decoded only after tags are gone. The 4096
    // cap bounds the regex work.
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
 * Numbers and numeric strings both parse; JSON null or text that is not a number gives null.
 */
private fun JSONObject.optDecimal(name: String): BigDecimal? = opt(name)?.let { value ->
    runCatching { BigDecimal(value.toString()) }.getOrNull()
}

fun parseGeckoPoolBatch(json: String): Map<String, GeckoPoolData> {
    val document = JSONObject(json)
    val pools = document.optJSONArray("data") ?: throw IOException("Token market data is malformed.")
    val images = linkedMapOf<String, String>()
    document.optJSONArray("included")?.let { included ->
        for (index in 0 until included.length()) {
            val item = included.optJSONObject(index) ?: continue
            if (item.optString("type") != "token") continue
            val attributes = item.optJSONObject("attributes") ?: continue
            val mint = attributes.optString("address")
            // Images from every included token go into one map, and each pool below gets that same
            // whole map.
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
            baseTokenAddress = baseToken,
            quoteTokenAddress = quoteToken,
            tokenImageUrls = images,
            priceChange24hPct = change24h,
        )
    }
    return result
}

fun safeTokenImageUrl(raw: String): String? {
    if (raw.length !in 10..2_048) return null
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    return raw.takeIf {
        // Only plain https on the default port, with no user info or fragment, to one of these
        // hosts; a query string is allowed.
        uri.scheme == "https" && uri.userInfo == null && uri.port == -1 && uri.fragment == null &&
            host in setOf(
                "assets.geckoterminal.com",
                "assets.coingecko.com",
                "coin-images.coingecko.com",
            )
    }
}

internal fun chartSpec(range: ChartRange): ChartSpec = when (range) {
    // Each window divided by its step gives 60, 96, 42 and 30 candles, and up to 366 for the year,
    // each at or under the count passed with it.
    ChartRange.ONE_HOUR -> ChartSpec("minute", 1, 65) { now -> now - 3_600L }
    ChartRange.ONE_DAY -> ChartSpec("minute", 15, 100) { now -> now - 86_400L }
    ChartRange.ONE_WEEK -> ChartSpec("hour", 4, 45) { now -> now - 604_800L }
    ChartRange.ONE_MONTH -> ChartSpec("day", 1, 33) { now -> now - 2_592_000L }
    // Cutoff is midnight UTC on 1 January of the current UTC year.
    ChartRange.YEAR_TO_DATE -> ChartSpec("day", 1, 366) { now ->
        Instant.ofEpochSecond(now)
            .atZone(ZoneOffset.UTC)
            .withDayOfYear(1)
            .toLocalDate()
            .atStartOfDay(ZoneOffset.UTC)
            .toEpochSecond()
    }
}

fun parseMeteoraTokenChart(json: String, cutoffSeconds: Long): MeteoraTokenChart {
    val data = JSONObject(json).optJSONObject("data")
    val attributes = data?.optJSONObject("attributes")
    val list = attributes?.optJSONArray("ohlcv_list") ?: throw IOException("Token chart is malformed.")
    // Keyed by timestamp, so points come out ascending and a repeated timestamp keeps the later
    // row.
    val points = sortedMapOf<Long, MeteoraTokenChartPoint>()
    for (index in 0 until list.length()) {
        val row = list.optJSONArray(index) ?: continue
        if (row.length() < 5) continue
        // A missing timestamp reads as 0 and falls before any positive cutoff.
        val timestamp = row.optLong(0, 0)
        // Index 4 is the close price; rows shorter than five entries were skipped above.
        val close = runCatching { BigDecimal(row.opt(4).toString()) }.getOrNull()
        if (timestamp >= cutoffSeconds && close != null && close.signum() > 0) {
            points[timestamp] = MeteoraTokenChartPoint(timestamp, close)
        }
    }
    return MeteoraTokenChart(points.values.toList())
}
