/*
 * Sends the TOTP multi-factor calls (initialize, enroll, unenroll and verify) as POSTs through the
 * shared Ktor client held by KtorWrapper, and turns each outcome into an ApiResult. Each method
 * follows the same path: it returns NoNetworkError early when the current network state counts as
 * confirmed disconnected, then builds the request with the auth token applied through
 * addAdditionalHeaders, then decodes the body into that method's success type. Failures are mapped
 * by catch order: HTTP error exceptions become HttpError with the status and any decoded
 * LanviraHttpErrorResponse, SerializationException becomes SerializationError, cancellation is
 * rethrown and anything else becomes GenericError. The class keeps no state between calls.
 */
package io.lanvira.auth.mfa.api.totp

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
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
 * Built by kotlin-inject; KtorWrapper is the only dependency and supplies the HTTP client, the
 * network state manager and the header setup.
 */
@Inject
internal class RealTotpMfaRepository(
    private val ktorWrapper: KtorWrapper
) : TotpMfaRepository {

    /**
     * mfaToken is optional here, unlike in unenroll, and the success value is the decoded
     * TotpInitResponse.
     */
    override suspend fun initialize(
        authToken: String,
        mfaToken: String?,
    ): ApiResult<TotpInitResponse> {
        val defaultErrorMessage = "Something went wrong"
        // A request is skipped only when isConfirmedDisconnected returns true for the current
        // state; otherwise it is attempted, and a transport failure falls through to the catch
        // blocks below.
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        // The token is only wrapped here; it reaches the request when addAdditionalHeaders is
        // given this AuthType inside the builder.
        val authType = AuthType.Authorization(authToken)

        return try {
            val response = client.post(TotpInitResource) {
                // The lanvira-mfa-token header is added only when mfaToken is non-null; a null
                // token sends the request without that header.
                mfaToken?.let { headers { append("lanvira-mfa-token", it) } }
                // An empty map is set as the body rather than leaving it unset, so the client's
                // configured serializer encodes an empty map.
                setBody(emptyMap<String, String>())
                // Called with the request builder itself, so the extra headers and authorization
                // land on this same request.
                ktorWrapper.addAdditionalHeaders(this, authType)
            }
            // runCatching also traps a SerializationException thrown while decoding, so a
            // malformed success body yields GenericError, not the SerializationError branch below.
            response.runCatching { body<TotpInitResponse>() }.fold({
                ApiResult.Success(it)
            }) {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        } catch (e: ClientRequestException) {
            // The error body is read inside runCatching. If it is empty, malformed or not a
            // LanviraHttpErrorResponse, the result is still an HttpError with the real status code
            // and the default message.
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: HttpExceptions) {
            // Handled the same way as ClientRequestException: the status comes from e.response and
            // the error body is decoded on a best-effort basis.
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: SerializationException) {
            // Reached only by a SerializationException thrown outside the runCatching above, for
            // example while the request body is encoded inside post.
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response"
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating; this clause must stay before
            // catch Exception, which would otherwise turn cancellation into a GenericError.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an I/O error during the call, ends here with the generic
            // message and the original exception attached.
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = defaultErrorMessage,
            )
        }
    }

    /**
     * Sends the code wrapped in TotpCodeRequest with no lanvira-mfa-token header; on success the
     * result is the decoded LanviraUserResponse.
     */
    override suspend fun enroll(
        code: String,
        authToken: String,
    ): ApiResult<LanviraUserResponse> {
        val defaultErrorMessage = "Something went wrong"
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        val authType = AuthType.Authorization(authToken)

        return try {
            val response = client.post(TotpEnrollResource) {
                setBody(TotpCodeRequest(code))
                ktorWrapper.addAdditionalHeaders(this, authType)
            }
            // The success value is the user response, decoded from the body of the same POST.
            response.runCatching { body<LanviraUserResponse>() }.fold({
                ApiResult.Success(it)
            }) {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        } catch (e: ClientRequestException) {
            // As in initialize, an empty or unreadable error body gives a null responseBody and
            // the default message, while the real status code is still kept.
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: HttpExceptions) {
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: SerializationException) {
            // Only exceptions raised outside the decode in runCatching arrive here, such as a
            // failure while TotpCodeRequest is encoded.
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response"
            )
        } catch (e: CancellationException) {
            // Must precede the Exception catch, or a cancelled enroll would be reported as
            // GenericError instead of cancelling.
            throw e
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = defaultErrorMessage,
            )
        }
    }

    /**
     * mfaToken is required here and is always sent as the lanvira-mfa-token header. On success the
     * result is Unit.
     */
    override suspend fun unenroll(
        authToken: String,
        mfaToken: String,
    ): ApiResult<Unit> {
        val defaultErrorMessage = "Something went wrong"
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        val authType = AuthType.Authorization(authToken)

        return try {
            val response = client.post(TotpUnenrollResource) {
                // Appended unconditionally because mfaToken is non-nullable here.
                headers { append("lanvira-mfa-token", mfaToken) }
                setBody(emptyMap<String, String>())
                ktorWrapper.addAdditionalHeaders(this, authType)
            }
            // The response is read as text only to confirm it decodes; its content is discarded.
            response.runCatching { body<String>() }.fold({
                // Success(Unit) is returned whenever the text read succeeds, whatever the text
                // says.
                ApiResult.Success(Unit)
            }) {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        } catch (e: ClientRequestException) {
            // A 4xx error body that carries an error field supplies the message shown to the user;
            // without one the default message is used.
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: HttpExceptions) {
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response"
            )
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in the other methods, so the calling coroutine sees
            // its cancellation.
            throw e
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = defaultErrorMessage,
            )
        }
    }

    /**
     * Submits a TOTP code for verification. Unlike initialize and unenroll, no lanvira-mfa-token
     * header is sent.
     */
    override suspend fun verify(
        code: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse> {
        val defaultErrorMessage = "Something went wrong"
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        val authType = AuthType.Authorization(authToken)

        return try {
            val response = client.post(TotpVerifyResource) {
                // The code string is passed through as given; no length or format check is made
                // before sending.
                setBody(TotpCodeRequest(code))
                ktorWrapper.addAdditionalHeaders(this, authType)
            }
            // Decoded as MfaVerifyResponse; a decode failure here becomes GenericError with the
            // exception attached.
            response.runCatching { body<MfaVerifyResponse>() }.fold({
                ApiResult.Success(it)
            }) {
                ApiResult.Error.GenericError(
                    exception = it,
                    humanReadableMessage = "The was an issue decoding the network response."
                )
            }
        } catch (e: ClientRequestException) {
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // Worked case: a 400 whose body decodes with error "Invalid code" gives HttpError(code
            // = 400, humanReadableMessage = "Invalid code"); if the body cannot be decoded,
            // responseBody is null and the message is "Something went wrong".
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: HttpExceptions) {
            val body = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val message = body?.error ?: defaultErrorMessage
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = body,
                exception = e,
                humanReadableMessage = message,
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response"
            )
        } catch (e: CancellationException) {
            // Kept ahead of catch Exception so that cancelling verification does not produce an
            // error result.
            throw e
        } catch (e: Exception) {
            // Last fallback, so verify returns an ApiResult for every non-cancellation exception
            // that is an Exception.
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = defaultErrorMessage,
            )
        }
    }
}
