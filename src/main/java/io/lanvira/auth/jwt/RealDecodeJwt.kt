/*
 * Splits a JWT on dots, turns the first two segments from Base64url into JSON objects and keeps
 * their primitive-valued fields, while the third segment is stored as the raw string. Decoding and
 * parsing errors propagate to the caller.
 */
package io.lanvira.auth.jwt

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import me.tatarka.inject.annotations.Inject

@Inject
class RealDecodeJwt(): DecodeJwt {

    private val json by lazy { Json { ignoreUnknownKeys = true } }

    override fun invoke(jwtToken: String): Jwt {
        val parts = jwtToken.split(".")

        // Any other count, such as a token missing a dot, is rejected before decoding.
        if (parts.size != 3) {
            throw IllegalArgumentException("Invalid JWT format: expected 3 parts")
        }

        val header = decodeJWTPart(parts[0])
        val claims = decodeJWTPart(parts[1])
        val signature = parts[2]

        return Jwt(header = header, claims = claims, signature = signature)
    }

    /**
     * Padding rounds the length up to a multiple of four: length 10 gives (4 - 2) % 4 = 2 '='
     * characters, while length 8 gets none.
     */
    private fun decodeJWTPart(base64UrlPart: String): Map<String, JsonPrimitive> {
        // Add padding if necessary for base64 decoding
        val base64Part = base64UrlPart
            .replace('-', '+')  // Convert URL-safe base64 to standard base64
            .replace('_', '/')  // Convert URL-safe base64 to standard base64
            .padEnd(
                base64UrlPart.length + (4 - base64UrlPart.length % 4) % 4,
                '='
            ) // Add padding

        val jsonBytes = Base64.decode(base64Part)
        val jsonString = jsonBytes.decodeToString()
        val jsonElement: JsonElement = json.parseToJsonElement(jsonString)

        return if (jsonElement is JsonObject) {
            // Array and object values are dropped, so such claims never reach Jwt.
            jsonElement.mapNotNull { (key, value) ->
                if (value is JsonPrimitive) {
                    key to value
                } else {
                    null
                }
            }.toMap()
        } else {
            // A top-level JSON array or primitive yields an empty map rather than an error.
            emptyMap()
        }
    }
}
