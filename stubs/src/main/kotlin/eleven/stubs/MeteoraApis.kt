// Stands in for the two public APIs the app's Meteora token feed (data.MeteoraTokenFeed) reads, both
// served by MarketBackend's server (127.0.0.1:8787): Meteora's DAMM v2 pool API under /meteora (GET
// /meteora/pools?page=&page_size=&sort_by=volume_24h:desc and GET /meteora/pools/{address}) and
// GeckoTerminal's Solana API under /geckoterminal/api/v2/networks/solana (GET pools/multi/{a,b,…},
// tokens/{mint}/info and pools/{pool}/ohlcv/{minute|hour|day}?aggregate=&limit=&token=). The app
// points its feed here through the system properties meteora.url and geckoterminal.url. The pools come from meteora-pools.json, each with the GeckoTerminal side of it
// (24h change, description) under "gecko"; candles are computed from the pool's price and 24h change,
// so the same second gives every caller the same chart.
package eleven.stubs

import java.time.Instant
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object MeteoraApis {
    private const val METEORA = "/meteora"
    private const val GECKO = "/geckoterminal/api/v2/networks/solana"

    /** While set, Meteora's pool list answers 503, as the real one does when it is down. */
    @Volatile var unavailable = false

    private val pools: List<JsonObject> by lazy {
        val text = MeteoraApis::class.java.getResource("/eleven/stubs/meteora-pools.json")!!.readText()
        Json.parseToJsonElement(text).jsonObject.getValue("pools").jsonArray.map { it.jsonObject }
    }

    fun install(routes: Routes) = routes.apply {
        on("GET", "$METEORA/pools") { call ->
            if (unavailable) Reply(503, error("Service unavailable")) else Reply.ok(poolPage(call.query))
        }
        on("GET", "$METEORA/pools/{address}") { call ->
            pool(call.params.getValue("address"))?.let { Reply.ok(meteoraPool(it)) } ?: Reply(404, error("Pool not found"))
        }
        on("GET", "$GECKO/pools/multi/{addresses}") { call -> Reply.ok(geckoPools(call.params.getValue("addresses").split(','))) }
        on("GET", "$GECKO/tokens/{mint}/info") { call -> tokenInfo(call.params.getValue("mint")) }
        on("GET", "$GECKO/pools/{address}/ohlcv/{timeframe}") { call ->
            ohlcv(call.params.getValue("address"), call.params.getValue("timeframe"), call.query)
        }
    }

    /** GeckoTerminal's error body. */
    private fun error(title: String) = buildJsonObject { putJsonArray("errors") { add(buildJsonObject { put("title", title) }) } }

    private fun pool(address: String) = pools.firstOrNull { it.text("address") == address }

    /** The side of the pool that is not wrapped SOL: the community token. */
    private fun baseToken(pool: JsonObject): JsonObject =
        listOf("token_x", "token_y").map { pool.getValue(it).jsonObject }.first { it.text("address") != WRAPPED_SOL }

    private fun quoteToken(pool: JsonObject): JsonObject =
        listOf("token_x", "token_y").map { pool.getValue(it).jsonObject }.first { it != baseToken(pool) }

    private fun gecko(pool: JsonObject): JsonObject? = pool["gecko"] as? JsonObject

    private fun meteoraPool(pool: JsonObject) = JsonObject(pool - "gecko")

    private fun volume(pool: JsonObject) = pool.getValue("volume").jsonObject.getValue("24h").jsonPrimitive.doubleOrNull ?: 0.0

    private fun poolPage(query: Map<String, String>): JsonObject {
        val size = query["page_size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val sorted = when (query["sort_by"]) {
            "volume_24h:desc" -> pools.sortedByDescending(::volume)
            "volume_24h:asc" -> pools.sortedBy(::volume)
            else -> pools
        }
        return buildJsonObject {
            put("total", pools.size)
            put("pages", (pools.size + size - 1) / size)
            put("current_page", page)
            put("data", JsonArray(sorted.drop((page - 1) * size).take(size).map(::meteoraPool)))
        }
    }

    /** Known pools only, as GeckoTerminal leaves out addresses it does not index. */
    private fun geckoPools(addresses: List<String>): JsonObject {
        val known = addresses.mapNotNull(::pool).filter { gecko(it) != null }
        return buildJsonObject {
            put("data", buildJsonArray {
                known.forEach { pool ->
                    add(buildJsonObject {
                        put("id", "solana_${pool.text("address")}")
                        put("type", "pool")
                        putJsonObject("attributes") {
                            put("address", pool.text("address"))
                            put("name", "${baseToken(pool).text("symbol")} / SOL")
                            putJsonObject("price_change_percentage") { put("h24", change(pool).toString()) }
                        }
                        putJsonObject("relationships") {
                            putJsonObject("base_token") { putJsonObject("data") { put("id", "solana_${baseToken(pool).text("address")}"); put("type", "token") } }
                            putJsonObject("quote_token") { putJsonObject("data") { put("id", "solana_${quoteToken(pool).text("address")}"); put("type", "token") } }
                        }
                    })
                }
            })
            put("included", buildJsonArray {
                known.flatMap { listOf(baseToken(it), quoteToken(it)) }.distinctBy { it.text("address") }.forEach { token ->
                    add(buildJsonObject {
                        put("id", "solana_${token.text("address")}")
                        put("type", "token")
                        // No artwork here: the app only loads images from GeckoTerminal's and
                        // CoinGecko's own hosts.
                        putJsonObject("attributes") { put("address", token.text("address")); put("symbol", token.text("symbol")); put("image_url", JsonNull) }
                    })
                }
            })
        }
    }

    private fun tokenInfo(mint: String): Reply {
        val pool = pools.firstOrNull { gecko(it) != null && baseToken(it).text("address") == mint }
            ?: return Reply(404, error("Token not found"))
        return Reply.ok(buildJsonObject {
            putJsonObject("data") {
                put("id", "solana_$mint")
                put("type", "token")
                putJsonObject("attributes") {
                    put("address", mint)
                    put("name", baseToken(pool).text("name"))
                    put("symbol", baseToken(pool).text("symbol"))
                    put("description", gecko(pool)!!["description"] ?: JsonNull)
                }
            }
        })
    }

    /**
     * Candles newest first, as GeckoTerminal sends them: [start second, open, high, low, close,
     * volume]. The price runs from price / (1 + change) a day ago to the pool's price now, drifts
     * slowly before that, and has a small wave over it.
     */
    private fun ohlcv(address: String, timeframe: String, query: Map<String, String>): Reply {
        val pool = pool(address)?.takeIf { gecko(it) != null } ?: return Reply(404, error("Pool not found"))
        val base = baseToken(pool)
        if (query["token"] != null && query["token"] != base.text("address")) return Reply(404, error("Token not in pool"))
        val unit = mapOf("minute" to 60L, "hour" to 3_600L, "day" to 86_400L)[timeframe] ?: return Reply(404, error("No route"))
        val step = unit * (query["aggregate"]?.toLongOrNull()?.coerceIn(1, 15) ?: 1)
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 1_000) ?: 100
        val now = Instant.now().epochSecond
        val price = base.getValue("price").jsonPrimitive.doubleOrNull ?: return Reply(404, error("No price"))
        val dayFactor = 1 + change(pool) / 100
        val phase = (address.hashCode() and 0xffff) / 65536.0 * 2 * PI
        fun priceAt(second: Long): Double {
            val daysAgo = (now - second) / 86_400.0
            val drift = 1 + 0.125 * (sin(max(daysAgo - 1, 0.0) / 10 + phase) - sin(phase))
            return price / dayFactor.pow(minOf(daysAgo, 1.0)) * drift * (1 + 0.03 * sin(second / 5_400.0 + phase))
        }
        val candles = (0 until limit).map { now - now % step - it * step }
        return Reply.ok(buildJsonObject {
            putJsonObject("data") {
                put("id", "ohlcv_${address}")
                put("type", "ohlcv_request_response")
                putJsonObject("attributes") {
                    put("ohlcv_list", buildJsonArray {
                        candles.forEach { start ->
                            val open = priceAt(start)
                            val close = priceAt(minOf(start + step, now))
                            add(buildJsonArray {
                                add(JsonPrimitive(start)); add(JsonPrimitive(open))
                                add(JsonPrimitive(max(open, close) * 1.004)); add(JsonPrimitive(minOf(open, close) * 0.996))
                                add(JsonPrimitive(close)); add(JsonPrimitive(volume(pool) * step / 86_400))
                            })
                        }
                    })
                }
            }
        })
    }

    private fun change(pool: JsonObject) = gecko(pool)!!.getValue("price_change_h24").jsonPrimitive.doubleOrNull ?: 0.0

    private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content

    private const val WRAPPED_SOL = "So11111111111111111111111111111111111111112"
}
