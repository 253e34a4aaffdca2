/*
 * Models the JSON bodies of a wallet rpc call and its answer as two sealed hierarchies whose
 * subclass is chosen by the "method" field instead of kotlinx's default "type" discriminator. Each
 * request subclass has a response subclass under the same serial name, so sending
 * EthereumSignTransaction means decoding EthereumSignTransaction carrying a SignedTransaction. The
 * params types come from the ethereum and solana packages. Only the two calls that broadcast a
 * transaction also carry a caip2 chain id. Answers reuse three payload shapes: Signature,
 * SignedTransaction and Hash.
 */
package io.lanvira.wallet.walletApi.rpc

import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumPersonalSignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSecp256k1SignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTypedDataV4RpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignAndSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignMessageRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignTransactionRpcParams
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A call of POST wallets/{walletId}/rpc, named by its "method".
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("method")
public sealed class WalletApiRpcRequest {
    /**
     * Encoded as {"method":"eth_sendTransaction","params":{...},"caip2":"..."}, where caip2 names
     * the chain, e.g. "eip155:1" from WalletApiCAIP2.forEip155Chain(1).
     */
    @Serializable
    @SerialName("eth_sendTransaction")
    public data class EthereumSendTransaction(val params: WalletApiEthereumSendTransactionRpcParams, val caip2: String) : WalletApiRpcRequest()

    /**
     * The hash is sent exactly as given; nothing here hashes or prefixes it.
     */
    @Serializable
    @SerialName("secp256k1_sign")
    public data class EthereumSecp256k1Sign(val params: WalletApiEthereumSecp256k1SignRpcParams) : WalletApiRpcRequest()

    @Serializable
    @SerialName("eth_signTransaction")
    public data class EthereumSignTransaction(val params: WalletApiEthereumSignTransactionRpcParams) : WalletApiRpcRequest()

    @Serializable
    @SerialName("personal_sign")
    public data class EthereumPersonalSign(val params: WalletApiEthereumPersonalSignRpcParams) : WalletApiRpcRequest()

    @Serializable
    @SerialName("eth_signTypedData_v4")
    public data class EthereumSignTypedDataV4(val params: WalletApiEthereumSignTypedDataV4RpcParams) : WalletApiRpcRequest()

    /**
     * Serial names must stay unique within the sealed class, because kotlinx.serialization rejects
     * duplicates when it builds the serializer.
     */
    @Serializable
    @SerialName("signMessage")
    public data class SolanaSignMessage(val params: WalletApiSolanaSignMessageRpcParams) : WalletApiRpcRequest()

    @Serializable
    @SerialName("signTransaction")
    public data class SolanaSignTransaction(val params: WalletApiSolanaSignTransactionRpcParams) : WalletApiRpcRequest()

    /**
     * The Solana counterpart of EthereumSendTransaction, and the only other request that needs a
     * caip2.
     */
    @Serializable
    @SerialName("signAndSendTransaction")
    public data class SolanaSignAndSendTransaction(val params: WalletApiSolanaSignAndSendTransactionRpcParams, val caip2: String) : WalletApiRpcRequest()
}

/**
 * The answer of a wallet rpc call, of the same "method" as its request.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("method")
public sealed class WalletApiRpcResponse {
    /**
     * These payload classes don't extend WalletApiRpcResponse, so they need no serial name and
     * appear only as a subclass's "data" field.
     */
    @Serializable
    public data class Signature(val signature: String)

    @Serializable
    public data class SignedTransaction(val signedTransaction: String)

    /**
     * Returned by the two sending calls: the transaction hash plus the chain it went to.
     */
    @Serializable
    public data class Hash(val hash: String, val caip2: String)

    /**
     * Chosen when the answer's "method" is eth_sendTransaction; the Hash sits under "data".
     */
    @Serializable
    @SerialName("eth_sendTransaction")
    public data class EthereumSendTransaction(val data: Hash) : WalletApiRpcResponse()

    @Serializable
    @SerialName("secp256k1_sign")
    public data class EthereumSecp256k1Sign(val data: Signature) : WalletApiRpcResponse()

    @Serializable
    @SerialName("eth_signTransaction")
    public data class EthereumSignTransaction(val data: SignedTransaction) : WalletApiRpcResponse()

    @Serializable
    @SerialName("personal_sign")
    public data class EthereumPersonalSign(val data: Signature) : WalletApiRpcResponse()

    @Serializable
    @SerialName("eth_signTypedData_v4")
    public data class EthereumSignTypedDataV4(val data: Signature) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signMessage")
    public data class SolanaSignMessage(val data: Signature) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signTransaction")
    public data class SolanaSignTransaction(val data: SignedTransaction) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signAndSendTransaction")
    public data class SolanaSignAndSendTransaction(val data: Hash) : WalletApiRpcResponse()
}
