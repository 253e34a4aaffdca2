package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.RefreshUserResult
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RefreshUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.flatMap
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {
    /**
     * Fetches the current user with the given token and returns the user together with its
     * identity token.
     */
    override suspend fun refreshUser(
        authToken: String,
    ): ApiResult<RefreshUserResult> {
        val authType = AuthType.Authorization(authToken)
        // Only a confirmed disconnect stops the call early. An unknown network state still
        // attempts the request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val result: ApiResult<String> =
            try {
                val httpClient = ktorWrapper.ktorProvider.httpClient
                val response =
                    httpClient
                        .get(RefreshUserResource) {
                            ktorWrapper.addAdditionalHeaders(this, authType)
                        }
                // Decoding is wrapped here so that a body that can't be read as text becomes a
                // GenericError instead of reaching the catch clauses below.
                runCatching { response.body<String>() }
                    .fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
            } catch (e: ClientRequestException) {
                // The error body is optional; fall back to a generic message when it can't be read
                val errorResponse =
                    runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong",
                )
            } catch (e: HttpExceptions) {
                // Handled the same way as ClientRequestException: the error body is optional, and
                // its status code is kept either way.
                val errorResponse =
                    runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong",
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(
                    e,
                    "Something went wrong while serializing the response",
                )
            } catch (e: Exception) {
                // This catch-all must stay last. ClientRequestException, HttpExceptions and
                // SerializationException are all Exceptions and would otherwise never reach their
                // own handlers.
                ApiResult.Error.GenericError(e, "Something went wrong")
            }

        val response =
            result.flatMap {
                // The body carries the identity token, so it is not written to the log
                lanviraLogger.internal("users/me response received")
                val message =
                    "Failed to map ${String::class.simpleName} to ${RefreshUserResponse::class.simpleName}"
                // The deserializer returns null when the text doesn't match the user response.
                // That null is reported as a SerializationError with a type-mapping message.
                val response =
                    authSessionResponseDeserializer
                        .deserializeUser(it)
                        ?.let { ApiResult.Success(it) }
                        ?: ApiResult.Error.SerializationError(
                            Throwable(message),
                            message,
                        )
                response
            }

        return response.map {
            RefreshUserResult(
                it.user.toInternalLanviraUser(),
                it.identityToken,
            )
        }
    }
}
