package io.lanvira.auth.siws

import kotlinx.serialization.Serializable

/**
 * What the Solana sign-in message names: the app's domain and URI and the wallet signing it.
 */
public data class SiwsMessageParams(
    val appDomain: String,
    val appUri: String,
    val walletAddress: String,
)

/**
 * The service's answer to siws/init: the nonce the message must carry.
 */
@Serializable
public data class GenerateSiwsMessageResponse(val nonce: String? = null)

public data class InternalSiwsMessage(val nonce: String)

public fun GenerateSiwsMessageResponse.toInternalSiwsMessage(): InternalSiwsMessage? = nonce?.let { InternalSiwsMessage(it) }
