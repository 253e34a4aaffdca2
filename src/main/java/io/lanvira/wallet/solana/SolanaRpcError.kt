/*
 * Holds an error's integer code and message as a kotlinx-serializable type visible only within its
 * own file.
 */
package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable

@Serializable
private data class SolanaRpcError(
    val code: Int,
    val message: String,
)
