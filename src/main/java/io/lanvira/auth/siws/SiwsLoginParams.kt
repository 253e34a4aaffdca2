package io.lanvira.auth.siws

import io.lanvira.wallet.WalletClientType

/**
 * Internal model for SIWS login parameters.
 */
internal data class SiwsLoginParams(
    val message: String,
    val signature: String,
    val walletAddress: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null,
)
