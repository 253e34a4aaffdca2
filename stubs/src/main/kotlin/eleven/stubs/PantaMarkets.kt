// Stands in for the Panta prediction markets API that the app's backend serves under /v1/panta/ on
// 127.0.0.1:8787 (data.PantaPredictionClient): the market list, one market and a wallet's
// positions. Every call needs a bearer token. Markets and positions come from panta-markets.json.
package eleven.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object PantaMarkets {
    private val data: JsonObject by lazy {
        Json.parseToJsonElement(PantaMarkets::class.java.getResource("/eleven/stubs/panta-markets.json")!!.readText()).jsonObject
    }
    private val markets: List<JsonObject> get() = data.getValue("markets").jsonArray.map { it.jsonObject }

    /**
     * Serves /v1/panta/ on the app backend's server.
     */
    fun install(server: HttpServer) {
        server.createContext("/v1/panta/") { exchange -> exchange.use { answer(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/panta/").trimEnd('/')
        val query = queryOf(exchange)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        when {
            exchange.requestMethod != "GET" -> exchange.sendJson(405, error("method_not_allowed"))
            token.isNullOrEmpty() || token == exchange.requestHeaders.getFirst("Authorization") ->
                exchange.sendJson(401, error("unauthorized"))
            path == "markets" -> {
                val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 20) ?: 20
                val status = query["status"]
                val items = markets.filter { status == null || it.text("phase") == status }.take(limit)
                exchange.sendJson(200, buildJsonObject { put("items", JsonArray(items)) })
            }
            path.startsWith("markets/") -> {
                val market = markets.firstOrNull { it.text("marketId") == path.removePrefix("markets/") }
                if (market == null) exchange.sendJson(404, error("market_not_found")) else exchange.sendJson(200, market)
            }
            path == "positions" -> {
                val wallet = query["wallet"]
                if (wallet.isNullOrEmpty()) exchange.sendJson(400, error("wallet_required"))
                else exchange.sendJson(200, buildJsonObject {
                    put("wallet", wallet)
                    put("positions", data.getValue("positions").jsonObject[wallet] ?: JsonArray(emptyList()))
                })
            }
            else -> exchange.sendJson(404, error("not_found"))
        }
    }

    private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content

    private fun error(code: String) = buildJsonObject { put("error", code) }
}

internal fun queryOf(exchange: HttpExchange): Map<String, String> =
    exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

/**
 * Answers with a JSON body.
 */
internal fun HttpExchange.sendJson(status: Int, body: JsonElement) {
    val bytes = body.toString().encodeToByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}
