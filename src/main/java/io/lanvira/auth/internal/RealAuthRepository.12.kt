package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.siws.GenerateSiwsMessageResponse
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.toInternalSiwsMessage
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
    private val ktorWrapper: KtorWrapper
) : AuthRepository {

    override suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage> {
        val result: ApiResult<GenerateSiwsMessageResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
                ApiResult.Error.NoNetworkError
            } else try {
                val response = ktorWrapper.ktorProvider.httpClient.post(SiwsInitResource) {
                    ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                    setBody(mapOf("address" to walletAddress))
                }
                // A body that cannot be decoded is reported as a generic error rather than thrown
                runCatching {
                    response.body<GenerateSiwsMessageResponse>()
                }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = {
                        ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                    }
                )
            } catch (e: ClientRequestException) {
                // If the error body cannot be decoded, this is null and the HttpError falls back
                // to a default message instead of throwing.
                val errorResponse = runCatching {
                    e.response.body<LanviraHttpErrorResponse?>()
                }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = e.response.status.value,
                    errorResponseBody = errorResponse,
                    cause = e,
                    message = errorResponse?.error ?: "Something went wrong"
                )
            } catch (e: HttpExceptions) {
                // Handled the same way as ClientRequestException, so both report the status code
                // and any decoded error body.
                val errorResponse = runCatching {
                    e.response.body<LanviraHttpErrorResponse?>()
                }.getOrNull()
                ApiResult.Error.HttpError(
                    statusCode = e.response.status.value,
                    errorResponseBody = errorResponse,
                    cause = e,
                    message = errorResponse?.error ?: "Something went wrong"
                )
            } catch (e: SerializationException) {
                // Caught before the general Exception handler so serialization failures keep their
                // own error type.
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: Exception) {
                ApiResult.Error.GenericError(e, "Something went wrong")
            }

        // Errors from the request stage are returned unchanged; only a success is mapped.
        return when (result) {
            is ApiResult.Success -> {
                val mapped = result.value.toInternalSiwsMessage()
                // A response that decodes but cannot be mapped becomes a SerializationError rather
                // than a thrown exception.
                if (mapped == null) {
                    val message = "Failed to map " +
                        GenerateSiwsMessageResponse::class.simpleName + " to " +
                        InternalSiwsMessage::class.simpleName
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(mapped)
                }
            }
            is ApiResult.Error -> result
        }
    }
}
