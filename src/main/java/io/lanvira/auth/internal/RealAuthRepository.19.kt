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
internal class RealAuthRepository(private val ktorWrapper: KtorWrapper) :
  AuthRepository {

  override suspend fun generatePasskeyLinkOptions(relyingParty: String, authToken: String): ApiResult<RegistrationOptions> {
    val requestBody = relyingParty.toPasskeyInitRequestBody()
    // The token reaches the request through the wrapper's header handling, not as a direct header.
    val authType = AuthType.Authorization(authToken)

    val callResult: ApiResult<ApiRegistrationOptionsResponse> =
      if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
        ApiResult.Error.NoNetworkError
      } else {
        try {
          val response = ktorWrapper.ktorProvider.httpClient.post(PasskeyLinkInitResource) {
            ktorWrapper.addAdditionalHeaders(this, authType)
            setBody(requestBody)
          }
          // A body that cannot be decoded is reported as a generic error, not thrown
          val decoded = response.runCatching { body<ApiRegistrationOptionsResponse>() }
          val decodeError = decoded.exceptionOrNull()
          if (decodeError == null) {
            ApiResult.Success(decoded.getOrThrow())
          } else {
            ApiResult.Error.GenericError(decodeError, "The was an issue decoding the network response.")
          }
        } catch (exception: ClientRequestException) {
          // The server may describe the failure in a LanviraHttpErrorResponse body
          val errorBody = exception.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
          // If the error body is missing or cannot be decoded, errorBody is null and the fixed
          // fallback message is used.
          ApiResult.Error.HttpError(
            exception.response.status.value,
            errorBody,
            exception,
            errorBody?.error ?: "Something went wrong",
          )
        } catch (exception: HttpExceptions) {
          val errorBody = exception.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
          ApiResult.Error.HttpError(
            exception.response.status.value,
            errorBody,
            exception,
            errorBody?.error ?: "Something went wrong",
          )
        } catch (exception: SerializationException) {
          // This clause sits before the general Exception clause, so serialization failures keep
          // their own error type.
          ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
        } catch (exception: Exception) {
          ApiResult.Error.GenericError(exception, "Something went wrong")
        }
      }

    // Errors from the call pass through unchanged. Only a success is mapped to
    // RegistrationOptions.
    val registrationOptionsResult: ApiResult<RegistrationOptions> = when (callResult) {
      is ApiResult.Success -> {
        val registrationOptions = callResult.value.options.toNative()
        // toNative may return null when the options cannot be mapped. That case is reported as a
        // SerializationError instead of a success.
        if (registrationOptions == null) {
          val message = "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
          ApiResult.Error.SerializationError(Throwable(message), message)
        } else {
          ApiResult.Success(registrationOptions)
        }
      }
      is ApiResult.Error -> callResult
    }

    return registrationOptionsResult
  }

}
