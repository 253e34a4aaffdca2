// Stands in for the community services of the app's own backend at 127.0.0.1:8787 (served by
// MarketBackend's server), all with a bearer token: the community token mint check (GET
// /v1/community-tokens/{mint}/validate: valid for the mints in community-tokens.json, 404 for any
// other) and the live chat of room spxtr (GET /v1/community-chat/spxtr/messages[?after=cursor],
// POST …/messages {"text"}, POST …/join, DELETE …/messages/mine). A token may post once it has
// joined; its author name is the token's user (the token less a "session-" prefix). Messages live
// in memory. Test-only: POST /test/community-chat/fail/{n} makes the next n chat calls answer 503.
package eleven.stubs

import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object CommunityBackend {
    private class Message(val id: Long, val token: String, val text: String, val at: Instant)

    private const val ROOM = "/v1/community-chat/spxtr"
    private val NO_STORE = mapOf("Cache-Control" to "no-store")
    private val mints: Set<String> by lazy {
        val text = CommunityBackend::class.java.getResource("/eleven/stubs/community-tokens.json")!!.readText()
        Json.parseToJsonElement(text).jsonObject.getValue("mints").jsonArray.map { it.jsonPrimitive.content }.toSet()
    }
    private val messages = mutableListOf<Message>()
    private val joined = mutableSetOf<String>()
    private var deletionVersion = 0
    private val failures = AtomicInteger()

    fun install(routes: Routes) = routes.apply {
        on("GET", "/v1/community-tokens/{mint}/validate") { call ->
            val mint = call.params.getValue("mint")
            when {
                token(call) == null -> Reply.error(401, "unauthorized", "Sign in again.")
                mint !in mints -> Reply.error(404, "unknown_mint", "Not a community token.")
                else -> Reply(200, buildJsonObject {
                    put("schemaVersion", 1); put("network", "solana-mainnet"); put("mintAddress", mint); put("valid", true)
                }, NO_STORE)
            }
        }
        on("GET", "$ROOM/messages") { call -> chat(call) { token -> page(token, call.query["after"]?.toLong()) } }
        on("POST", "$ROOM/messages") { call ->
            chat(call) { token ->
                val text = Json.parseToJsonElement(call.body).jsonObject["text"]?.jsonPrimitive?.content?.trim().orEmpty()
                when {
                    token !in joined -> Reply(403, buildJsonObject { put("error", "chat_join_required") })
                    text.isEmpty() || text.length > 500 -> Reply(400, buildJsonObject { put("error", "invalid_message") })
                    else -> {
                        val message = synchronized(messages) { Message((messages.lastOrNull()?.id ?: 0) + 1, token, text, Instant.now()).also { messages += it } }
                        envelope { put("message", json(message, token)) }
                    }
                }
            }
        }
        on("POST", "$ROOM/join") { call -> chat(call) { token -> synchronized(messages) { joined += token }; envelope { put("canPost", true) } } }
        on("DELETE", "$ROOM/messages/mine") { call ->
            chat(call) { token ->
                val removed = synchronized(messages) {
                    messages.count { it.token == token }.also { count -> messages.removeAll { it.token == token }; joined -= token; if (count > 0) deletionVersion++ }
                }
                envelope { put("deletedCount", removed) }
            }
        }
        on("POST", "/test/community-chat/fail/{n}") { call -> failures.set(call.params.getValue("n").toInt()); Reply.ok() }
    }

    private fun token(call: Call): String? =
        call.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }

    private fun chat(call: Call, answer: (String) -> Reply): Reply {
        if (failures.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) return Reply(503, buildJsonObject { put("error", "unavailable") })
        return answer(token(call) ?: return Reply(401, buildJsonObject { put("error", "unauthorized") }))
    }

    private fun envelope(fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        Reply(200, buildJsonObject { put("schemaVersion", 1); put("roomId", "spxtr"); fill() }, NO_STORE)

    private fun page(token: String, after: Long?): Reply {
        val (rows, canPost, version) = synchronized(messages) {
            Triple(messages.filter { after == null || it.id > after }.take(50), token in joined, deletionVersion)
        }
        return envelope {
            put("messages", JsonArray(rows.map { json(it, token) }))
            put("canPost", canPost)
            put("deletionVersion", version)
            put("nextCursor", (rows.lastOrNull()?.id ?: after ?: 0).toString())
        }
    }

    private fun json(message: Message, token: String): JsonObject = buildJsonObject {
        put("id", message.id.toString())
        put("authorName", message.token.removePrefix("session-").take(64))
        put("text", message.text)
        put("createdAt", message.at.toString())
        put("isMine", message.token == token)
    }
}
