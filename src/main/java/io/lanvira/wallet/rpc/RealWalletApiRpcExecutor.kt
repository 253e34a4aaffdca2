/*
 * Turns wallet-facing Ethereum JSON-RPC calls and Solana signing calls into typed Wallet API
 * requests, sends each one through the injected WalletApiRepository, and maps the reply back to
 * the caller's response type. performEthRpc dispatches on the method string, checks and decodes
 * the positional string params, and builds the matching WalletApiRpcRequest; the three Solana
 * methods first Base64-encode the raw bytes they are given. Every path reads the wallet id from
 * EmbeddedWalletDetails and reports bad input, repository failures and mismatched reply variants
 * as a failed Result. The only shared state is one lenient Json instance, so calls need no
 * particular order.
 */
package io.lanvira.wallet.rpc

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse
import io.lanvira.wallet.walletApi.rpc.ethereum.EthereumTypedDataV4
import io.lanvira.wallet.walletApi.rpc.ethereum.UnsignedEthereumTransaction
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumPersonalSignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSecp256k1SignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTypedDataV4RpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.toWalletApi
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignAndSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignMessageRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignTransactionRpcParams
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Concrete implementation of WalletRpcExecutor that performs real Wallet API RPC calls
 * This bridges the Ethereum and Solana clients to the actual WalletApi repository
 */
@Inject
class RealWalletApiRpcExecutor(
    private val walletApi: WalletApiRepository,
) : WalletRpcExecutor {
    /**
     * Holds a constant name string; nothing in this class reads it.
     */
    companion object {
        const val diQualifierName = "RealWalletApiRPCExecutor"
    }

    /**
     * One parser serves all transaction and typed-data decoding; extra JSON fields are ignored,
     * but a missing required field or a wrong type still throws, and each caller turns that into a
     * failed Result.
     */
    private val jsonParser =
        Json {
            ignoreUnknownKeys = true
        }

    /**
     * Each branch returns its own Result directly, so the when is used as a statement; params are
     * positional strings whose meaning depends on the method.
     */
    override suspend fun performEthRpc(
        request: EthereumRpcRequest,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<EthereumRpcResponse> {
        // Method names are matched exactly and case-sensitively, so "ETH_SIGN" falls through to
        // the unsupported-method failure.
        when (request.method) {
            "eth_sendTransaction" -> {
                // The first param must be the whole transaction as a JSON string; an empty param
                // list fails here before any parsing.
                val txJsonString =
                    request.params.firstOrNull()
                        ?: return Result.failure(
                            EmbeddedWalletException(
                                "eth_sendTransaction requires the transaction JSON string as its first parameter",
                            ),
                        )

                // Decode errors are caught and their message is embedded in the failure, so
                // malformed JSON never escapes as an exception from this branch.
                val transaction =
                    try {
                        jsonParser.decodeFromString<UnsignedEthereumTransaction>(txJsonString)
                    } catch (e: Exception) {
                        return Result.failure(
                            EmbeddedWalletException("Failed to parse transaction JSON for eth_sendTransaction: ${e.message}"),
                        )
                    }
                val walletApiTransaction = transaction.toWalletApi()
                // Chain id precedence is the transaction's own chainId first, then the wallet
                // details' chainId parsed as a decimal Int; e.g. no chainId in the JSON and
                // details "137" gives 137, while details "0x89" gives null from toIntOrNull and
                // the call fails.
                val chainId =
                    transaction.chainId?.number
                        ?: embeddedWalletDetails.chainId?.toIntOrNull()
                        ?: return Result.failure(EmbeddedWalletException("Chain ID is required for eth_sendTransaction"))

                // Only eth_sendTransaction attaches a CAIP-2 chain identifier, derived from the
                // resolved chain id, because broadcasting needs a target network while signing
                // alone does not.
                val caip2 = WalletApiCAIP2.forEip155Chain(chainId)
                val apiTransactionParams =
                    WalletApiRpcRequest.EthereumSendTransaction(
                        params = WalletApiEthereumSendTransactionRpcParams(transaction = walletApiTransaction),
                        caip2 = caip2,
                    )

                // The wallet id is checked after the request is built, so parse and chain-id
                // errors are reported before a missing wallet id.
                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_sendTransaction"))

                // A repository failure is passed through unchanged; a success must be the
                // EthereumSendTransaction variant, and only its transaction hash is returned as
                // the response data.
                return walletApi.rpc(
                    request = apiTransactionParams,
                    walletId = walletId,
                    accessToken = accessToken,
                ).fold(
                    onSuccess = { rpcResponse ->
                        if (rpcResponse is WalletApiRpcResponse.EthereumSendTransaction) {
                            Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = rpcResponse.data.hash,
                                ),
                            )
                        } else {
                            // Guards against the repository replying with a different variant than
                            // was requested, which would otherwise be reported as success with the
                            // wrong data.
                            Result.failure(EmbeddedWalletException("Unexpected response type for eth_sendTransaction"))
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
                )
            }

            "eth_sign" -> {
                // Exactly two params, [address, message], are required; the address is only
                // counted and is neither read nor checked against the wallet.
                if (request.params.size != 2) {
                    return Result.failure(
                        EmbeddedWalletException("eth_sign requires 2 parameters: [address, message]"),
                    )
                }

                val message = request.params[1]
                // The hex check runs before the length check so a non-hex value gets the more
                // specific error message.
                if (!isHexEncoded(message)) {
                    return Result.failure(
                        EmbeddedWalletException("eth_sign requires a hex-encoded message parameter, got: $message"),
                    )
                }
                // 66 is "0x" plus 64 hex digits, i.e. 32 bytes; a 32-byte hash like "0x" followed
                // by 64 hex chars passes, while a short value such as "0x1234" (length 6) fails.
                if (message.length != 66) {
                    return Result.failure(
                        EmbeddedWalletException("eth_sign message parameter must be a 32-byte hex string (66 chars with 0x prefix), got length ${message.length}"),
                    )
                }

                // eth_sign signs a 32-byte hash directly without Ethereum message prefixing
                val params =
                    WalletApiEthereumSecp256k1SignRpcParams(
                        hash = message,
                    )

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_sign"))

                // eth_sign reuses the EthereumSecp256k1Sign request, so it sends the same Wallet
                // API call as secp256k1_sign and differs only in its stricter parameter checks.
                return walletApi.rpc(
                    request = WalletApiRpcRequest.EthereumSecp256k1Sign(params),
                    walletId = walletId,
                    accessToken = accessToken,
                ).fold(
                    onSuccess = { rpcResponse ->
                        if (rpcResponse is WalletApiRpcResponse.EthereumSecp256k1Sign) {
                            Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = rpcResponse.data.signature,
                                ),
                            )
                        } else {
                            Result.failure(EmbeddedWalletException("Unexpected response type for eth_sign"))
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
                )
            }

            "eth_signTransaction" -> {
                // Decodes the transaction exactly as eth_sendTransaction does, but no chain id is
                // resolved or required because no CAIP-2 value is sent for signing only.
                val txJsonString =
                    request.params.firstOrNull()
                        ?: return Result.failure(
                            EmbeddedWalletException(
                                "eth_signTransaction requires the transaction JSON string as its first parameter",
                            ),
                        )

                val transaction =
                    try {
                        jsonParser.decodeFromString<UnsignedEthereumTransaction>(txJsonString)
                    } catch (e: Exception) {
                        return Result.failure(
                            EmbeddedWalletException("Failed to parse transaction JSON for eth_signTransaction: ${e.message}"),
                        )
                    }
                val walletApiTransaction = transaction.toWalletApi()

                val apiTransactionParams =
                    WalletApiRpcRequest.EthereumSignTransaction(
                        params = WalletApiEthereumSignTransactionRpcParams(transaction = walletApiTransaction),
                    )

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_signTransaction"))

                // On success the signed transaction string from the reply becomes the response
                // data; nothing is broadcast by this path.
                return walletApi.rpc(
                    request = apiTransactionParams,
                    walletId = walletId,
                    accessToken = accessToken,
                ).fold(
                    onSuccess = { rpcResponse ->
                        if (rpcResponse is WalletApiRpcResponse.EthereumSignTransaction) {
                            Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = rpcResponse.data.signedTransaction,
                                ),
                            )
                        } else {
                            Result.failure(
                                EmbeddedWalletException("Unexpected response type for eth_signTransaction"),
                            )
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
                )
            }

            "personal_sign" -> {
                // Only the first param is read as the message; any further params, such as an
                // address, are ignored.
                val message =
                    request.params.firstOrNull()
                        ?: return Result.failure(EmbeddedWalletException("personal_sign requires a message parameter"))

                // Encoding is chosen from the message's shape: "0xdeadbeef" becomes HEX with data
                // "deadbeef", while "hello" is sent as UTF8 unchanged; "0xzz" fails the hex test
                // and so is signed as the literal UTF8 text including its prefix.
                val messageEncoding =
                    if (isHexEncoded(message)) {
                        WalletApiEthereumPersonalSignRpcParams.MessageEncoding.HEX
                    } else {
                        WalletApiEthereumPersonalSignRpcParams.MessageEncoding.UTF8
                    }

                // Hex messages are sent without their 0x prefix
                val messageData = if (isHexEncoded(message)) {
                    message.removePrefix("0x")
                } else {
                    message
                }

                val params =
                    WalletApiEthereumPersonalSignRpcParams(
                        message = messageData,
                        encoding = messageEncoding,
                    )

                // personal_sign checks the message before the wallet id, so an empty param list is
                // reported first.
                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))

                // The signature string from the EthereumPersonalSign reply is returned as is.
                return walletApi.rpc(
                    request = WalletApiRpcRequest.EthereumPersonalSign(params),
                    walletId = walletId,
                    accessToken = accessToken,
                ).fold(
                    onSuccess = { rpcResponse ->
                        if (rpcResponse is WalletApiRpcResponse.EthereumPersonalSign) {
                            Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = rpcResponse.data.signature,
                                ),
                            )
                        } else {
                            Result.failure(EmbeddedWalletException("Unexpected response type for personal_sign"))
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
                )
            }

            "secp256k1_sign" -> {
                // Unlike eth_sign, this branch needs only one param and checks that it is hex but
                // not its length, so any 0x-prefixed hex string of any size is forwarded.
                val hash =
                    request.params.firstOrNull()
                        ?: return Result.failure(EmbeddedWalletException("secp256k1_sign requires a hash parameter"))

                if (!isHexEncoded(hash)) {
                    return Result.failure(
                        EmbeddedWalletException("secp256k1_sign requires a hex-encoded hash parameter, got: $hash"),
                    )
                }

                val params =
                    WalletApiEthereumSecp256k1SignRpcParams(
                        hash = hash,
                    )

                // A missing wallet id is reported only after the hash has passed its checks.
                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))

                // Sends the same request type as eth_sign and returns the signature from the
                // EthereumSecp256k1Sign reply.
                return walletApi.rpc(
                    request = WalletApiRpcRequest.EthereumSecp256k1Sign(params),
                    walletId = walletId,
                    accessToken = accessToken,
                ).fold(
                    onSuccess = { rpcResponse ->
                        if (rpcResponse is WalletApiRpcResponse.EthereumSecp256k1Sign) {
                            Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = rpcResponse.data.signature,
                                ),
                            )
                        } else {
                            Result.failure(
                                EmbeddedWalletException("Unexpected response type for secp256k1_sign"),
                            )
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
                )
            }

            "eth_signTypedData_v4" -> {
                // Exactly two params are required, [address, typedData JSON]; the address in the
                // first slot is not read.
                if (request.params.size != 2) {
                    return Result.failure(
                        EmbeddedWalletException(
                            "eth_signTypedData_v4 requires only address and typedData JSON string parameters",
                        ),
                    )
                }

                val typedDataJsonString = request.params[1]

                // The typed-data JSON is decoded into EthereumTypedDataV4 before sending, so
                // structurally invalid typed data fails locally with the parser's message.
                val typedData =
                    try {
                        jsonParser.decodeFromString<EthereumTypedDataV4>(typedDataJsonString)
                    } catch (e: Exception) {
                        return Result.failure(
                            EmbeddedWalletException("Failed to parse typedData JSON for eth_signTypedData_v4: ${e.message}"),
                        )
                    }

                val params =
                    WalletApiEthereumSignTypedDataV4RpcParams(
                        typedData = typedData,
                    )

                val walletId =
                    embeddedWalletDetails.id
                        ?: return Result.failure(
                            EmbeddedWalletException("Wallet ID is required for eth_signTypedData_v4"),
                        )

                // The decoded typed data is sent as a structured object, and the signature from
                // the matching reply variant becomes the response data.
                return walletApi.rpc(
                    request = WalletApiRpcRequest.EthereumSignTypedDataV4(params),
                    walletId = walletId,
                    accessToken = accessToken,
                ).fold(
                    onSuccess = { rpcResponse ->
                        if (rpcResponse is WalletApiRpcResponse.EthereumSignTypedDataV4) {
                            Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = rpcResponse.data.signature,
                                ),
                            )
                        } else {
                            Result.failure(
                                EmbeddedWalletException("Unexpected response type for eth_signTypedData_v4"),
                            )
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
                )
            }

            else -> return Result.failure(EmbeddedWalletException("Unsupported Ethereum RPC method: ${request.method}"))
        }
    }

    /**
     * Signs arbitrary message bytes; an empty array is rejected before encoding or any repository
     * call.
     */
    override suspend fun performSolanaSignMessageRpc(
        message: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignMessageResponse> {
        if (message.isEmpty()) {
            return Result.failure(EmbeddedWalletException("Solana signMessage requires a non-empty message"))
        }

        // Bytes are encoded with the standard padded Base64 alphabet and the BASE64 encoding flag
        // tells the API how to read them; e.g. bytes 1, 2, 3 become "AQID".
        val messageBase64 =
            @OptIn(ExperimentalEncodingApi::class)
            Base64.Default.encode(message)

        val apiParams =
            WalletApiSolanaSignMessageRpcParams(
                message = messageBase64,
                encoding = WalletApiSolanaSignMessageRpcParams.MessageEncoding.BASE64,
            )

        // The wallet id check comes after encoding, so an empty message is reported before a
        // missing id.
        val walletId =
            embeddedWalletDetails.id
                ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))

        return walletApi.rpc(
            request = WalletApiRpcRequest.SolanaSignMessage(apiParams),
            walletId = walletId,
            accessToken = accessToken,
        ).fold(
            onSuccess = { rpcResponse ->
                if (rpcResponse is WalletApiRpcResponse.SolanaSignMessage) {
                    // The signature is returned in whatever string form the Wallet API reply
                    // carries; it is not decoded here.
                    Result.success(
                        SolanaSignMessageResponse(
                            signature = rpcResponse.data.signature,
                        ),
                    )
                } else {
                    Result.failure(EmbeddedWalletException("Unexpected response type for signMessage"))
                }
            },
            onFailure = { error -> Result.failure(error) },
        )
    }

    /**
     * Same flow as message signing, but the transaction params carry no encoding field alongside
     * the Base64 text.
     */
    override suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignTransactionResponse> {
        // An empty transaction fails before any encoding or network call.
        if (transaction.isEmpty()) {
            return Result.failure(EmbeddedWalletException("Solana signTransaction requires a non-empty transaction"))
        }

        val transactionBase64 =
            @OptIn(ExperimentalEncodingApi::class)
            Base64.Default.encode(transaction)

        val apiParams =
            WalletApiSolanaSignTransactionRpcParams(
                transaction = transactionBase64,
            )

        val walletId =
            embeddedWalletDetails.id
                ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))

        // Returns the signed transaction string from the SolanaSignTransaction reply; nothing is
        // broadcast on this path.
        return walletApi.rpc(
            request = WalletApiRpcRequest.SolanaSignTransaction(apiParams),
            walletId = walletId,
            accessToken = accessToken,
        ).fold(
            onSuccess = { rpcResponse ->
                if (rpcResponse is WalletApiRpcResponse.SolanaSignTransaction) {
                    Result.success(
                        SolanaSignTransactionResponse(
                            signedTransaction = rpcResponse.data.signedTransaction,
                        ),
                    )
                } else {
                    Result.failure(EmbeddedWalletException("Unexpected response type for signTransaction"))
                }
            },
            onFailure = { error -> Result.failure(error) },
        )
    }

    /**
     * Signs and broadcasts in one Wallet API call; the target network is given only by the CAIP-2
     * value derived from cluster.
     */
    override suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<SolanaSignAndSendTransactionResponse> {
        if (transaction.isEmpty()) {
            return Result.failure(
                EmbeddedWalletException("Solana signAndSendTransaction requires a non-empty transaction"),
            )
        }

        // The CAIP-2 identifier is computed from the cluster before encoding and sent alongside
        // the params in the request.
        val caip2 = SolanaCluster.caip2(cluster)

        val transactionBase64 =
            @OptIn(ExperimentalEncodingApi::class)
            Base64.Default.encode(transaction)

        val apiParams =
            WalletApiSolanaSignAndSendTransactionRpcParams(
                transaction = transactionBase64,
            )

        val walletId =
            embeddedWalletDetails.id
                ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))

        // The wallet id is checked only after the empty-transaction guard, so an empty array fails
        // first.
        return walletApi.rpc(
            request =
                WalletApiRpcRequest.SolanaSignAndSendTransaction(
                    params = apiParams,
                    caip2 = caip2,
                ),
            walletId = walletId,
            accessToken = accessToken,
        ).fold(
            onSuccess = { rpcResponse ->
                if (rpcResponse is WalletApiRpcResponse.SolanaSignAndSendTransaction) {
                    // The reply's hash is exposed as the signature and the reply's own caip2 as
                    // the chain, so the reported chain comes from the API rather than from the
                    // requested cluster.
                    Result.success(
                        SolanaSignAndSendTransactionResponse(
                            signature = rpcResponse.data.hash,
                            chain = rpcResponse.data.caip2,
                        ),
                    )
                } else {
                    Result.failure(
                        EmbeddedWalletException("Unexpected response type for signAndSendTransaction"),
                    )
                }
            },
            onFailure = { error -> Result.failure(error) },
        )
    }

    /**
     * Validates that a string is a proper hex-encoded value with 0x prefix.
     */
    private fun isHexEncoded(value: String): Boolean {
        // Requires a lowercase "0x" prefix and only hex digits after it: "0X12" is false, "0xabc"
        // is true despite its odd length, and "0x" alone is true because all() on an empty string
        // returns true.
        return value.startsWith("0x") &&
            value.substring(2).all { it.isDigit() || (it in 'a'..'f') || (it in 'A'..'F') }
    }
}
