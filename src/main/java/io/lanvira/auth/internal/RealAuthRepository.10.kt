package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.PasskeyUnlinkRequest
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
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    /**
     * Unlinks a passkey and returns the updated user; a failure at any stage is returned as an
     * ApiResult error.
     */
    override suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        // Only a confirmed disconnect short-circuits here, so an unknown network state still
        // attempts the request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }
        val responseResult: ApiResult<String> = try {
            val response: HttpResponse = ktorWrapper.ktorProvider.httpClient.post(UnlinkAccountResource("passkeys")) {
                // The MFA header is added only when a token is given, so an unverified unlink
                // sends no MFA header.
                if (mfaToken != null) {
                    headers {
                        append("lanvira-mfa-token", mfaToken)
                    }
                }
                ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                setBody(PasskeyUnlinkRequest(credentialId, removeAsMfa))
            }
            // The body is read as a raw string and parsed below, so a failed read becomes a
            // GenericError instead of escaping as an exception.
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (e: ClientRequestException) {
            // Reading the error body is best effort, so a missing or unparseable body still gives
            // an HttpError with the status code and a fallback message.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val errorMessage = errorBody?.error ?: "Something went wrong"
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorMessage,
            )
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val errorMessage = errorBody?.error ?: "Something went wrong"
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorMessage,
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            // This catch comes after the more specific ones, so HTTP and serialization failures
            // keep their own error types.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
        // Raw JSON -> user response; a null mapping becomes a serialization error.
        val userResponseResult: ApiResult<LanviraUserResponse> = when (responseResult) {
            is ApiResult.Success -> {
                // A null result means the raw JSON did not match the user shape.
                val userResponse = authSessionResponseDeserializer.deserializeRawUser(responseResult.value)
                if (userResponse == null) {
                    val message = "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(userResponse)
                }
            }
            is ApiResult.Error -> responseResult
        }
        // User response -> internal user; a null mapping becomes a serialization error.
        return when (userResponseResult) {
            is ApiResult.Success -> {
                val user = userResponseResult.value.toInternalLanviraUser()
                if (user == null) {
                    val message =
                        "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(user)
                }
            }
            is ApiResult.Error -> userResponseResult
        }
    }
}
