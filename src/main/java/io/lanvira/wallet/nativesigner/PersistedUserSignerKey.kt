package io.lanvira.wallet.nativesigner

import kotlinx.serialization.Serializable

/**
 * Serializable wrapper for persisted user signer keys.
 *
 * @property privateKeyBase64 The Base64-encoded private key.
 * @property expiresAtMs Timestamp when this key expires (milliseconds since epoch)
 */
@Serializable
data class PersistedUserSignerKey(
    val privateKeyBase64: String,
    val expiresAtMs: Long,
)
