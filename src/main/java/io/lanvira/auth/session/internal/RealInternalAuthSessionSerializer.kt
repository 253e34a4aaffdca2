/*
 * Stores an auth session's four tokens as JSON and reads them back, returning null instead of
 * throwing when a read fails.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import me.tatarka.inject.annotations.Inject
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Inject
internal class RealInternalAuthSessionSerializer : InternalAuthSessionSerializer {
    /**
     * One Json instance serves both serialize and deserializeOrNull, so encoding and decoding
     * always share these settings.
     */
    private val internalAuthSessionSerializer =
        Json {
            prettyPrint = true
            isLenient = true
            // Unknown keys in stored JSON are ignored. Because explicitNulls is off, null token
            // fields are left out on write, and absent nullable fields are read back as null.
            ignoreUnknownKeys = true
            explicitNulls = false
        }

    override fun serialize(internalAuthSession: InternalAuthSession): String {
        val sessionTokens =
            InternalAuthSessionTokens(
                accessToken = internalAuthSession.accessToken,
                refreshToken = internalAuthSession.refreshToken,
                loginMethod = internalAuthSession.loginMethod,
                identityToken = internalAuthSession.identityToken,
            )
        return internalAuthSessionSerializer.encodeToString(sessionTokens)
    }

    override fun deserializeOrNull(json: String): InternalAuthSessionTokens? =
        try {
            internalAuthSessionSerializer.decodeFromString<InternalAuthSessionTokens>(json)
        } catch (e: Exception) {
            null
        }
}
