package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.flatMapSuccess
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.mapSuccess
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    override suspend fun update(
        accountType: UpdateAccountType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        val resource = UpdateAccountResource(apiPath(accountType))
        val body = requestBody(accountType)
        val authType = AuthType.Authorization(authToken)

        val networkState = ktorWrapper.networkStateManager.current
        // Only a confirmed disconnection stops the call early; any other network state still
        // attempts the request.
        if (networkState.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient

        // Builds an HttpError, decoding the server's error body when it can be read.
        suspend fun asHttpResult(response: HttpResponse, throwable: Throwable): ApiResult<String> {
            // An unreadable error body yields null here, so the HttpError still keeps the status
            // code and falls back to the generic message.
            val exception = runCatching {
                response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()

            return ApiResult.Error.HttpError(
                statusCode = response.status.value,
                body = exception,
                throwable = throwable,
                defaultErrorMessage = exception?.error ?: "Something went wrong",
            )
        }

        // Typed as ApiResult<*> because the success value changes from String to LanviraUserResponse
        // to InternalLanviraUser across the steps below.
        var result: ApiResult<*> = try {
            // The body is read as a String inside runCatching, so a failure to read it becomes a
            // GenericError instead of reaching the catch blocks.
            val rawResponse = httpClient.post(resource) {
                ktorWrapper.addAdditionalHeaders(builder = this, authType = authType)
                setBody(body)
            }.runCatching { body<String>() }

            rawResponse.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        it,
                        "The was an issue decoding the network response.",
                    )
                },
            )
        } catch (exception: ClientRequestException) {
            asHttpResult(exception.response, exception)
        } catch (exception: HttpExceptions) {
            asHttpResult(exception.response, exception)
        } catch (exception: SerializationException) {
            ApiResult.Error.SerializationError(
                throwable = exception,
                defaultErrorMessage = "Something went wrong while serializing the response",
            )
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(
                throwable = exception,
                "Something went wrong",
            )
        }

        result = result.flatMapSuccess(String::class, LanviraUserResponse::class) {
            authSessionResponseDeserializer.deserializeRawUser(it)
        }

        result = result.mapSuccess(LanviraUserResponse::class, InternalLanviraUser::class) { it.toInternalLanviraUser() }

        // This restores the declared type that was widened for the mapping chain above.
        @Suppress("UNCHECKED_CAST")
        return result as ApiResult<InternalLanviraUser>
    }

}
