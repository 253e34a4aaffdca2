package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
public class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {
    /**
     * Fetches passkey authentication options for the relying party and converts them to the native
     * type; every failure is returned as an ApiResult.Error rather than thrown.
     */
    override suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions> {
        val requestBody = toPasskeyInitRequestBody(relyingParty)
        // A confirmed disconnect returns NoNetworkError without sending any request; an unknown
        // network state still attempts the call.
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }

        val result =
            try {
                val call =
                    ktorWrapper.ktorProvider.httpClient.post(
                        PasskeyAuthenticateInitResource,
                    ) {
                        // No auth token is attached, since this call runs before sign-in.
                        ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                        // Outgoing content is sent as is; any other body keeps its type for serialization.
                        when (requestBody) {
                            is OutgoingContent -> {
                                body = requestBody
                                bodyType = null
                            }
                            null -> {
                                body = NullBody
                                bodyType = typeInfo<Map<String, String>>()
                            }
                            else -> {
                                body = requestBody
                                bodyType = typeInfo<Map<String, String>>()
                            }
                        }
                    }
                // Decode failures are captured here, so a bad success body becomes a GenericError,
                // not the SerializationError from the catch below.
                val responseBody = call.runCatching { body<ApiAuthenticationOptionsResponse>() }
                val decodeError = responseBody.exceptionOrNull()
                if (decodeError == null) {
                    ApiResult.Success(responseBody.getOrThrow())
                } else {
                    ApiResult.Error.GenericError(decodeError, "The was an issue decoding the network response.")
                }
            } catch (e: ClientRequestException) {
                // The error body is optional: if it fails to decode it becomes null and the fixed
                // fallback message is used.
                val responseBody = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                val errorMessage =
                    responseBody?.error ?: "Something went wrong"
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    responseBody,
                    e,
                    errorMessage,
                )
            } catch (e: HttpExceptions) {
                // Mapped exactly like ClientRequestException, so both give the same HttpError
                // shape with the response status code.
                val responseBody = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                val errorMessage =
                    responseBody?.error ?: "Something went wrong"
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    responseBody,
                    e,
                    errorMessage,
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: Exception) {
                ApiResult.Error.GenericError(e, "Something went wrong")
            }

        return when (result) {
            is ApiResult.Success -> {
                val options =
                    result.value.options.toNative()
                        ?: run {
                            val errorMessage =
                                "Failed to map ${ApiAuthenticationOptionsResponse::class.simpleName} to " +
                                    AuthenticationOptions::class.simpleName
                            return ApiResult.Error.SerializationError(Throwable(errorMessage), errorMessage)
                        }
                ApiResult.Success(options)
            }
            is ApiResult.Error -> result
        }
    }

}
