/*
 * Wraps four SMS multi-factor calls (start, enroll, unenroll and verify) as POST requests and
 * turns each outcome into an ApiResult instead of letting it throw. Every method follows the same
 * path: it reads the HTTP client and network state from the injected KtorWrapper, returns
 * NoNetworkError without sending anything when the network is confirmed down, and otherwise builds
 * headers and a body and posts to its resource. A decoded success body becomes Success. HTTP
 * failures become HttpError, carrying the server's error message when one can be parsed. Other
 * exceptions map to serialization or generic errors, except cancellation, which is rethrown.
 */
package io.lanvira.auth.mfa.api.sms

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
 * Keeps no state beyond the wrapper, so the calls need no particular order; each one fetches the
 * client and network state at the moment it runs.
 */
@Inject
internal class RealSmsMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : SmsMfaRepository {

    /**
     * Returns Success(Unit) once the response body reads as a String; the text itself is
     * discarded, so only a failed read changes the result.
     */
    override suspend fun initialize(phoneNumber: String?, authToken: String?, mfaToken: String?): ApiResult<Unit> {
        val client = ktorWrapper.ktorProvider.httpClient
        // Fallback message, used when an error body has no parsable error field and for unexpected
        // exceptions.
        val error = "Something went wrong"
        // The mode comes from whether a phone number is given: initialize("555", t, null) sends
        // ("enroll", "555"), while initialize(null, t, m) sends ("verify", null).
        val body = SmsMfaInitRequest(if (phoneNumber != null) "enroll" else "verify", phoneNumber)
        // A null authToken means the request goes out with AuthType.None rather than an
        // Authorization value.
        val authenticationType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None
        // Only a confirmed disconnect short-circuits; an unknown network state still attempts the
        // request.
        return if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            ApiResult.Error.NoNetworkError
        } else {
            try {
                val response = client.post(SmsMfaInitResource) {
                    // The MFA token header is added only when a token is present, so enrollment
                    // without one sends no such header.
                    mfaToken?.let {
                        headers {
                            append("lanvira-mfa-token", mfaToken)
                        }
                    }
                    // Wrapper headers are applied after the MFA header, inside the same request
                    // builder, together with the chosen authentication type.
                    ktorWrapper.addAdditionalHeaders(this, authenticationType)
                    setBody(body)
                }
                runCatching { response.body<String>() }
                    .fold(
                        onSuccess = { ApiResult.Success(Unit) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
            } catch (e: ClientRequestException) {
                // The error body may be absent or not match LanviraHttpErrorResponse. getOrNull then
                // leaves it null, and the message falls back to the generic text.
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                // Carries the numeric status, the parsed error body or null, the exception, and
                // the server's error text, or the fallback text when none was parsed.
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: HttpExceptions) {
                // Handled the same way as a client error: the error body is read leniently and a
                // parse failure leaves it null.
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: SerializationException) {
                // Decoding of both success and error bodies is wrapped in runCatching, so a
                // SerializationException caught here comes from the post call itself.
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: CancellationException) {
                // Must stay ahead of the Exception catch; otherwise coroutine cancellation would
                // be swallowed into a GenericError.
                throw e
            } catch (e: Exception) {
                // Any remaining exception, for example one thrown while building the request, ends
                // up here with the fallback text.
                ApiResult.Error.GenericError(e, error)
            }
        }
    }

    /**
     * Posts the code and phone number and, on success, returns the user decoded from the response,
     * so the caller receives updated account data.
     */
    override suspend fun enroll(phoneNumber: String?, code: String?, authToken: String?): ApiResult<LanviraUserResponse> {
        val client = ktorWrapper.ktorProvider.httpClient
        val error = "Something went wrong"
        // Both values are passed through as given; null code or phone number are not checked here
        // and go into the request as null.
        val body = SmsMfaEnrollRequest(code, phoneNumber)
        val authenticationType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None
        return if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            ApiResult.Error.NoNetworkError
        } else {
            try {
                val response = client.post(SmsMfaEnrollResource) {
                    ktorWrapper.addAdditionalHeaders(this, authenticationType)
                    setBody(body)
                }
                // A body that does not decode as LanviraUserResponse becomes GenericError, not
                // SerializationError, because runCatching handles it before the outer catches.
                runCatching { response.body<LanviraUserResponse>() }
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
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: HttpExceptions) {
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Error.GenericError(e, error)
            }
        }
    }

    /**
     * Sends no MFA code, only the MFA token header plus optional authorization, and reports
     * Success(Unit) when the reply body can be read.
     */
    override suspend fun unenroll(authToken: String?, mfaToken: String?): ApiResult<Unit> {
        val client = ktorWrapper.ktorProvider.httpClient
        val error = "Something went wrong"
        // An empty map is sent as the body, so the request always carries a body even though it
        // has no fields.
        val body = mapOf<String, String>()
        val authenticationType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None
        return if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            ApiResult.Error.NoNetworkError
        } else {
            try {
                val response = client.post(SmsMfaUnenrollResource) {
                    headers {
                        // A null mfaToken makes the non-null assertion throw inside the try, so
                        // the call returns GenericError with the fallback text and never sends the
                        // request.
                        append("lanvira-mfa-token", mfaToken!!)
                    }
                    ktorWrapper.addAdditionalHeaders(this, authenticationType)
                    setBody(body)
                }
                runCatching { response.body<String>() }
                    .fold(
                        onSuccess = { ApiResult.Success(Unit) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
            } catch (e: ClientRequestException) {
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: HttpExceptions) {
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Error.GenericError(e, error)
            }
        }
    }

    /**
     * Checks a submitted code and returns the decoded MfaVerifyResponse; unlike initialize and
     * unenroll, it sends no MFA token header.
     */
    override suspend fun verify(code: String?, authToken: String?): ApiResult<MfaVerifyResponse> {
        val client = ktorWrapper.ktorProvider.httpClient
        val error = "Something went wrong"
        // Only the code goes in the body; a null code is passed through unchanged.
        val body = SmsMfaVerifyRequest(code)
        val authenticationType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None
        return if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            ApiResult.Error.NoNetworkError
        } else {
            try {
                val response = client.post(SmsMfaVerifyResource) {
                    ktorWrapper.addAdditionalHeaders(this, authenticationType)
                    setBody(body)
                }
                // Decoding into MfaVerifyResponse is the step that decides success; the response
                // status is only checked through the exception paths below.
                runCatching { response.body<MfaVerifyResponse>() }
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
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: HttpExceptions) {
                val bodyResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    bodyResponse,
                    e,
                    bodyResponse?.error ?: error,
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Same fallback as the other three methods, so callers cannot tell which call
                // failed from the message alone.
                ApiResult.Error.GenericError(e, error)
            }
        }
    }
}
