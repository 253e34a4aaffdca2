package io.lanvira.auth.siwe

import io.lanvira.wallet.WalletClientType
import kotlinx.serialization.Serializable

/**
 * What the sign-in message names: the app's domain and URI, the chain and the wallet signing it.
 */
public data class SiweMessageParams(
    val appDomain: String,
    val appUri: String,
    val chainId: String,
    val walletAddress: String,
)

/**
 * The wallet the user signed with, sent along with the signature.
 */
public data class WalletLoginMetadata(
    val walletClientType: WalletClientType?,
    val connectorType: String?,
)

/**
 * The signed message and signature as the authenticate, link and transfer calls send them.
 */
public data class SiweLoginParams(
    val message: String,
    val signature: String,
    val chainId: String,
    val walletAddress: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null,
)

/**
 * The service's answer to siwe/init: the nonce the message must carry.
 */
@Serializable
public data class GenerateSiweMessageResponse(val nonce: String? = null)

public data class InternalSiweMessage(val nonce: String)

public fun GenerateSiweMessageResponse.toInternalSiweMessage(): InternalSiweMessage? = nonce?.let { InternalSiweMessage(it) }
