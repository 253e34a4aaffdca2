package io.lanvira.wallet.solana

/**
 * Configuration options for sending Solana transactions.
 *
 * @property skipPreflight Skip preflight transaction checks. When true, RPC node will not simulate
 *                        the transaction before sending. Default: null
 * @property preflightCommitment Commitment level to use for preflight simulation.
 *                              Options: "processed", "confirmed", "finalized". Default: null
 * @property maxRetries Maximum number of times the RPC node should retry sending the transaction.
 *                     Default: null
 * @property minContextSlot The minimum slot that the request can be evaluated at.
 *                         Default: null
 */
data class SendOptions(
    val skipPreflight: Boolean? = null,
    val preflightCommitment: String? = null,
    val maxRetries: Int? = null,
    val minContextSlot: Long? = null,
)
