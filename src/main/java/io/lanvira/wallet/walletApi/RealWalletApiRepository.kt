/*
 * Sends wallet API requests through KtorWrapper and turns each wrapper result into a Kotlin Result
 * with toResult. Create, get and transaction listing send only the authorization token. Update and
 * rpc first build a WalletApiPayload holding version, absolute URL, method, app-id header and
 * body. They encode it with JsonCanonicalizer, have UserSigner sign the encoded payload, and
 * attach the signature as a header. Signing finishes before the request is sent, and a failure to
 * encode or sign returns early with no network call.
 */
package io.lanvira.wallet.walletApi

import io.ktor.client.request.headers
import io.ktor.resources.Resource
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.baseUrl
import io.lanvira.network.toResult
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.transactions.toApiValue
import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest
import io.lanvira.wallet.walletApi.crud.WalletApiResponse
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse
import io.lanvira.wallet.walletApi.transactions.TransactionsApiResponse
import io.lanvira.wallet.webview.UserSigner
import kotlinx.serialization.Serializable
import me.tatarka.inject.annotations.Inject

/**
 * appId and environment are used only to build the signed payloads, so changing either one changes
 * what every signature covers.
 */
@Inject
class RealWalletApiRepository(
    private val ktorWrapper: KtorWrapper,
    private val userSigner: UserSigner,
    private val appId: String,
    private val environment: LanviraEnvironment,
    private val jsonCanonicalizer: JsonCanonicalizer,
) : WalletApiRepository {

    override suspend fun createWallet(
        request: WalletApiCreateRequest,
        token: String,
    ): Result<WalletApiResponse> {
        return ktorWrapper.postResult<WalletCreateResource, WalletApiCreateRequest, WalletApiResponse>(
            resource = WalletCreateResource,
            body = request,
            authType = AuthType.Authorization(token)
        ).toResult()
    }

    override suspend fun getWallet(
        walletId: String,
        token: String,
    ): Result<WalletApiResponse> {
        return ktorWrapper.getResult<WalletResource, WalletApiResponse>(
            resource = WalletResource(walletId),
            authType = AuthType.Authorization(token)
        ).toResult()
    }

    override suspend fun updateWallet(
        walletId: String,
        request: WalletApiUpdateWalletRequest,
        token: String,
    ): Result<WalletApiResponse> {
        // The walletId fills the {walletId} placeholder of the resource path.
        val resource = WalletResource(walletId)

        // The signed url repeats the WalletResource path by hand: with walletId "w1" it is
        // baseUrl(environment) followed by "wallets/w1". The method "PATCH" matches patchResult
        // below. If the resource template changes and this string does not, the signature covers a
        // different URL than the one requested.
        val requestPayload = WalletApiPayload(
            version = 1,
            url = "${baseUrl(environment)}wallets/$walletId",
            method = "PATCH",
            headers = mapOf("lanvira-app-id" to appId),
            body = request,
        )

        // Sign the canonical JSON of the payload; a failure here is returned as is
        val signatureBase64 = jsonCanonicalizer.encode(
            WalletApiPayload.serializer(
                WalletApiUpdateWalletRequest.serializer()
            ),
            requestPayload,
        ).fold(
            onSuccess = { message -> userSigner.signature(message) },
            onFailure = { Result.failure(it) },
        ).getOrElse { return Result.failure(it) }

        // Only request is sent as the body, which is the same object signed as payload.body. The
        // signature goes in through the request-builder lambda.
        return ktorWrapper.patchResult<WalletResource, WalletApiUpdateWalletRequest, WalletApiResponse>(
            resource = resource,
            body = request,
            authType = AuthType.Authorization(token),
        ) {
            headers {
                append("lanvira-authorization-signature", signatureBase64)
            }
        }.toResult()
    }

    override suspend fun rpc(
        request: WalletApiRpcRequest,
        walletId: String,
        token: String
    ): Result<WalletApiRpcResponse> {
        val resource = WalletRpcResource(walletId)

        // The URL is the same path as WalletRpcResource with "/rpc" after the wallet id, and the
        // method "POST" matches postResult below. Both must stay in step with the resource for the
        // signature to describe this request.
        val requestPayload = WalletApiPayload(
            version = 1,
            url = "${baseUrl(environment)}wallets/$walletId/rpc",
            method = "POST",
            headers = mapOf("lanvira-app-id" to appId),
            body = request,
        )

        // Sign the canonical JSON of the payload; a failure here is returned as is
        val signatureBase64 = jsonCanonicalizer.encode(
            WalletApiPayload.serializer(
                WalletApiRpcRequest.serializer()
            ),
            requestPayload,
        ).fold(
            onSuccess = { message -> userSigner.signature(message) },
            onFailure = { Result.failure(it) },
        ).getOrElse { return Result.failure(it) }

        // The body and the signature header follow the same pattern as updateWallet.
        return ktorWrapper.postResult<WalletRpcResource, WalletApiRpcRequest, WalletApiRpcResponse>(
            resource = resource,
            body = request,
            authType = AuthType.Authorization(token),
        ) {
            headers {
                append("lanvira-authorization-signature", signatureBase64)
            }
        }.toResult()
    }

    override suspend fun getTransactions(
        walletId: String,
        params: GetTransactionsParams<out TransactionChain>,
        accessToken: String
    ): Result<TransactionsApiResponse> {
        // No signature is added here; only the access token authorizes the call.
        return ktorWrapper.getResult<WalletTransactionsResource, TransactionsApiResponse>(
            resource = WalletTransactionsResource(walletId),
            authType = AuthType.Authorization(accessToken)
        ) {
            url {
                // chain is always sent; every other parameter is optional.
                parameters.append("chain", params.chain.toApiValue())
                // List filters repeat their key once per element, so assets ["a","b"] adds asset=a
                // and asset=b. A null list adds nothing, and so does an empty one.
                params.assets?.forEach { parameters.append("asset", it) }
                params.tokens?.forEach { parameters.append("token", it) }
                params.txHash?.let { parameters.append("tx_hash", it) }
                params.cursor?.let { parameters.append("cursor", it) }
                params.limit?.let { parameters.append("limit", it.toString()) }
                // The Boolean is sent as the text "true" or "false".
                params.includeArchived?.let {
                    parameters.append(
                        "include_archived",
                        it.toString()
                    )
                }
            }
        }.toResult()
    }

    /**
     * The resource templates are relative to the wrapper's base URL, and walletId is put in place
     * of {walletId}.
     */
    @Resource("wallets")
    @Serializable
    private object WalletCreateResource

    @Resource("wallets/{walletId}")
    @Serializable
    private data class WalletResource(val walletId: String)

    @Resource("wallets/{walletId}/rpc")
    @Serializable
    private data class WalletRpcResource(val walletId: String)

    @Resource("wallets/{walletId}/transactions")
    @Serializable
    private data class WalletTransactionsResource(val walletId: String)
}
