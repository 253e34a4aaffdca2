/*
 * Submits a signed Solana transaction to an RPC node and returns the node's `result` string. The
 * client builds a JSON-RPC `sendTransaction` body, posts it through the wrapper, and turns the
 * reply into a `Result`. Transport failures pass through unchanged, and node errors become wallet
 * exceptions.
 */
package io.lanvira.wallet.solana

import io.lanvira.logging.LanviraLogger
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import io.lanvira.wallet.EmbeddedWalletException
import kotlin.random.Random
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.tatarka.inject.annotations.Inject

/**
 * Production Solana RPC client that sends JSON-RPC 2.0 requests through [KtorWrapper].
 *
 * Routes the `sendTransaction` request through [KtorWrapper] so it inherits its network-state
 * check and standard error mapping.
 *
 * Returns [Result.failure] with an [EmbeddedWalletException] when the node returns a JSON-RPC
 * error object or omits the `result` field.
 */
@Inject
class RealSolanaRpcClient(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
) : SolanaRpcClient {
    @Suppress("detekt:ReturnCount")
    override suspend fun sendTransaction(
        signedTransaction: String,
        cluster: SolanaCluster,
        rpcUrl: String?,
        sendOptions: SendOptions?,
    ): Result<String> {
        lanviraLogger.internal("Handling Solana JSON-RPC request: sendTransaction")

        // Each call draws a fresh random id, and the reply's id is not compared against it here.
        val requestId = Random.nextLong().toString()
        // An explicit `rpcUrl` overrides the cluster's default endpoint.
        val url = rpcUrl ?: SolanaCluster.rpcUrl(cluster)
        val requestBody = SolanaRpcRequest(
            method = "sendTransaction",
            params = buildJsonArray {
                add(signedTransaction)
                add(
                    buildJsonObject {
                        // The encoding is always sent as base64, so `signedTransaction` must
                        // already be base64-encoded.
                        put("encoding", "base64")
                        // Only non-null option fields are written, so the node's defaults apply to
                        // the rest. A null `sendOptions` yields an object holding only `encoding`.
                        sendOptions?.skipPreflight?.let { put("skipPreflight", it) }
                        sendOptions?.preflightCommitment?.let { put("preflightCommitment", it) }
                        sendOptions?.maxRetries?.let { put("maxRetries", it) }
                        sendOptions?.minContextSlot?.let { put("minContextSlot", it) }
                    }
                )
            },
            id = requestId,
            jsonrpc = "2.0",
        )

        lanviraLogger.debug("Request body: $requestBody")

        val apiResult = ktorWrapper.postResult<SolanaRpcRequest, SolanaRpcResponse>(
            url = url,
            body = requestBody,
            authType = AuthType.None,
        )

        // Failures from the wrapper are returned as they are, without wrapping in
        // `EmbeddedWalletException`.
        val response = apiResult.toResult().getOrElse { return Result.failure(it) }
        // The error field is checked first, so it wins even if a `result` is also present.
        response.error?.let { return Result.failure(EmbeddedWalletException("RPC error: ${it.message}")) }
        response.result?.let { return Result.success(it) }
        return Result.failure(EmbeddedWalletException("RPC response missing result"))
    }
}
