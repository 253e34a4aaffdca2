package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(private val ktorWrapper: KtorWrapper) : AuthRepository {

    // Posts the passkey registration and maps network, HTTP and decoding failures to API results.
    private suspend fun authenticatePasskeyRegistration(
        loginType: LoginType.PasskeyRegistration
    ): ApiResult<String> {
        val body =
            PasskeyRegisterRequest(
                loginType.credential.toApiFormat(),
                loginType.relyingParty,
            )
        // Only a confirmed disconnect returns early; an unknown network state still attempts the
        // request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response =
                client
                    .post(
                        PasskeyRegisterResource,
                    ) {
                        ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                        setBody(body)
                    }
            // The success body is decoded inside its own runCatching, so a decoding failure
            // becomes a GenericError here and never reaches the SerializationException catch
            // below.
            runCatching {
                    val lanviraHttpResponse = response.body<String>()
                    ApiResult.Success(lanviraHttpResponse)
                }
                .getOrElse { exception ->
                    ApiResult.Error.GenericError(
                        exception,
                        "The was an issue decoding the network response.",
                    )
                }
        } catch (e: ClientRequestException) {
            // Reading the error body is best effort: if it is absent or has another shape,
            // errorResponse is null and the default message is kept.
            val errorResponse =
                runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val statusCode = e.response.status.value
            var errorMessage = "Something went wrong"
            errorResponse?.error?.let { errorMessage = it }
            ApiResult.Error.HttpError(statusCode, errorResponse, e, errorMessage)
        } catch (e: HttpExceptions) {
            // HttpExceptions get the same status and message handling as ClientRequestException.
            val errorResponse =
                runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val statusCode = e.response.status.value
            var errorMessage = "Something went wrong"
            errorResponse?.error?.let { errorMessage = it }
            ApiResult.Error.HttpError(statusCode, errorResponse, e, errorMessage)
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            // This catch must stay last so the more specific catches above match first.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

}
