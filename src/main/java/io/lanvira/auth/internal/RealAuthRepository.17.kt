package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.RegistrationOptions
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
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {
    /**
     * Posts the passkey registration init body, decodes the response or the error body,
     * and maps the decoded options to their native form.
     */
    override suspend fun generatePasskeySignupOptions(relyingParty: String): ApiResult<RegistrationOptions> {
        val requestBody = toPasskeyInitRequestBody(relyingParty)
        // Signup options are requested without authentication, so addAdditionalHeaders gets
        // AuthType.None.
        val authType: AuthType = AuthType.None

        // Only a confirmed disconnect skips the request; an unknown network state still attempts
        // the call.
        return if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            ApiResult.Error.NoNetworkError
        } else {
            when (
                val result =
                    try {
                        val response =
                            ktorWrapper.ktorProvider.httpClient.post(PasskeyRegisterInitResource) {
                                ktorWrapper.addAdditionalHeaders(this, authType)
                                setBody(requestBody)
                            }
                        // Decoding is wrapped here, so a bad success body becomes a GenericError
                        // and never reaches the SerializationException catch below.
                        runCatching { response.body<ApiRegistrationOptionsResponse>() }
                            .fold(
                                onSuccess = { ApiResult.Success(it) },
                                onFailure = {
                                    ApiResult.Error.GenericError(
                                        it,
                                        "The was an issue decoding the network response.",
                                    )
                                },
                            )
                    } catch (exception: ClientRequestException) {
                        // A missing or undecodable error body still yields an HTTP error
                        val errorBody =
                            runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                        // ClientRequestException is Ktor's 4xx response error; the status code is
                        // kept even when the error body cannot be read.
                        ApiResult.Error.HttpError(
                            exception.response.status.value,
                            errorBody,
                            exception,
                            errorBody?.error ?: "Something went wrong",
                        )
                    } catch (exception: HttpExceptions) {
                        // Mapped the same way as a 4xx: the status, the optional error body and
                        // its message, or a fixed fallback message.
                        val errorBody =
                            runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                        ApiResult.Error.HttpError(
                            exception.response.status.value,
                            errorBody,
                            exception,
                            errorBody?.error ?: "Something went wrong",
                        )
                    } catch (exception: SerializationException) {
                        // Response decoding failures are caught above, so only serialization
                        // errors raised elsewhere in the request land here.
                        ApiResult.Error.SerializationError(
                            exception,
                            "Something went wrong while serializing the response",
                        )
                    } catch (exception: Exception) {
                        // Must stay last; as the supertype it would otherwise catch the more
                        // specific exceptions first.
                        ApiResult.Error.GenericError(exception, "Something went wrong")
                    }
            ) {
                is ApiResult.Success -> {
                    // toNative returns null when the options cannot be mapped; that case becomes a
                    // SerializationError with its own Throwable.
                    toNative(result.value.options)
                        ?.let { ApiResult.Success(it) }
                        ?: run {
                            val message =
                                "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
                            ApiResult.Error.SerializationError(Throwable(message), message)
                        }
                }

                is ApiResult.Error -> result
            }
        }
    }
}
