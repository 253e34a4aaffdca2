// Stands in for the Panta prediction markets API that the app's backend serves under /v1/panta/ on
// 127.0.0.1:8787 (data.PantaPredictionClient): the market list, one market and a wallet's
// positions, served by MarketBackend's server. Every call needs a bearer token. Markets and
// positions come from panta-markets.json.
package eleven.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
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
     * Serves /v1/panta/ on the app backend's routes.
     */
    fun install(routes: Routes) = routes.apply {
        on("GET", "/v1/panta/markets") { call ->
            authorized(call) ?: run {
                val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 20) ?: 20
                val status = call.query["status"]
                Reply.ok(buildJsonObject { put("items", JsonArray(markets.filter { status == null || it.text("phase") == status }.take(limit))) })
            }
        }
        on("GET", "/v1/panta/markets/{marketId}") { call ->
            authorized(call) ?: (markets.firstOrNull { it.text("marketId") == call.params["marketId"] }?.let { Reply.ok(it) }
                ?: Reply(404, error("market_not_found")))
        }
        on("GET", "/v1/panta/positions") { call ->
            val wallet = call.query["wallet"]
            authorized(call) ?: if (wallet.isNullOrEmpty()) Reply(400, error("wallet_required"))
            else Reply.ok(buildJsonObject {
                put("wallet", wallet)
                put("positions", data.getValue("positions").jsonObject[wallet] ?: JsonArray(emptyList()))
            })
        }
    }

    /** Null for a call with a bearer token, else the 401 answer. */
    private fun authorized(call: Call): Reply? {
        val header = call.header("Authorization")
        val token = header?.removePrefix("Bearer ")?.trim()
        return if (token.isNullOrEmpty() || token == header) Reply(401, error("unauthorized")) else null
    }

    private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content

    private fun error(code: String) = buildJsonObject { put("error", code) }
}
