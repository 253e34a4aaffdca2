package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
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

/**
 * Links an extra login method to the user identified by authToken and returns the updated user.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    override suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Every branch yields the raw response body as a string, so the mapping below is shared by
        // passkey and non-passkey links.
        val response: ApiResult<String> =
            when (linkType) {
                is LinkType.Passkey -> linkPasskey(linkType, authToken)
                else -> {
                    val resource = LinkAccountResource(apiPath(linkType))
                    val body = requestBody(linkType)
                    val authType = AuthType.Authorization(authToken)
                    // A confirmed disconnect returns NoNetworkError without sending the request.
                    // Any other network state still attempts the call.
                    if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                        ApiResult.Error.NoNetworkError
                    } else {
                        try {
                            val httpResponse: HttpResponse =
                                ktorWrapper.ktorProvider.httpClient.post(resource) {
                                    ktorWrapper.addAdditionalHeaders(this, authType)
                                    setBody(body)
                                }
                            // Reading the body is wrapped so a decode failure becomes a
                            // GenericError instead of reaching the catch blocks below.
                            val responseBody = runCatching { httpResponse.body<String>() }
                            responseBody.fold(
                                onSuccess = { ApiResult.Success(it) },
                                onFailure = {
                                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                                },
                            )
                        } catch (e: ClientRequestException) {
                            // The error body is optional; a missing or undecodable one falls back to a generic message.
                            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                            ApiResult.Error.HttpError(
                                e.response.status.value,
                                errorBody,
                                e,
                                errorBody?.error ?: "Something went wrong",
                            )
                        } catch (e: HttpExceptions) {
                            // Built the same way as a ClientRequestException, so callers see one
                            // HttpError shape for both.
                            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                            ApiResult.Error.HttpError(
                                e.response.status.value,
                                errorBody,
                                e,
                                errorBody?.error ?: "Something went wrong",
                            )
                        } catch (e: SerializationException) {
                            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
                        } catch (e: Exception) {
                            // This catch-all must stay last. Placed earlier, it would swallow the
                            // HTTP and serialization cases above.
                            ApiResult.Error.GenericError(e, "Something went wrong")
                        }
                    }
                }
            }
        // The success path maps in two stages: raw string to LanviraUserResponse, then to
        // InternalLanviraUser. A null at either stage becomes a SerializationError, and errors from
        // earlier stages pass through unchanged.
        return when (response) {
            is ApiResult.Success -> {
                val rawUser = authSessionResponseDeserializer.deserializeRawUser(response.value)
                if (rawUser == null) {
                    val error = "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(throwable = Throwable(error), message = error)
                } else {
                    ApiResult.Success(rawUser)
                }
            }

            is ApiResult.Error -> response
        }.let { result ->
            when (result) {
                is ApiResult.Success -> {
                    // The result is null when the response cannot be mapped to an internal user.
                    val user = result.value.toInternalLanviraUser()
                    if (user == null) {
                        val error = "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                        ApiResult.Error.SerializationError(throwable = Throwable(error), message = error)
                    } else {
                        ApiResult.Success(user)
                    }
                }

                is ApiResult.Error -> result
            }
        }
    }
}
