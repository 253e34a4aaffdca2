package io.lanvira.auth

/**
 * Metadata describing a conflicting user. Every field is nullable because any combination of
 * them may be absent.
 *
 * @property embeddedWalletAddress Embedded wallet address of the conflicting user, or `null` if
 *   absent.
 * @property farcasterEmbeddedAddress Farcaster embedded address of the conflicting user, or
 *   `null` if absent.
 * @property displayName Display name of the conflicting user, or `null` if absent.
 * @property oAuthUserInfo OAuth user info of the conflicting user, or `null` if absent.
 */
data class ConflictingUserMetadata(
    val embeddedWalletAddress: String?,
    val farcasterEmbeddedAddress: String?,
    val displayName: String?,
    val oAuthUserInfo: Map<String, String?>?,
)
