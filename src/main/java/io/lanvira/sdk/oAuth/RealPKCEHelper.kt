/*
 * Produces PKCE values: a random verifier from 32 SecureRandom bytes, encoded as unpadded URL-safe
 * Base64, and a challenge that is the SHA-256 of that verifier's UTF-8 bytes, encoded the same
 * way.
 */
package io.lanvira.sdk.oAuth

import io.lanvira.auth.oAuth.PKCEHelper
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Production implementation of PKCE (Proof Key for Code Exchange) helper.
 * Uses cryptographically secure random generation and SHA-256 hashing.
 */
internal class RealPKCEHelper : PKCEHelper {

    private companion object {
        const val CODE_VERIFIER_BYTE_LENGTH = 32
    }

    override fun generateCodeVerifier(): String {
        val bytes = ByteArray(CODE_VERIFIER_BYTE_LENGTH)
        SecureRandom().nextBytes(bytes)
        // 32 bytes encode to 43 characters, within the 43 to 128 range PKCE allows for a verifier.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    override fun generateStateCode() : String {
        return generateCodeVerifier()
    }

    override fun deriveCodeChallenge(codeVerifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(codeVerifier.toByteArray(Charsets.UTF_8))
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
    }
}
