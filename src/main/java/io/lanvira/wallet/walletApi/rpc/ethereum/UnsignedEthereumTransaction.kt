package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * Represents an unsigned Ethereum transaction object.
 */
@Serializable
data class UnsignedEthereumTransaction(
    val from: String? = null,
    val to: String? = null,
    val nonce: @Serializable(with = QuantitySerializer::class) Quantity? = null,
    val gasLimit: @Serializable(with = QuantitySerializer::class) Quantity? = null,
    val gasPrice: @Serializable(with = QuantitySerializer::class) Quantity? = null,
    val data: String? = null,
    val value: @Serializable(with = QuantitySerializer::class) Quantity? = null,
    val chainId: @Serializable(with = QuantitySerializer::class) Quantity? = null,
    val type: Int? = null,
    val maxFeePerGas: @Serializable(with = QuantitySerializer::class) Quantity? = null,
    val maxPriorityFeePerGas: @Serializable(with = QuantitySerializer::class) Quantity? = null,
)
