package io.lanvira.network

import kotlinx.serialization.Serializable

/**
 * The body of a failed call: error is the message, code the machine-readable reason (for example
 * "account_transfer_required", which comes with transferErrorData).
 */
@Serializable
public data class LanviraHttpErrorResponse(
    val error: String? = null,
    val code: String? = null,
    val transferErrorData: TransferErrorData? = null,
) {
    @Serializable
    public data class TransferErrorData(
        val nonce: String? = null,
        val otherUser: OtherUser? = null,
        val account: Account? = null,
    )

    @Serializable
    public data class OtherUser(
        val embeddedWalletAddress: String? = null,
        val farcasterEmbeddedAddress: String? = null,
        val oAuthUserInfo: Map<String, String?>? = null,
    )

    @Serializable
    public data class Account(
        val displayName: String? = null,
    )
}
