package io.lanvira.wallet.walletApi

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import me.tatarka.inject.annotations.Inject

/**
 * What a Wallet API request's authorization signature covers.
 */
@Serializable
public data class WalletApiPayload<T>(
    val version: Int,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: T,
)

/**
 * Encodes a value as canonical JSON (keys sorted, no whitespace), so the same value always gives
 * the same signed bytes.
 */
public interface JsonCanonicalizer {
    fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray>
}

@Inject
public class RealJsonCanonicalizer : JsonCanonicalizer {
    private val json = Json { explicitNulls = false }

    override fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray> =
        runCatching { canonical(json.encodeToJsonElement(serializer, value)).encodeToByteArray() }

    private fun canonical(element: JsonElement): String =
        when (element) {
            is JsonObject ->
                element.entries.sortedBy { it.key }
                    .joinToString(",", "{", "}") { (key, value) -> JsonPrimitive(key).toString() + ":" + canonical(value) }
            is JsonArray -> element.joinToString(",", "[", "]") { canonical(it) }
            JsonNull -> "null"
            is JsonPrimitive -> element.toString()
        }
}
