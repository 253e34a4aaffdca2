/*
 * Sends a wallet authentication POST and turns every outcome into an ApiResult instead of
 * throwing, except for coroutine cancellation. The request body carries the auth token, a fixed
 * encryption type and the caller's recipient public key. A confirmed-disconnected network returns
 * early. Otherwise the URL comes from the client's Resources plugin, headers are added, the
 * statement runs and the body is decoded. Exceptions are sorted into HTTP, serialization and
 * generic errors.
 */
package io.lanvira.wallet.nativesigner

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.originUrl
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject
import kotlin.coroutines.cancellation.CancellationException

@Inject
public class RealWalletAuthenticateApi(
    private val ktorWrapper: KtorWrapper,
    private val environment: LanviraEnvironment,
) : WalletAuthenticateApi {
    override suspend fun authenticate(
        authToken: String,
        recipientPublicKeyBase64: String,
        mfaToken: String?,
    ): ApiResult<WalletAuthenticateResponse> {
        val request =
            WalletAuthenticateRequest(
                authToken = authToken,
                encryptionType = ENCRYPTION_TYPE,
                recipientPublicKeyBase64 = recipientPublicKeyBase64,
            )
        // The same token goes into the body and, through this auth type, into the wrapper's
        // headers.
        val authType = AuthType.Authorization(authToken)

        // This check runs before the client is fetched, so an offline call builds no request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient

        return try {
            // Ktor throws if Resources is not installed, and that lands in the generic Exception
            // branch.
            val resources = httpClient.plugin(Resources)
            val httpRequest =
                HttpRequestBuilder().apply {
                    href(
                        resources.resourcesFormat,
                        WalletAuthenticateResource.serializer(),
                        WalletAuthenticateResource,
                        url,
                    )
                    headers {
                        append(HEADER_ORIGIN, environment.originUrl())
                        // A null token omits the header entirely, but an empty string is still
                        // sent.
                        if (mfaToken != null) {
                            append(HEADER_MFA_TOKEN, mfaToken)
                        }
                    }
                    // The wrapper's headers are appended after Origin and the MFA token.
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(request)
                    method = HttpMethod.Post
                }

            val statement = HttpStatement(httpRequest, httpClient)
            val response = statement.execute()

            // The return inside onFailure exits authenticate itself. A decoding failure therefore
            // becomes a GenericError here and never reaches the SerializationError branch below.
            val response204 =
                runCatching { response.body<WalletAuthenticateResponse>() }
                    .onFailure { cause ->
                        return ApiResult.Error.GenericError(
                            cause,
                            "The was an issue decoding the network response.",
                        )
                    }.getOrThrow()

            ApiResult.Success(response204)
        } catch (cause: ClientRequestException) {
            // If the error body cannot be decoded, it is null and the message falls back to the
            // fixed text.
            val errorResponse = runCatching { cause.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                code = cause.response.status.value,
                responseBody = errorResponse,
                exception = cause,
                humanReadableMessage = errorResponse?.error ?: "Something went wrong",
            )
        } catch (cause: HttpExceptions) {
            // This branch maps the wrapper's own HTTP exceptions exactly like
            // ClientRequestException.
            val errorResponse = runCatching { cause.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                code = cause.response.status.value,
                responseBody = errorResponse,
                exception = cause,
                humanReadableMessage = errorResponse?.error ?: "Something went wrong",
            )
        } catch (cause: SerializationException) {
            // Only serialization failures outside the response decode above, such as encoding the
            // request body, reach this branch.
            ApiResult.Error.SerializationError(
                exception = cause,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (cause: CancellationException) {
            // This is rethrown so cancellation propagates instead of being caught as a
            // GenericError by the branch below.
            throw cause
        } catch (cause: Exception) {
            ApiResult.Error.GenericError(
                exception = cause,
                humanReadableMessage = "Something went wrong",
            )
        }
    }

    private companion object {
        const val HEADER_ORIGIN = "Origin"
        const val HEADER_MFA_TOKEN = "lanvira-mfa-token"
        const val ENCRYPTION_TYPE = "HPKE"
    }
}
