// Stands in for the prediction price feeds the app's backend serves under /v1/prediction/ on
// 127.0.0.1:8787 (data.PredictionPythClient): per market (eth, btc) a server-sent price stream, the
// quote at a second (at/{ts}) and a 90-second round's terms (round/{poolId}). Prices move with time
// as a sum of waves with a little noise, so the stream, the quotes and the round anchors agree.
// The markets' feed ids, prices and round terms come from prediction-feeds.json.
package eleven.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.util.Locale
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
     * Serves /v1/prediction/ on the app backend's server.
     */
    fun install(server: HttpServer) {
        server.createContext("/v1/prediction/") { exchange -> exchange.use { answer(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/v1/prediction/").trimEnd('/').split('/')
        val feed = feeds[parts[0]]
        val nowMillis = System.currentTimeMillis()
        when {
            exchange.requestMethod != "GET" || feed == null -> exchange.sendJson(404, error("not_found"))
            parts.size == 2 && parts[1] == "stream" -> stream(exchange, feed)
            parts.size == 3 && parts[1] == "at" -> {
                val second = parts[2].toLongOrNull()
                // A quote is published once its second has come.
                if (second == null || second <= 0 || second * 1_000 > nowMillis) exchange.sendJson(404, error("quote_unavailable"))
                else exchange.sendJson(200, buildJsonObject {
                    put("schemaVersion", 1); put("feedId", feed.feedId); put("targetTimestamp", second); put("quote", feed.quoteAt(second))
                })
            }
            parts.size == 3 && parts[1] == "round" -> {
                val poolId = parts[2].toLongOrNull()
                // A round's terms exist from its start, poolId × 90 s.
                if (poolId == null || poolId <= 0 || poolId * 90_000 > nowMillis) exchange.sendJson(503, error("pyth_round_unavailable"))
                else exchange.sendJson(200, buildJsonObject {
                    put("schemaVersion", 1); put("feedId", feed.feedId); put("poolId", poolId)
                    put("bandUsd", feed.bandUsd); put("forecastSigmaUsd", feed.forecastSigmaUsd); put("quote", feed.quoteAt(poolId * 90))
                })
            }
            else -> exchange.sendJson(404, error("not_found"))
        }
    }

    /**
     * One price event a second, each with the quote of the current second, until the client leaves.
     */
    private fun stream(exchange: HttpExchange, feed: Feed) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.responseHeaders.add("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        try {
            while (true) {
                val nowMillis = System.currentTimeMillis()
                val event = buildJsonObject {
                    put("schemaVersion", 1); put("feedId", feed.feedId); put("status", "live")
                    put("serverTimeMs", nowMillis); put("quote", feed.quoteAt(nowMillis / 1_000))
                }
                out.write("event: price\ndata: $event\n\n".encodeToByteArray())
                out.flush()
                Thread.sleep(1_000 - nowMillis % 1_000)
            }
        } catch (_: IOException) {
            // The client closed the stream.
        } catch (_: InterruptedException) {
        }
    }

    private fun error(code: String) = buildJsonObject { put("error", code) }
}
