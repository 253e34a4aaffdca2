/*
 * Forwards an Ethereum JSON-RPC call to a node endpoint and returns the reply as a Result.
 * handleJsonRpc resolves the endpoint through getJsonRpcEndpoint, wraps the method and params in a
 * JSON-RPC 2.0 envelope and posts it through sendJsonRpc. sendJsonRpc turns network, HTTP and
 * decoding failures into ApiResult errors, and httpErrorResult reads the server's error body for
 * HTTP failures. The decoded reply is then checked for an RPC error and for a missing result
 * before success is returned.
 */
package io.lanvira.wallet

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.ethereum.chainInfo
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject
import kotlin.coroutines.cancellation.CancellationException

@Inject
class RealEmbeddedWalletRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val lanviraAppId: String,
) : EmbeddedWalletRepository {

    override suspend fun handleJsonRpc(
        request: EthereumRpcRequest,
        chain: EthereumChain,
    ): Result<EthereumRpcResponse> {
        lanviraLogger.internal("Handling JSON-RPC request: ${request.method}")
        // If no endpoint can be resolved, the call returns early and no request is sent.
        val endpoint = getJsonRpcEndpoint(chain).getOrElse { return Result.failure(it) }

        // The id is fixed at "1" because each call sends one request and reads one reply, and the
        // reply's id is never checked.
        val requestBody = JsonRpcRequest(
            method = request.method,
            params = request.params,
            id = "1",
            jsonrpc = "2.0"
        )
        lanviraLogger.debug("Request body: $requestBody")

        val response = sendJsonRpc(endpoint, requestBody).toResult().fold(
            onSuccess = { it },
            onFailure = { return Result.failure(it) }
        )

        // An error object takes priority, so a reply carrying both error and result fails with the
        // error's message.
        response.error?.let { rpcError ->
            return Result.failure(EmbeddedWalletException("RPC error: ${rpcError.message}"))
        }

        // A reply with neither error nor result also fails, so a success always carries non-null
        // data.
        val result = response.result
            ?: return Result.failure(EmbeddedWalletException("RPC response missing result"))

        return Result.success(
            EthereumRpcResponse(
                method = request.method,
                data = result
            )
        )
    }

    private suspend fun sendJsonRpc(
        endpoint: String,
        request: JsonRpcRequest,
    ): ApiResult<RpcResponseData> {
        // Only a confirmed disconnect skips the request; any other network state still attempts
        // the post.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient

        return try {
            val httpResponse = client.post(endpoint) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(request)
            }

            // Decoding failures here are caught by this runCatching and become GenericError, so
            // they never reach the SerializationError branch below.
            runCatching { httpResponse.body<RpcResponseData>() }.fold(
                onFailure = { e ->
                    ApiResult.Error.GenericError(e, "The was an issue decoding the network response.")
                },
                onSuccess = { decodedBody ->
                    ApiResult.Success(decodedBody)
                }
            )

        } catch (e: ClientRequestException) {
            // 4xx errors
            httpErrorResult(e, e.response)
        } catch (e: HttpExceptions) {
            // Both HTTP exception types go through httpErrorResult, which keeps the response
            // status code.
            httpErrorResult(e, e.response)
        } catch (e: SerializationException) {
            // Managed Serialization Exception
            ApiResult.Error.SerializationError(
                e,
                "Something went wrong while serializing the response"
            )
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the catch-all below, or a cancelled coroutine
            // would be reported as a GenericError instead of stopping.
            throw e
        } catch (e: Exception) {
            // Default to generic error
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    private suspend fun httpErrorResult(
        exception: Throwable,
        response: HttpResponse
    ): ApiResult<RpcResponseData> {
        // If the error body is absent or cannot be decoded, errorResponse is null and the message
        // falls back to the generic text.
        val errorResponse = runCatching {
            response.body<LanviraHttpErrorResponse?>()
        }.getOrNull()

        val errorMessage = errorResponse?.error ?: "Something went wrong"

        // For example, a 429 response whose body has error "rate limited" gives HttpError(429,
        // that body, the exception, "rate limited").
        return ApiResult.Error.HttpError(
            response.status.value,
            errorResponse,
            exception,
            errorMessage
        )
    }

    /**
     * Custom chains use their own URL unchanged, while supported chains look up chainInfo and pick
     * a preferred endpoint using the app id.
     */
    private fun getJsonRpcEndpoint(chain: EthereumChain): Result<String> {
        return when (chain) {
            is EthereumChain.Custom -> {
                lanviraLogger.debug("Using custom RPC URL: ${chain.rpcUrl}")
                Result.success(chain.rpcUrl)
            }

            is EthereumChain.SupportedEthereumChain -> {
                val chainInfo = chainInfo(chain)
                val endpoint = chainInfo.rpcUrls.getPreferredEndpointWithApiKeys(lanviraAppId)
                // A null endpoint is logged and then returned as an EmbeddedWalletException that
                // names the chain.
                if (endpoint == null) {
                    lanviraLogger.error("No RPC URL found for chain: ${chainInfo.name}")
                    return Result.failure(
                        EmbeddedWalletException("No RPC URL found for chain: ${chainInfo.name}")
                    )
                }
                lanviraLogger.internal("Selected RPC endpoint: $endpoint")
                Result.success(endpoint)
            }
        }
    }
}
