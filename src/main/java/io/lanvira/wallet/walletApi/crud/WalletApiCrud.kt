package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.Serializable

/**
 * A new wallet of the Wallet API: its chain ("ethereum" or "solana").
 */
@Serializable
public data class WalletApiCreateRequest(val chainType: String)

/**
 * A wallet as the Wallet API returns it.
 */
@Serializable
public data class WalletApiResponse(
    val id: String,
    val address: String,
    val chainType: String,
    val additionalSigners: List<AdditionalSignerParam>? = null,
)

/**
 * A key besides the owner's that may sign for the wallet, and the policies it is held to.
 */
@Serializable
public data class AdditionalSignerParam(val signerId: String, val overridePolicyIds: List<String>? = null)

@Serializable
public data class WalletApiUpdateWalletRequest(val additionalSigners: List<AdditionalSignerParam>)
