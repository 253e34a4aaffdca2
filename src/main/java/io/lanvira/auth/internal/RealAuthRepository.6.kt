package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.LanviraHttpErrorResponse

import kotlinx.serialization.SerializationException

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {
    /**
     * Posts the passkey registration to the link endpoint and returns the raw response text.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun linkPasskey(
        linkType: LinkType.Passkey,
        authToken: String,
    ): ApiResult<String> {
        val bodyObj = PasskeyRegisterRequest(linkType.credential.toApiFormat(), linkType.relyingParty)
        val authType = AuthType.Authorization(authToken)
        // Only a confirmed disconnect short-circuits; an unknown network state still attempts the
        // request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(PasskeyLinkResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(bodyObj)
            }
            // Reading the body is wrapped on its own, so a failure here becomes GenericError with
            // the decoding message instead of reaching the catch blocks below.
            val responseBody = runCatching { response.body<String>() }
            val throwable = responseBody.exceptionOrNull()
            if (throwable == null) {
                ApiResult.Success(responseBody.getOrThrow())
            } else {
                ApiResult.Error.GenericError(throwable, "The was an issue decoding the network response.")
            }
        } catch (e: ClientRequestException) {
            // If the error body cannot be parsed, errorBody is null; the status code is kept and
            // the message falls back to the default.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(e.response.status.value, errorBody, e, errorBody?.error ?: "Something went wrong")
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(e.response.status.value, errorBody, e, errorBody?.error ?: "Something went wrong")
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }
}
