package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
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

/**
 * Auth calls return their failures as ApiResult values and do not throw them, apart from anything
 * the catch blocks below do not cover.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {

    private fun convertAuthResponseToInternalSession(
        authResponse: ApiResult<String>,
        loginMethod: LoginMethod
    ): ApiResult<AuthSessionResponse> {
        // Raw JSON -> RawAuthSessionResponse -> AuthSessionResponse; a null step becomes a SerializationError
        val mapToInternalAuthSessionResponse = authResponse.map {
            lanviraLogger.internal("Authenticate API raw JSON response:\n$it")
            authSessionResponseDeserializer.deserialize(it)
        }.map { rawAuthSessionResponse ->
            lanviraLogger.internal("Authenticate API response: $rawAuthSessionResponse")
            mapRawAuthSessionResponseToAuthSessionResponse(
                rawAuthSessionResponse,
                loginMethod
            )
        }

        return mapToInternalAuthSessionResponse
    }

    override suspend fun sendOtp(
        otpRequestType: OtpRequestType
    ): ApiResult<Unit> {
        val sendOtpRequest =
            SendOtpResource(apiPath = otpRequestType.apiPath())
        val body = otpRequestType.requestBody()

        // Only a confirmed disconnect skips the request. An unknown network state still tries it
        // and lets any failure land in the catch blocks.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        // The specific catches must stay above the Exception catch, because the first matching
        // catch wins.
        val responseResult = try {
            val response = ktorWrapper.ktorProvider.httpClient.post(sendOtpRequest) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }
            // A failure to decode the body is caught here and becomes a GenericError. It never
            // reaches the SerializationException catch below.
            runCatching { response.body<OtpInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        throwable = it,
                        message = "The was an issue decoding the network response."
                    )
                }
            )
        } catch (e: ClientRequestException) {
            // The error body may be missing or not JSON, so a failed decode gives null. The
            // HttpError is still built, with the fallback message.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                statusCode = e.response.status.value,
                error = errorBody,
                throwable = e,
                message = errorBody?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                statusCode = e.response.status.value,
                error = errorBody,
                throwable = e,
                message = errorBody?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                throwable = e,
                message = "Something went wrong while serializing the response"
            )
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                throwable = e,
                message = "Something went wrong"
            )
        }

        // A successful HTTP response whose success flag is false still counts as a failed send.
        return responseResult.flatMap { result ->
            if (result.success) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error.GenericError(
                    throwable = AuthenticationException("Error sending OTP."),
                    message = "Error sending OTP."
                )
            }
        }
    }

}
