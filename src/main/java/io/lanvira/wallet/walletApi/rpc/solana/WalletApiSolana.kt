/*
 * Models the Solana rpc params for WalletApiRpcRequest; messages and transactions travel as base64
 * strings.
 */
package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class WalletApiSolanaSignMessageRpcParams(val message: String, val encoding: MessageEncoding) {
    @Serializable
    public enum class MessageEncoding {
        /**
         * This is the only encoding, so callers must base64-encode the message bytes first.
         */
        @SerialName("base64")
        BASE64,
    }
}

/**
 * A serialized transaction, in base64.
 */
@Serializable
public data class WalletApiSolanaSignTransactionRpcParams(val transaction: String)

@Serializable
public data class WalletApiSolanaSignAndSendTransactionRpcParams(val transaction: String)
