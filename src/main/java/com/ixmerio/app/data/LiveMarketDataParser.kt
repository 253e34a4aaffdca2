package com.ixmerio.app.data

import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.RobinhoodStockReference
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockDeployment
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.StockLogoReference
import com.ixmerio.core.stock.StockMarketActivity
import com.ixmerio.core.stock.StockMetricData
import com.ixmerio.core.stock.StockMetricKey
import com.ixmerio.core.stock.StockPricePoint
import com.ixmerio.core.stock.StockQuote
import com.ixmerio.core.stock.StockStatisticsReference
import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the market data service's JSON: catalogs, charts and stream frames. A value of the wrong
 * shape throws, so nothing half-read reaches the app.
 */
internal object LiveMarketDataParser {
    private val rangeCodes = mapOf(
        ChartRange.ONE_HOUR to "1H", ChartRange.ONE_DAY to "1D", ChartRange.ONE_WEEK to "1W",
        ChartRange.ONE_MONTH to "1M", ChartRange.YEAR_TO_DATE to "YTD",
    )
    private val metricKeys = mapOf(
        "marketCapitalization" to StockMetricKey.MARKET_CAPITALIZATION, "liquidity" to StockMetricKey.LIQUIDITY,
        "holderCount" to StockMetricKey.HOLDER_COUNT, "organicScore" to StockMetricKey.ORGANIC_SCORE,
    )

    fun rangeCode(range: ChartRange): String = rangeCodes.getValue(range)

    fun catalog(json: JSONObject): LiveCatalog {
        require(json.getInt("schemaVersion") == 1)
        val providers = json.getJSONArray("providers").objects().map {
            MarketProviderStatus(it.getString("id"), it.getString("status"), it.text("message"))
        }
        return LiveCatalog(
            instruments = json.getJSONArray("stocks").objects().map(::instrument),
            providers = providers,
            receivedAt = Instant.parse(json.getString("receivedAt")),
        )
    }

    fun chart(json: JSONObject): LiveChart {
        val range = json.getString("range")
        return LiveChart(
            stockId = StockId(json.getString("stockId")),
            range = rangeCodes.entries.single { it.value == range }.key,
            status = json.getString("status"),
            currency = json.getString("currency"),
            basis = json.text("basis"),
            points = json.getJSONArray("points").objects().map {
                StockPricePoint(Instant.parse(it.getString("timestamp")), positive(it, "price")!!)
            },
            receivedAt = json.text("receivedAt")?.let(Instant::parse),
        )
    }

    /** The form charts are saved in, which chart() reads back. */
    fun chartJson(chart: LiveChart): JSONObject = JSONObject()
        .put("stockId", chart.stockId.value)
        .put("range", rangeCode(chart.range))
        .put("status", chart.status)
        .put("currency", chart.currency)
        .put("basis", chart.basis ?: JSONObject.NULL)
        .put("points", JSONArray(chart.points.map {
            JSONObject().put("timestamp", it.timestamp.toString()).put("price", it.price.toPlainString())
        }))
        .put("receivedAt", chart.receivedAt?.toString() ?: JSONObject.NULL)

    /** One stream frame; a frame of a type this app does not know gives null. */
    fun event(text: String): MarketStreamEvent? {
        val json = JSONObject(text)
        return when (json.getString("type")) {
            "catalog" -> MarketStreamEvent.Catalog(json.getLong("sequence"), catalog(json.getJSONObject("catalog")))
            "chart" -> MarketStreamEvent.Chart(chart(json.getJSONObject("chart")))
            "status" -> MarketStreamEvent.Status(json.getString("state"))
            "heartbeat" -> MarketStreamEvent.Heartbeat
            else -> null
        }
    }

    private fun instrument(row: JSONObject): LiveInstrument {
        val quote = row.getJSONObject("quote")
        val stock = Stock(
            id = StockId(row.getString("id")),
            symbol = row.getString("symbol").also { require(it.isNotBlank()) },
            name = row.getString("name"),
            quote = StockQuote(
                price = positive(quote, "price"),
                changeAmount = decimal(quote, "changeAmount"),
                changePercent = decimal(quote, "changePercent"),
                currencyCode = quote.getString("currency"),
                asOf = quote.text("asOf")?.let(Instant::parse),
            ),
            statistics = row.child("statistics")?.let { statistics ->
                StockStatisticsReference(
                    metrics = metricKeys.entries.associate { (name, key) ->
                        val metric = statistics.getJSONObject(name)
                        key to StockMetricData(decimal(metric, "value"), metric.text("receivedAt")?.let(Instant::parse))
                    },
                    updatedAt = statistics.text("updatedAt")?.let(Instant::parse),
                ).toStatistics()
            },
            activity = row.child("activity")?.let {
                StockMarketActivity(
                    source = it.text("source"),
                    scope = it.text("scope"),
                    currencyCode = it.text("currency"),
                    volume24h = decimal(it, "volume24h"),
                    netVolume24h = decimal(it, "netVolume24h"),
                    receivedAt = it.text("receivedAt")?.let(Instant::parse),
                    updatedAt = it.text("updatedAt")?.let(Instant::parse),
                )
            },
            robinhoodReference = row.child("robinhoodReference")?.let {
                RobinhoodStockReference(
                    bid = positive(it, "bid")!!,
                    ask = positive(it, "ask")!!,
                    dailyHigh = decimal(it, "dailyHigh"),
                    dailyLow = decimal(it, "dailyLow"),
                    dailyTradingVolume = decimal(it, "dailyTradingVolume"),
                    currentMultiplier = positive(it, "currentMultiplier")!!,
                    tokenDecimals = it.getInt("tokenDecimals"),
                    asOf = Instant.parse(it.getString("asOf")),
                    receivedAt = Instant.parse(it.getString("receivedAt")),
                    isTradingHalt = it.getBoolean("isTradingHalt"),
                )
            },
            logo = row.text("logoUrl")?.takeIf { it.isNotBlank() }?.let(::StockLogoReference),
            deployments = row.optJSONArray("deployments")?.objects().orEmpty().map {
                StockDeployment(
                    network = it.getString("network"),
                    address = it.getString("address"),
                    chainId = it.text("chainId"),
                    decimals = if (it.isNull("decimals")) null else it.getInt("decimals"),
                )
            },
        )
        val marketState = row.child("marketState")
        return LiveInstrument(
            stock = stock,
            provider = row.getString("provider"),
            quoteBasis = quote.text("basis"),
            quoteReceivedAt = quote.text("receivedAt")?.let(Instant::parse),
            volume24h = decimal(row, "volume24h"),
            currencyBasis = quote.text("currencyBasis"),
            marketState = marketState?.text("status"),
            marketStateReason = marketState?.text("label"),
        )
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONObject.child(name: String): JSONObject? = if (isNull(name)) null else getJSONObject(name)

    private fun decimal(json: JSONObject, name: String): BigDecimal? = json.text(name)?.let(::BigDecimal)

    private fun positive(json: JSONObject, name: String): BigDecimal? =
        decimal(json, name)?.also { require(it.signum() > 0) { "$name must be positive" } }
}
