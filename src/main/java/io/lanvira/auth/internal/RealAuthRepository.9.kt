package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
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
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {
    // Removes an account link, posts the request and maps the raw user response
    // into an internal user or an error result.
    override suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        val request = UnlinkAccountResource(apiPath(accountType))
        val body = requestBody(accountType)
        val auth = AuthType.Authorization(authToken)

        // Only a confirmed disconnect short-circuits, before any request is built or sent; an
        // unknown network state still attempts the call.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        suspend fun handleHttpError(
            exception: Throwable,
            response: HttpResponse,
        ): ApiResult<String> {
            // A missing or unparseable error body is tolerated, so the result keeps the status
            // code and falls back to a generic message.
            val errorData = runCatching { response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val errorMessage = errorData?.error ?: "Something went wrong"
            return ApiResult.Error.HttpError(
                response.status.value,
                errorData,
                exception,
                errorMessage,
            )
        }

        val client = ktorWrapper.ktorProvider.httpClient
        val rawResponseResult: ApiResult<String> = try {
            val response =
                client.post(request) {
                    // The MFA header is sent only when a token is given; a null token leaves the
                    // request unchanged.
                    mfaToken?.let {
                        headers {
                            append("lanvira-mfa-token", it)
                        }
                    }
                    ktorWrapper.addAdditionalHeaders(this, auth)
                    setBody(body)
                }

            // The body is read as a raw string and parsed in a separate step, so a read failure
            // becomes a result instead of escaping the try.
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (clientException: ClientRequestException) {
            // Both HTTP exception types carry the failed response, so they share one mapping that
            // keeps the status code.
            handleHttpError(clientException, clientException.response)
        } catch (httpException: HttpExceptions) {
            handleHttpError(httpException, httpException.response)
        } catch (serializationException: SerializationException) {
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(exception, "Something went wrong")
        }

        // Errors from the request step pass through unchanged; only a success is parsed further.
        val providerResultDto: ApiResult<LanviraUserResponse> = when (rawResponseResult) {
            is ApiResult.Success -> {
                val userResponse = authSessionResponseDeserializer.deserializeRawUser(rawResponseResult.value)

                // A null parse result is turned into a SerializationError with a synthetic cause,
                // so callers always receive an error value.
                if (userResponse == null) {
                    val nullErrorMessage = "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(nullErrorMessage), nullErrorMessage)
                } else {
                    ApiResult.Success(userResponse)
                }
            }
            is ApiResult.Error -> rawResponseResult
        }

        val internalResultDto: ApiResult<InternalLanviraUser> = when (providerResultDto) {
            is ApiResult.Success -> {
                val userDTO = providerResultDto.value.toInternalLanviraUser()

                if (userDTO == null) {
                    val nullErrorMessage = "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(nullErrorMessage), nullErrorMessage)
                } else {
                    ApiResult.Success(userDTO)
                }
            }
            is ApiResult.Error -> providerResultDto
        }

        return internalResultDto
    }
}
