package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    /**
     * Refreshes the current authentication session by exchanging the provided [refreshToken]
     * for a new session.
     *
     * @param authToken The current authentication token in use
     * @param refreshToken The refresh token to use for obtaining a new session.
     * @param currentLoginMethod The current login method in use
     *
     * @return [ApiResult<AuthSessionResponse>]: The refresh response converted together with [currentLoginMethod] into an [AuthSessionResponse]
     */
    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        val response: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val httpResponse =
                        client.post(RefreshSessionResource) {
                            // The current auth token goes in the Authorization header, while the
                            // refresh token is sent in the JSON body as "refresh_token".
                            ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(token = authToken))
                            setBody(mapOf("refresh_token" to refreshToken))
                        }
                    // Reading the body as text is wrapped so a decode failure becomes a
                    // GenericError here instead of reaching the catch blocks below.
                    val responseBody = runCatching { httpResponse.body<String>() }
                    val throwable = responseBody.exceptionOrNull()
                    if (throwable == null) {
                        ApiResult.Success(responseBody.getOrThrow())
                    } else {
                        ApiResult.Error.GenericError(
                            throwable,
                            "The was an issue decoding the network response.",
                        )
                    }
                } catch (e: ClientRequestException) {
                    // The error body is optional; a failure to decode it yields null.
                    val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorBody,
                        e,
                        errorBody?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    // HttpExceptions is mapped exactly like ClientRequestException, with the
                    // status code and an optional decoded error body.
                    val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorBody,
                        e,
                        errorBody?.error ?: "Something went wrong",
                    )
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    // This catch must stay last, because it would otherwise take over the more
                    // specific HTTP and serialization cases above.
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Every outcome, including NoNetworkError and HTTP errors, goes through this conversion
        // together with currentLoginMethod.
        return convertAuthResponseToInternalSession(
            authResponse = response,
            loginMethod = currentLoginMethod,
        )
    }
}
