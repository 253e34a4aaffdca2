// Stands in for the app's own backend at 127.0.0.1:8787 (BuildConfig.MARKET_DATA_URL): the market
// catalog (GET /v1/market/catalog), charts (GET /v1/market/charts/{stockId}/{range}, range 1H, 1D,
// 1W, 1M or YTD) and the live stream (WebSocket /v1/market/stream: catalogs every 2 s, heartbeats
// every 5 s, the one-day chart of each stock the app subscribes to). The stocks come from
// market-stocks.json; their prices are computed from the clock, so they move and every caller sees
// the same price at the same second. Later services of this backend add their routes in start();
// the wallet services are WalletBackend's, the prediction feeds PredictionFeeds' and the Panta
// markets PantaMarkets', the community ones CommunityBackend's, the purchases PurchaseBackend's.
package eleven.stubs

import java.net.InetAddress
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object MarketBackend {
    const val PORT = 8787

    private class Listing(val json: JsonObject) {
        val id = json.text("id")
        val provider = json.text("provider")
        val symbol = json.text("symbol")
        val base = json.getValue("price").jsonPrimitive.content.toDouble()
        val volume = json.getValue("volume").jsonPrimitive.content.toDouble()
        val phase = (symbol.hashCode() and 0xffff) / 65536.0 * 2 * PI
    }

    private val listings: List<Listing> by lazy {
        val text = MarketBackend::class.java.getResource("/eleven/stubs/market-stocks.json")!!.readText()
        Json.parseToJsonElement(text).jsonObject.getValue("stocks").jsonArray.map { Listing(it.jsonObject) }
    }
    private val ticker = Executors.newScheduledThreadPool(1) { Thread(it, "stub-market-stream").apply { isDaemon = true } }

    // The test controls are system properties: Robolectric may load this object in several class
    // loaders, while one of them runs the server.
    /** While paused, the stream sends heartbeats only: no quote reaches the app. */
    var paused: Boolean
        get() = System.getProperty("eleven.stubs.market.paused") == "true"
        set(value) { System.setProperty("eleven.stubs.market.paused", value.toString()) }

    /** How long before the catalog the quotes were taken, as from a provider running late. */
    var quoteLagSeconds: Long
        get() = System.getProperty("eleven.stubs.market.quoteLag")?.toLong() ?: 0L
        set(value) { System.setProperty("eleven.stubs.market.quoteLag", value.toString()) }

    private val drops: Long get() = System.getProperty("eleven.stubs.market.drops")?.toLong() ?: 0L

    fun start() {
        val routes = Routes(PORT).apply {
            on("GET", "/v1/market/catalog") { Reply.ok(catalog(Instant.now())) }
            on("GET", "/v1/market/charts/{stockId}/{range}") { call ->
                val listing = listings.firstOrNull { it.id == call.params.getValue("stockId") }
                    ?: return@on Reply.error(404, "unknown_stock", "No stock ${call.params["stockId"]}")
                val range = call.params.getValue("range").takeIf { it in RANGES }
                    ?: return@on Reply.error(400, "unknown_range", "Ranges are ${RANGES.keys}")
                Reply.ok(chart(listing, range, Instant.now()))
            }
            MeteoraApis.install(this)
            WalletBackend.install(this)
            LanviraService.wallets.nodeRoutes(this)
            PredictionFeeds.install(this)
            PantaMarkets.install(this)
            CommunityBackend.install(this)
            PurchaseBackend.install(this)
        }
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = URI(request.path!!).path
                if (path == "/v1/market/stream") return MockResponse().withWebSocketUpgrade(StreamSession())
                PredictionFeeds.stream(request.method!!, path)?.let { return it }
                val reply = routes.dispatch(request.method!!, path, request.requestUrl?.encodedQuery, { request.getHeader(it) }) { request.body.readUtf8() }
                return MockResponse().setResponseCode(reply.status).setHeader("Content-Type", "application/json").setBody(reply.body.toString())
                    .apply { reply.headers.forEach { (name, value) -> setHeader(name, value) } }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), PORT)
    }

    /** A listed stock as a purchase prices it: its network and token address, and the catalog's price now. */
    internal class Priced(val id: String, val symbol: String, val network: String, val address: String, val price: Double)

    internal fun pricedStocks(now: Instant = Instant.now()): List<Priced> = listings.map { listing ->
        val deployment = listing.json.getValue("deployment").jsonObject
        Priced(listing.id, listing.symbol, deployment.text("network"), deployment.text("address"), price(listing, now.epochSecond))
    }

    internal fun priced(stockId: String): Priced? = pricedStocks().firstOrNull { it.id == stockId }

    /** Closes every open stream within a second, as a backend restart would; the app is expected to reconnect. */
    fun dropStreams() {
        System.setProperty("eleven.stubs.market.drops", (drops + 1).toString())
    }

    /** One app connection: status, then a catalog every 2 s and a heartbeat every 5 s. */
    private class StreamSession : WebSocketListener() {
        private var sequence = 0L
        private var tick = 0L
        private val subscribed = mutableSetOf<String>()
        private var task: ScheduledFuture<*>? = null
        private val opened = drops

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(event("status") { put("state", "live") })
            task = ticker.scheduleAtFixedRate({
                synchronized(this) {
                    if (drops != opened) webSocket.close(1012, "restarting").also { end() }
                    else if (tick % 2 == 0L && !paused) webSocket.send(event("catalog") { put("sequence", ++sequence); put("catalog", catalog(Instant.now())) })
                    if (tick % 5 == 4L) webSocket.send(event("heartbeat") {})
                    tick++
                }
            }, 0, 1, TimeUnit.SECONDS)
        }

        // {"type":"subscribe","stockIds":[…]}: each newly named stock gets its one-day chart.
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            if (message["type"]?.jsonPrimitive?.content != "subscribe") return
            val ids = message.getValue("stockIds").jsonArray.map { it.jsonPrimitive.content }.toSet()
            val added = synchronized(this) { (ids - subscribed).also { subscribed.clear(); subscribed += ids } }
            listings.filter { it.id in added }.forEach { webSocket.send(event("chart") { put("chart", chart(it, "1D", Instant.now())) }) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let { end() }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

        private fun end() {
            task?.cancel(false)
        }
    }

    private fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): String =
        buildJsonObject { put("type", type); fill() }.toString()

    // Span and step in seconds; YTD runs from 1 January, a day a point.
    private val RANGES = mapOf("1H" to (3_600L to 60L), "1D" to (86_400L to 300L), "1W" to (604_800L to 3_600L),
        "1M" to (2_592_000L to 14_400L), "YTD" to (0L to 86_400L))

    // A slow swing over a trading day, a faster one over minutes and a ripple over seconds.
    private fun price(listing: Listing, at: Long): Double = listing.base * (1 +
        0.03 * sin(2 * PI * at / 23_400 + listing.phase) + 0.01 * sin(2 * PI * at / 420 + 2 * listing.phase) +
        0.002 * sin(2 * PI * at / 37 + 3 * listing.phase))

    private fun decimal(value: Double, scale: Int = if (abs(value) < 1) 4 else 2) = JsonPrimitive("%.${scale}f".format(Locale.US, value))

    private fun catalog(now: Instant): JsonObject = buildJsonObject {
        put("schemaVersion", 1)
        put("mode", "live-read-only")
        put("receivedAt", now.toString())
        put("providers", buildJsonArray {
            listings.map { it.provider }.distinct().forEach { add(buildJsonObject { put("id", it); put("status", "ok"); put("message", JsonNull) }) }
        })
        put("stocks", JsonArray(listings.map { row(it, now) }))
    }

    private fun row(listing: Listing, now: Instant): JsonObject {
        val at = now.epochSecond
        val price = price(listing, at)
        val change = price - price(listing, at - 86_400)
        val robinhood = listing.provider == "robinhood"
        val currency = if (listing.provider == "backpack") "USDC" else "USD"
        val volume = listing.volume * (1 + 0.2 * sin(2 * PI * at / 3_600 + listing.phase))
        val stamp = JsonPrimitive(now.toString())
        val quoteStamp = JsonPrimitive(now.minusSeconds(quoteLagSeconds).toString())
        return buildJsonObject {
            listOf("id", "provider", "symbol", "name").forEach { put(it, listing.json.getValue(it)) }
            put("providerLabel", listing.provider)
            put("logoUrl", JsonNull)
            put("volume24h", decimal(volume))
            putJsonObject("quote") {
                put("price", decimal(price)); put("currency", currency); put("currencyBasis", currency)
                put("changeAmount", decimal(change)); put("changePercent", decimal(change / (price - change) * 100))
                put("asOf", quoteStamp); put("receivedAt", quoteStamp)
                put("basis", if (robinhood) "provider_indicative_token" else "onchain_token_market")
            }
            putJsonObject("activity") {
                put("currency", "USD"); put("source", if (robinhood) "GeckoTerminal" else "Jupiter")
                put("scope", if (robinhood) "robinhood_chain_token" else "solana_token")
                put("volume24h", decimal(volume)); put("netVolume24h", decimal(volume * 0.1 * sin(2 * PI * at / 1_800 + listing.phase)))
                put("receivedAt", stamp); put("updatedAt", stamp)
            }
            put("deployments", JsonArray(listOf(listing.json.getValue("deployment"))))
            putJsonObject("trading") { put("enabled", true); put("reason", JsonNull) }
            putJsonObject("marketState") { put("status", "open"); put("label", "Market open"); put("nextChangeAt", JsonNull) }
            if (robinhood) putJsonObject("robinhoodReference") {
                put("basis", "underlying_share_reference"); put("currency", "USD")
                put("bid", decimal(price * 0.9995)); put("ask", decimal(price * 1.0005))
                put("dailyHigh", decimal(listing.base * 1.045)); put("dailyLow", decimal(listing.base * 0.955))
                put("dailyTradingVolume", decimal(volume / price, 0)); put("volumeUnit", "shares")
                put("currentMultiplier", "1"); put("tokenDecimals", 18)
                put("asOf", stamp); put("receivedAt", stamp); put("isTradingHalt", false)
            }
        }
    }

    // Robinhood charts show the underlying share, as the Robinhood quote is the token's indicative price.
    private fun chart(listing: Listing, range: String, now: Instant): JsonObject {
        val (span, step) = RANGES.getValue(range)
        val end = now.epochSecond
        val start = if (range == "YTD") LocalDate.now(ZoneOffset.UTC).withDayOfYear(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) else end - span
        val times = (generateSequence(start - start % step + step) { it + step }.takeWhile { it < end } + end).toList()
        return buildJsonObject {
            put("schemaVersion", 1)
            put("stockId", listing.id)
            put("range", range)
            put("status", "ok")
            put("currency", if (listing.provider == "backpack") "USDC" else "USD")
            put("basis", if (listing.provider == "robinhood") "underlying_share_reference" else "onchain_token_market")
            put("points", JsonArray(times.map { t ->
                buildJsonObject { put("timestamp", Instant.ofEpochSecond(t).toString()); put("price", decimal(price(listing, t))) }
            }))
            put("receivedAt", now.toString())
        }
    }

    private fun JsonObject.text(name: String): String = getValue(name).jsonPrimitive.content
}
