// Stands in for the prediction price feeds the app's backend serves under /v1/prediction/ on
// 127.0.0.1:8787 (data.PredictionPythClient): per market (eth, btc) a server-sent price stream, the
// quote at a second (at/{ts}) and a 90-second round's terms (round/{poolId}), served by
// MarketBackend's server. Prices move with time as a sum of waves with a little noise, so the
// stream, the quotes and the round anchors agree. The markets' feed ids, prices and round terms come from prediction-feeds.json.
package eleven.stubs

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

object PredictionFeeds {
    private class Feed(json: JsonObject) {
        val feedId = json.getValue("feedId").jsonPrimitive.content
        val basePrice = json.getValue("basePrice").jsonPrimitive.double
        val waves = json.getValue("waves").jsonArray.map { it.jsonArray[0].jsonPrimitive.double to it.jsonArray[1].jsonPrimitive.double }
        val noise = json.getValue("noise").jsonPrimitive.double
        val confidence = json.getValue("confidence").jsonPrimitive.double
        val bandUsd = json.getValue("bandUsd").jsonPrimitive.content
        val forecastSigmaUsd = json.getValue("forecastSigmaUsd").jsonPrimitive.content

        /**
         * The price at an epoch second: the same second always gives the same price.
         */
        fun priceAt(second: Long): Double {
            val hashed = (second * 2_654_435_761L xor (second ushr 7)) and 0xFFFF
            return basePrice + waves.sumOf { (amplitude, period) -> amplitude * sin(2 * PI * second / period) } +
                noise * (hashed / 32_768.0 - 1.0)
        }

        fun quoteAt(second: Long) = buildJsonObject {
            put("priceUsd", "%.2f".format(Locale.US, priceAt(second)))
            put("confidenceUsd", "%.2f".format(Locale.US, confidence))
            put("publishTime", second)
        }
    }

    private val feeds: Map<String, Feed> by lazy {
        Json.parseToJsonElement(PredictionFeeds::class.java.getResource("/eleven/stubs/prediction-feeds.json")!!.readText())
            .jsonObject.getValue("feeds").jsonObject.mapValues { Feed(it.value.jsonObject) }
    }

    /**
     * Serves /v1/prediction/{market}/at/{ts} and round/{poolId} on the app backend's routes; the
     * stream is served by [stream].
     */
    fun install(routes: Routes) = routes.apply {
        on("GET", "/v1/prediction/{market}/at/{ts}") { call ->
            val feed = feeds[call.params["market"]] ?: return@on Reply(404, error("not_found"))
            val second = call.params.getValue("ts").toLongOrNull()
            // A quote is published once its second has come.
            if (second == null || second <= 0 || second * 1_000 > System.currentTimeMillis()) Reply(404, error("quote_unavailable"))
            else Reply.ok(buildJsonObject {
                put("schemaVersion", 1); put("feedId", feed.feedId); put("targetTimestamp", second); put("quote", feed.quoteAt(second))
            })
        }
        on("GET", "/v1/prediction/{market}/round/{poolId}") { call ->
            val feed = feeds[call.params["market"]] ?: return@on Reply(404, error("not_found"))
            val poolId = call.params.getValue("poolId").toLongOrNull()
            // A round's terms exist from its start, poolId × 90 s.
            if (poolId == null || poolId <= 0 || poolId * 90_000 > System.currentTimeMillis()) Reply(503, error("pyth_round_unavailable"))
            else Reply.ok(buildJsonObject {
                put("schemaVersion", 1); put("feedId", feed.feedId); put("poolId", poolId)
                put("bandUsd", feed.bandUsd); put("forecastSigmaUsd", feed.forecastSigmaUsd); put("quote", feed.quoteAt(poolId * 90))
            })
        }
    }

    /**
     * The server-sent price stream of GET /v1/prediction/{market}/stream, or null for another path:
     * one price event a second, each with the quote of its second, for [STREAM_SECONDS]; the
     * client then connects again. The events are written ahead and paced out one a second.
     */
    fun stream(method: String, path: String): MockResponse? {
        val market = Regex("/v1/prediction/([^/]+)/stream/?").matchEntire(path)?.groupValues?.get(1) ?: return null
        val feed = feeds[market]
        if (method != "GET" || feed == null) return MockResponse().setResponseCode(404).setBody(error("not_found").toString())
        val startMillis = System.currentTimeMillis()
        val events = (0 until STREAM_SECONDS).map { index ->
            val atMillis = startMillis + index * 1_000L
            val event = buildJsonObject {
                put("schemaVersion", 1); put("feedId", feed.feedId); put("status", "live")
                put("serverTimeMs", atMillis); put("quote", feed.quoteAt(atMillis / 1_000))
            }
            "event: price\ndata: $event\n\n"
        }
        // Every event padded to one length by a leading comment line, so a period's bytes are one event.
        val length = events.maxOf { it.length } + 3
        val body = Buffer()
        events.forEach { body.writeUtf8(":" + " ".repeat(length - it.length - 2) + "\n" + it) }
        return MockResponse().setHeader("Content-Type", "text/event-stream").setHeader("Cache-Control", "no-store")
            .setBody(body).throttleBody(length.toLong(), 1, TimeUnit.SECONDS)
    }

    private const val STREAM_SECONDS = 300

    private fun error(code: String) = buildJsonObject { put("error", code) }
}
