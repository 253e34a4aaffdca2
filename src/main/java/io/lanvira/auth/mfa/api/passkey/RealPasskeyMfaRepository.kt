/*
 * Sends three POST calls to passkey MFA endpoints and turns each outcome into an ApiResult.
 * initialize fetches authentication options and converts them to the native type, enroll submits
 * credential ids, and verify submits a signed passkey assertion. Each call runs the same steps:
 * check network state, build the URL from a resource, add headers through KtorWrapper, set the
 * body and method, execute, then decode. Thrown exceptions become typed errors, except
 * cancellation, which is rethrown. The only shared state is the injected wrapper, so the calls are
 * independent of each other.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Built by kotlin-inject. The KtorWrapper supplies the network state, the HTTP client and the
 * common headers used by all three calls.
 */
@Inject
internal class RealPasskeyMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : PasskeyMfaRepository {
    /**
     * Works in two stages: the try block yields an ApiResult of the wire response, then the when
     * converts a success into AuthenticationOptions.
     */
    override suspend fun initialize(
            relyingParty: String?,
            authToken: String?
    ): ApiResult<AuthenticationOptions> {
        // Check network availability
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            // Return the no-network error without making a call
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        // The try is an expression, so each catch branch must itself produce an ApiResult for
        // response.
        val response: ApiResult<ApiAuthenticationOptionsResponse> = try {
            val httpRequestBuilder = HttpRequestBuilder().apply {
                // Writes PasskeyMfaInitResource's path into the builder's url using the client's
                // Resources format; if the Resources plugin is not installed, plugin() throws and
                // the generic Exception branch catches it.
                href(
                    httpClient.plugin(Resources).resourcesFormat,
                    PasskeyMfaInitResource,
                    url,
                )
            }
            // A null authToken sends AuthType.None; any other value, including an empty string, is
            // wrapped as AuthType.Authorization.
            ktorWrapper.addAdditionalHeaders(
                builder = httpRequestBuilder,
                authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None
            )

            httpRequestBuilder.setBody(
                PasskeyMfaInitRequest(
                    relyingParty = relyingParty,
                )
            )

            httpRequestBuilder.method = HttpMethod.Post
            // Only exceptions thrown here or above reach the catch branches; whether a non-2xx
            // status throws depends on how the client is configured.
            val httpResponse = HttpStatement(httpRequestBuilder, httpClient).execute()
            // A decoding failure inside this runCatching becomes GenericError, not
            // SerializationError, because runCatching absorbs it before the outer catch can see
            // it.
            runCatching { httpResponse.body<ApiAuthenticationOptionsResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (exception: ClientRequestException) {
            // If the error body cannot be parsed, it is null and the message falls back to the
            // default text.
            val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                code = exception.response.status.value,
                responseBody = errorBody,
                exception = exception,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exception: HttpExceptions) {
            val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                code = exception.response.status.value,
                responseBody = errorBody,
                exception = exception,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exception: SerializationException) {
            // Reached only for a SerializationException thrown outside the body-decoding
            // runCatching.
            ApiResult.Error.SerializationError(
                exception = exception,
                "Something went wrong while serializing the response",
            )
        } catch (exception: CancellationException) {
            // Cancellation must be rethrown before the Exception branch, because
            // CancellationException is an Exception and would otherwise be turned into
            // GenericError, hiding coroutine cancellation.
            throw exception
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(
                exception = exception,
                "Something went wrong",
            )
        }

        return when (response) {
            is ApiResult.Success -> {
                // toNative can return null; in that case the success is turned into a
                // SerializationError whose message names both classes.
                val authOptions = response.value.options.toNative()
                if (authOptions != null) {
                    ApiResult.Success(authOptions)
                } else {
                    ApiResult.Error.SerializationError(
                        exception = Throwable("Failed to map ${ApiAuthenticationOptionsResponse::class.simpleName} to ${AuthenticationOptions::class.simpleName}"),
                        humanReadableMessage = "Failed to map ${ApiAuthenticationOptionsResponse::class.simpleName} to ${AuthenticationOptions::class.simpleName}",
                    )
                }
            }
            is ApiResult.Error -> response
        }
    }

    /**
     * Follows the same request and error mapping as initialize, but discards the response content
     * and reports only success or failure.
     */
    override suspend fun enroll(
        credentialIds: List<String>?,
        removeForLogin: Boolean,
        authToken: String?,
        mfaToken: String?,
    ): ApiResult<Unit> {
        // Check network availability
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            // Return the no-network error without making a call
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        // The body is read as a String only to confirm that it can be read; its text never reaches
        // the caller.
        val response: ApiResult<String> = try {
            val httpRequestBuilder = HttpRequestBuilder().apply {
                href(
                    httpClient.plugin(Resources).resourcesFormat,
                    PasskeyMfaEnrollmentResource,
                    url,
                )
                // Adds the lanvira-mfa-token header only when mfaToken is non-null. It is appended
                // inside apply, before addAdditionalHeaders runs.
                mfaToken?.let { mfaToken ->
                    headers {
                        append("lanvira-mfa-token", mfaToken)
                    }
                }
            }
            ktorWrapper.addAdditionalHeaders(
                builder = httpRequestBuilder,
                authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None,
            )

            // A null credentialIds is passed into the request as null and is not replaced with an
            // empty list.
            httpRequestBuilder.setBody(
                PasskeyMfaEnrollmentRequest(
                    credentialIds = credentialIds,
                    removeForLogin = removeForLogin,
                )
            )
            httpRequestBuilder.method = HttpMethod.Post

            val httpResponse = HttpStatement(httpRequestBuilder, httpClient).execute()
            runCatching { httpResponse.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (exception: ClientRequestException) {
            val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                code = exception.response.status.value,
                responseBody = errorBody,
                exception = exception,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exception: HttpExceptions) {
            val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                code = exception.response.status.value,
                responseBody = errorBody,
                exception = exception,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exception: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = exception,
                "Something went wrong while serializing the response",
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(
                exception = exception,
                "Something went wrong",
            )
        }

        // Any successful body, including an empty string, maps to Success(Unit); errors pass
        // through unchanged.
        return when (response) {
            is ApiResult.Success -> {
                ApiResult.Success(Unit)
            }
            is ApiResult.Error -> response
        }
    }

    /**
     * Unlike the other two calls, this returns the try expression directly, so the decoded
     * MfaVerifyResponse reaches the caller with no further mapping.
     */
    override suspend fun verify(
        credential: PasskeyAuthenticationResponse,
        relyingParty: String?,
        authToken: String?,
    ): ApiResult<MfaVerifyResponse> {
        // Runs before the network check and outside the try, so anything toApiFormat throws
        // propagates to the caller instead of becoming an ApiResult.
        val apiFormatCredential = credential.toApiFormat()

        // Check network availability
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            // Return the no-network error without making a call
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        return try {
            val httpRequestBuilder = HttpRequestBuilder().apply {
                href(
                    httpClient.plugin(Resources).resourcesFormat,
                    PasskeyMfaVerifyResource,
                    url,
                )
            }
            ktorWrapper.addAdditionalHeaders(
                builder = httpRequestBuilder,
                authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None,
            )

            httpRequestBuilder.setBody(
                PasskeyMfaVerifyRequest(
                    credentialResponse = apiFormatCredential,
                    relyingParty = relyingParty,
                ),
            )
            httpRequestBuilder.method = HttpMethod.Post

            val httpResponse = HttpStatement(
                httpRequestBuilder,
                httpClient,
            ).execute()
            // Decoding failures become GenericError here as well, for the same runCatching reason
            // as in initialize.
            runCatching { httpResponse.body<MfaVerifyResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (exception: ClientRequestException) {
            // A missing or malformed error body yields null, so humanReadableMessage falls back to
            // the default text.
            val errorBody = runCatching {
                exception.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()

            ApiResult.Error.HttpError(
                code = exception.response.status.value,
                responseBody = errorBody,
                exception = exception,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exception: HttpExceptions) {
            // Handles the wrapper's own HTTP exception type the same way as
            // ClientRequestException, using the response it carries.
            val errorBody = runCatching {
                exception.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()

            ApiResult.Error.HttpError(
                code = exception.response.status.value,
                responseBody = errorBody,
                exception = exception,
                humanReadableMessage = errorBody?.error ?: "Something went wrong",
            )
        } catch (exception: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = exception,
                "Something went wrong while serializing the response",
            )
        } catch (exception: CancellationException) {
            // Rethrown so that cancelling the calling coroutine stops verify instead of it
            // returning GenericError.
            throw exception
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(
                exception = exception,
                "Something went wrong",
            )
        }
    }
}
