/*
 * Models what a Wallet API request's authorization signature covers and produces its canonical
 * bytes. The payload is encoded to a JSON tree and then rewritten with sorted object keys and no
 * whitespace, so equal payloads always yield the same bytes to sign. The repository interface
 * lists the Wallet API calls for TEE wallets: create, get, update, RPC and transaction history.
 */
package io.lanvira.wallet.walletApi

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import me.tatarka.inject.annotations.Inject

/**
 * What a Wallet API request's authorization signature covers.
 */
@Serializable
public data class WalletApiPayload<T>(
    val version: Int,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: T,
)

/**
 * Encodes a value as canonical JSON (keys sorted, no whitespace), so the same value always gives
 * the same signed bytes.
 */
public interface JsonCanonicalizer {
    /**
     * Failures come back inside the Result instead of being thrown.
     */
    fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray>
}

@Inject
public class RealJsonCanonicalizer : JsonCanonicalizer {
    /**
     * With explicitNulls off, null properties are left out of the element, so an optional field
     * that is null and one that is absent encode the same way.
     */
    private val json = Json { explicitNulls = false }

    /**
     * runCatching turns any serialization exception into a failed Result.
     */
    override fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray> =
        runCatching { canonical(json.encodeToJsonElement(serializer, value)).encodeToByteArray() }

    /**
     * Objects sort their entries by key at every depth, while arrays keep their order; for example
     * {"b":1,"a":[2,null]} becomes {"a":[2,null],"b":1}. Keys go through JsonPrimitive so they are
     * quoted and escaped like string values.
     */
    private fun canonical(element: JsonElement): String =
        when (element) {
            is JsonObject ->
                element.entries.sortedBy { it.key }
                    .joinToString(",", "{", "}") { (key, value) -> JsonPrimitive(key).toString() + ":" + canonical(value) }
            is JsonArray -> element.joinToString(",", "[", "]") { canonical(it) }
            // JsonNull is itself a JsonPrimitive, so this branch catches it first; both paths
            // write the literal null.
            JsonNull -> "null"
            is JsonPrimitive -> element.toString()
        }
}

/**
 * The service's Wallet API for wallets whose key it keeps (the TEE stack), RealWalletApiRepository.
 */
public interface WalletApiRepository {
    /**
     * The token authorizes the call; the Result holds the created wallet, whose address the TEE
     * creator returns.
     */
    suspend fun createWallet(request: io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest, token: String): Result<io.lanvira.wallet.walletApi.crud.WalletApiResponse>

    suspend fun getWallet(walletId: String, token: String): Result<io.lanvira.wallet.walletApi.crud.WalletApiResponse>

    suspend fun updateWallet(
        walletId: String,
        request: io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest,
        authToken: String,
    ): Result<io.lanvira.wallet.walletApi.crud.WalletApiResponse>

    /**
     * Runs a signing call on the service's copy of the wallet's key, addressed by walletId.
     */
    suspend fun rpc(
        request: io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest,
        walletId: String,
        accessToken: String,
    ): Result<io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse>

    /**
     * Takes the same filter and page parameters as the public history call and returns the
     * service's raw response.
     */
    suspend fun getTransactions(
        walletId: String,
        params: io.lanvira.wallet.transactions.GetTransactionsParams<out io.lanvira.wallet.transactions.TransactionChain>,
        accessToken: String,
    ): Result<io.lanvira.wallet.walletApi.transactions.TransactionsApiResponse>
}
