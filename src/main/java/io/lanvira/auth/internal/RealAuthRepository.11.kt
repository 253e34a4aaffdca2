package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.siwe.GenerateSiweMessageResponse
import io.lanvira.auth.siwe.toInternalSiweMessage
import io.lanvira.auth.siwe.InternalSiweMessage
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
    // Requests a SIWE message from the init resource and maps the response or the failure
    // into an ApiResult.
    override suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage> {
        /** Default error message */
        var errorMessage = "Something went wrong"

        // Only a confirmed disconnect skips the request, so an unknown network state still goes
        // out to the server.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        // Catch order matters because the final Exception branch would otherwise absorb the more
        // specific HTTP and serialization failures.
        val result: ApiResult<GenerateSiweMessageResponse> = try {
            val response =
                ktorWrapper.ktorProvider.httpClient.post(SiweInitResource) {
                    ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                    setBody(mapOf("address" to walletAddress))
                }
            // Decoding failures are reported as a generic error instead of being thrown
            runCatching { response.body<GenerateSiweMessageResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (ex: ClientRequestException) {
            // The error body may be absent or undecodable; then it is null and the default message
            // is kept.
            val errorBody = runCatching { ex.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            errorMessage = errorBody?.error ?: errorMessage
            ApiResult.Error.HttpError(
                ex.response.status.value,
                errorBody,
                ex,
                errorMessage,
            )
        } catch (ex: HttpExceptions) {
            // Same fallback as above, so both exception types carry the server's error text when
            // it can be read.
            val errorBody = runCatching { ex.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            errorMessage = errorBody?.error ?: errorMessage
            ApiResult.Error.HttpError(
                ex.response.status.value,
                errorBody,
                ex,
                errorMessage,
            )
        } catch (ex: SerializationException) {
            ApiResult.Error.SerializationError(ex, "Something went wrong while serializing the response")
        } catch (ex: Exception) {
            ApiResult.Error.GenericError(ex, "Something went wrong")
        }

        return when (result) {
            is ApiResult.Success -> {
                // Successfully returns internal representation of SIWE message
                val transformResult = result.value.toInternalSiweMessage()
                // A null mapping result is reported as a serialization error, never as a success.
                if (transformResult == null) {
                    val message =
                        "Failed to map " + GenerateSiweMessageResponse::class.simpleName +
                            " to " + InternalSiweMessage::class.simpleName
                    // The message reads "Failed to map GenerateSiweMessageResponse to
                    // InternalSiweMessage".
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(transformResult)
                }
            }

            is ApiResult.Error -> result
        }
    }
}
