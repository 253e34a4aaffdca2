/*
 * Validates a backend base URL and reduces a live market catalog to a public, read-only subset of
 * Robinhood Featured stocks. The catalog function parses the source once to pick instruments, then
 * copies allowlisted fields from the matching raw rows in Featured-symbol order. Nested objects
 * are projected through per-field key sets. The built object is parsed again, so a result the
 * parser rejects throws instead of being returned.
 */
package com.ixmerio.app.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

internal fun validatedRobinhoodBackend(value: String): String {
    val backend = value.trimEnd('/')
    val uri = URI(backend)
    require(!uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null)
    require(uri.scheme == "https" || (uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost")))
    return backend
}

/**
 * Keeps only the public fields of Robinhood-backed Featured stocks from a live
 * catalog. Each Featured symbol must map to exactly one instrument, and the
 * result is validated by parsing it again.
 */
internal fun boundedRobinhoodFeaturedCatalog(source: JSONObject): JSONObject {
    val parsed = LiveMarketDataParser.catalog(source)
    val rows = source.getJSONArray("stocks")
    val featured = parsed.instruments.filter {
        it.provider == "robinhood" && it.stock.symbol in robinhoodFeaturedSymbols
    }
    // Two Featured Robinhood instruments with the same symbol throw here, before associateBy could
    // silently keep only the last one.
    require(featured.map { it.stock.symbol }.distinct().size == featured.size)
    val bySymbol = featured.associateBy { it.stock.symbol }
    require(bySymbol.isNotEmpty())
    val selectedRows = JSONArray()
    for (symbol in robinhoodFeaturedSymbols) {
        // Featured symbols absent from the catalog are skipped, and output order follows
        // robinhoodFeaturedSymbols rather than the source rows.
        val instrument = bySymbol[symbol] ?: continue
        // single throws unless exactly one raw row carries this instrument's id.
        val source = (0 until rows.length()).asSequence().map { rows.getJSONObject(it) }
            .single { row -> row.getString("id") == instrument.stock.id.value }
        val row = JSONObject()
        for (field in PUBLIC_STOCK_FIELDS) if (source.has(field)) {
            val value = source.get(field)
            // JSON null passes through unchanged. Each statistics metric in METRIC_KEYS must be
            // present as an object, or getJSONObject throws.
            row.put(field, if (value == JSONObject.NULL) value else when (field) {
                "deployments" -> JSONArray().also { deployments ->
                    val raw = source.getJSONArray(field)
                    for (index in 0 until raw.length()) deployments.put(publicObject(raw.getJSONObject(index), DEPLOYMENT_FIELDS))
                }
                "statistics" -> publicObject(source.getJSONObject(field), STATISTICS_FIELDS).also { statistics ->
                    for (metric in METRIC_KEYS) statistics.put(metric, publicObject(source.getJSONObject(field)
                        .getJSONObject(metric), METRIC_FIELDS))
                }
                in NESTED_FIELDS -> publicObject(source.getJSONObject(field), NESTED_FIELDS.getValue(field))
                else -> value
            })
        }
        selectedRows.put(row)
    }
    // schemaVersion and mode are fixed constants, and each provider entry keeps only id, status
    // and message.
    val public = JSONObject()
        .put("schemaVersion", 1)
        .put("mode", "live-read-only")
        .put("receivedAt", source.getString("receivedAt"))
        .put("providers", JSONArray().also { providers ->
            val rawProviders = source.getJSONArray("providers")
            for (index in 0 until rawProviders.length()) providers.put(publicObject(
                rawProviders.getJSONObject(index), setOf("id", "status", "message")))
        })
        .put("stocks", selectedRows)
    // The parsed value is discarded, and the call only makes the function throw if the projection
    // dropped something the parser requires.
    LiveMarketDataParser.catalog(public)
    return public
}

/**
 * Allowlist of top-level stock keys; any other key in a raw row is dropped.
 */
private val PUBLIC_STOCK_FIELDS = setOf("id", "provider", "providerLabel",
    "providerAssetId", "symbol", "name", "logoUrl", "description", "informationUrl", "underlying", "quote",
    "volume24h", "volume24hBasis", "statistics", "activity", "deployments", "trading", "marketState",
    "robinhoodReference")
private val DEPLOYMENT_FIELDS = setOf("network", "address", "chainId",
    "decimals", "depositEnabled", "withdrawEnabled", "explorerUrl")
private val STATISTICS_FIELDS = setOf("scope", "network", "mint",
    "updatedAt")
private val METRIC_KEYS = setOf("marketCapitalization", "liquidity",
    "holderCount", "organicScore")
private val METRIC_FIELDS = setOf("value", "unit", "source", "status",
    "basis", "receivedAt", "reason")
private val NESTED_FIELDS = mapOf(
    "quote" to setOf("price", "currency", "currencyBasis", "changeAmount",
        "changePercent", "asOf", "receivedAt", "basis"),
    "underlying" to setOf("symbol", "isin", "cusip", "listingCountry",
        "currency"),
    "activity" to setOf("currency", "source", "scope", "volume24h",
        "netVolume24h", "receivedAt", "updatedAt", "volumeReason", "netVolumeReason"),
    "trading" to setOf("enabled", "reason"),
    "marketState" to setOf("status", "label", "nextChangeAt"),
    "robinhoodReference" to setOf("basis", "currency", "bid", "ask",
        "dailyHigh", "dailyLow", "dailyTradingVolume", "volumeUnit",
        "currentMultiplier", "tokenDecimals", "asOf", "receivedAt",
        "isTradingHalt"),
)

/**
 * Keys missing from source are omitted rather than written as null, and kept values are put as is,
 * so nested content under a kept key is not filtered.
 */
private fun publicObject(source: JSONObject, keys: Set<String>): JSONObject =
    JSONObject().also { projected ->
        for (field in keys) if (source.has(field)) projected.put(field, source.get(field))
    }
