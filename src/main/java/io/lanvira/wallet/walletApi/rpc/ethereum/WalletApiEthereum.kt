/*
 * Turns Ethereum values into the hex-string form the Wallet API takes, and models the params of
 * each Ethereum rpc method. Quantity wraps a BigInteger. QuantitySerializer writes it as "0x" plus
 * lowercase hex and reads either that form or a decimal string. toWalletApi copies an
 * UnsignedEthereumTransaction field by field into WalletApiEthereumTransaction, hexing each
 * Quantity the same way, and the params classes wrap the result for WalletApiRpcRequest.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import java.math.BigInteger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/**
 * An Ethereum quantity (wei, gas, nonce, chain id).
 */
public data class Quantity(val number: BigInteger)

/**
 * A quantity as JSON-RPC writes it: "0x"-prefixed hex; a decimal string is read too.
 */
public object QuantitySerializer : KSerializer<Quantity> {
    /**
     * A STRING primitive, so a quantity is a quoted JSON string rather than a number.
     */
    override val descriptor = PrimitiveSerialDescriptor("Quantity", PrimitiveKind.STRING)

    /**
     * 255 serializes as "0xff" and zero as "0x0": lowercase digits with no leading zeros.
     */
    override fun serialize(encoder: Encoder, value: Quantity) = encoder.encodeString("0x" + value.number.toString(16))

    /**
     * Only a lowercase "0x" selects hex. "0xff" and "255" both decode to 255, while "0XFF" takes
     * the decimal branch and throws NumberFormatException.
     */
    override fun deserialize(decoder: Decoder): Quantity =
        decoder.decodeString().let { if (it.startsWith("0x")) Quantity(BigInteger(it.drop(2), 16)) else Quantity(BigInteger(it)) }
}

public object WalletApiCAIP2 {
    /**
     * Uses the number's own toString, so 137 gives "eip155:137" but 1.0 would give "eip155:1.0".
     */
    fun forEip155Chain(chainId: Number): String = "eip155:$chainId"
}

/**
 * A transaction as the Wallet API takes it: quantities in hex.
 */
@Serializable
public data class WalletApiEthereumTransaction(
    val from: String? = null,
    val to: String? = null,
    val nonce: String? = null,
    val gasLimit: String? = null,
    val gasPrice: String? = null,
    val data: String? = null,
    val value: String? = null,
    val chainId: String? = null,
    val type: Int? = null,
    val maxFeePerGas: String? = null,
    val maxPriorityFeePerGas: String? = null,
)

public fun UnsignedEthereumTransaction.toWalletApi(): WalletApiEthereumTransaction {
    /**
     * The same hex form as QuantitySerializer; a null quantity stays null.
     */
    fun Quantity?.hex() = this?.let { "0x" + it.number.toString(16) }
    /**
     * The arguments are positional in WalletApiEthereumTransaction's constructor order; from, to,
     * data and type pass through unchanged.
     */
    return WalletApiEthereumTransaction(
        from, to, nonce.hex(), gasLimit.hex(), gasPrice.hex(), data, value.hex(), chainId.hex(), type, maxFeePerGas.hex(), maxPriorityFeePerGas.hex(),
    )
}

@Serializable
public data class WalletApiEthereumSendTransactionRpcParams(val transaction: WalletApiEthereumTransaction)

@Serializable
public data class WalletApiEthereumSignTransactionRpcParams(val transaction: WalletApiEthereumTransaction)

@Serializable
public data class WalletApiEthereumSecp256k1SignRpcParams(val hash: String)

/**
 * The encoding tells the API whether message is hex or plain utf-8 text.
 */
@Serializable
public data class WalletApiEthereumPersonalSignRpcParams(val message: String, val encoding: MessageEncoding) {
    @Serializable
    public enum class MessageEncoding {
        @SerialName("hex")
        HEX,

        @SerialName("utf-8")
        UTF8,
    }
}

/**
 * EIP-712 typed data (eth_signTypedData_v4).
 */
@Serializable
public data class EthereumTypedDataV4(
    val types: Map<String, List<Field>>,
    val primaryType: String,
    val domain: Map<String, JsonElement>,
    val message: Map<String, JsonElement>,
) {
    /**
     * One member of an EIP-712 struct, e.g. {"name":"to","type":"address"}. The types map gives
     * each struct name its ordered members.
     */
    @Serializable
    public data class Field(val name: String, val type: String)
}

@Serializable
public data class WalletApiEthereumSignTypedDataV4RpcParams(val typedData: EthereumTypedDataV4)
