package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.resources.resources
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(private val ktorWrapper: KtorWrapper) : AuthRepository {
    /**
     * Exceptions are mapped to ApiResult error variants instead of propagating to the caller.
     */
    override suspend fun logoutSession(accessToken: String): ApiResult<Unit> {

        val authType = AuthType.Authorization(accessToken)

        // Only a confirmed disconnect skips the request. An unknown network state still attempts
        // the logout.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.resources
                .post(LogoutSessionResource) {
                    ktorWrapper.addAdditionalHeaders(
                        stdLibRequestBuilder = this,
                        authType = authType,
                    )
                    // The body is an empty map rather than no body at all.
                    setBody(
                        mapOf<String, String>(), // empty body
                    )
                }
            // A response that cannot be decoded is reported as a generic error
            val decoded = runCatching {
                response.call.body<Unit>()
            }
            val throwable = decoded.exceptionOrNull()
            if (throwable == null) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error.GenericError(
                    cause = throwable,
                    message = "The was an issue decoding the network response.",
                )
            }
        } catch (ex: ClientRequestException) {
            // Both HTTP failure types are caught before the generic Exception branch, which would
            // otherwise take them and lose the status code.
            return ex.response.httpErrorResult(
                cause = ex,
            )
        } catch (ex: HttpExceptions) {
            return ex.response.httpErrorResult(
                cause = ex,
            )
        } catch (ex: SerializationException) {
            // Only serialization failures thrown outside the runCatching decode above reach this
            // branch.
            ApiResult.Error.SerializationError(
                cause = ex,
                message = "Something went wrong while serializing the response",
            )
        } catch (ex: Exception) {
            ApiResult.Error.GenericError(
                cause = ex,
                message = "Something went wrong",
            )
        }
    }

    /**
     * Maps unsuccessful HTTP response to appropriate error.
     * @param cause the exception thrown for the unsuccessful response
     */
    private suspend fun HttpResponse.httpErrorResult(
        cause: Throwable,
    ): ApiResult<Unit> {
        // If the error body is missing or fails to decode, it becomes null. The result still
        // carries the status code and falls back to "Something went wrong".
        val response = runCatching {
            this.call.body<LanviraHttpErrorResponse?>()
        }.getOrNull()
        return ApiResult.Error.HttpError(
            error = response,
            message = response?.error ?: "Something went wrong",
            cause = cause,
            statusCode = this.status.value,
        )
    }
}
