package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Starts OAuth sign-in and maps every outcome, including thrown exceptions, to an ApiResult.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String?
    ): ApiResult<OAuthInitResponse> {
        // A null token sends the request with AuthType.None instead of an Authorization value.
        val authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None

        // Only a confirmed disconnect returns early; an unknown network state still attempts the
        // request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient

        try {
            val response = client.post(OauthInitResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(
                    mapOf(
                        "provider" to oAuthInitRequest.provider.toRequestBody(),
                        "redirect_to" to oAuthInitRequest.redirectUri,
                        "code_challenge" to oAuthInitRequest.codeChallenge,
                        "state_code" to oAuthInitRequest.stateCode,
                    )
                )
            }

            // Decoding failures are caught here, so a malformed success body becomes a
            // GenericError; the SerializationException catch below only sees errors raised while
            // sending the request.
            val decoded = runCatching { response.body<OAuthInitResponse>() }
            return decoded.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        it,
                        "The was an issue decoding the network response.",
                    )
                },
            )
        } catch (exception: ClientRequestException) {
            // Both exception types carry the HTTP response, so both map to HttpError with the real
            // status code.
            return httpError(exception.response, exception)
        } catch (exception: HttpExceptions) {
            return httpError(exception.response, exception)
        } catch (exception: SerializationException) {
            return ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
        } catch (exception: Exception) {
            return ApiResult.Error.GenericError(
                exception,
                "Something went wrong",
            )
        }
    }

    // Decodes the error body if possible; a body that can't be read is treated as absent.
    private suspend fun httpError(
        response: HttpResponse,
        cause: Throwable,
    ): ApiResult<OAuthInitResponse> {
        val errBody = runCatching {
            response.body<LanviraHttpErrorResponse?>()
        }.getOrNull()
        // The fallback covers an unreadable body and a decoded body whose error field is null.
        val message = errBody?.error ?: "Something went wrong"
        return ApiResult.Error.HttpError(
            statusCode = response.status.value,
            lanviraHttpErrorResponse = errBody,
            throwable = cause,
            message = message,
        )
    }
}
