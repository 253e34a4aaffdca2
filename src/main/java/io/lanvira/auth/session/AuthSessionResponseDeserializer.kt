/*
 * Turns the service's JSON answers into the session and user response types, using one shared Json
 * instance. Each public method is the same decode aimed at a different target. Any exception while
 * decoding, whether from malformed text or a missing required field, becomes null, so the caller
 * learns only that the text did not fit.
 */
package io.lanvira.auth.session

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import me.tatarka.inject.annotations.Inject

/**
 * Reads the service's session and user answers; null when the text is not of that shape.
 */
public interface AuthSessionResponseDeserializer {
    fun deserialize(json: String): RawAuthSessionResponse?

    fun deserializeRawUser(json: String): LanviraUserResponse?

    fun deserializeUser(json: String): RefreshUserResponse?
}

@Inject
public class RealAuthSessionResponseDeserializer : AuthSessionResponseDeserializer {
    @OptIn(ExperimentalSerializationApi::class)
    private val json =
        Json {
            // Leniency and ignored unknown keys let extra or loosely formatted fields through.
            // With explicitNulls off, an absent key for a nullable property decodes as null. The
            // snake-case strategy maps linkedAccounts to linked_accounts.
            isLenient = true
            ignoreUnknownKeys = true
            explicitNulls = false
            namingStrategy = JsonNamingStrategy.SnakeCase
            serializersModule =
                SerializersModule {
                    // An account or MFA kind the SDK does not know is kept as Unknown, then dropped.
                    polymorphic(LinkedAccountResponse::class) {
                        // Without this fallback, an unrecognised type would throw and, through
                        // decodeOrNull, turn the whole answer into null.
                        defaultDeserializer { LinkedAccountResponse.UnknownAccount.serializer() }
                    }
                    polymorphic(MfaMethodResponse::class) {
                        defaultDeserializer { MfaMethodResponse.UnknownMfaMethod.serializer() }
                    }
                }
        }

    override fun deserialize(json: String): RawAuthSessionResponse? = decodeOrNull(json)

    override fun deserializeRawUser(json: String): LanviraUserResponse? = decodeOrNull(json)

    override fun deserializeUser(json: String): RefreshUserResponse? = decodeOrNull(json)

    private inline fun <reified T> decodeOrNull(text: String): T? =
        try {
            json.decodeFromString<T>(text)
        } catch (e: Exception) {
            null
        }
}
