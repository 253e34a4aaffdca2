/*
 * Sends one analytics event to the backend and records the outcome only in the internal log, never
 * returning it. logEvent loads the client analytics id and builds the request body. If the network
 * state is confirmed disconnected it skips the request; otherwise it posts to AnalyticsResource
 * without auth. Each outcome except cancellation becomes an ApiResult, and httpErrorResult builds
 * the error for HTTP failure responses.
 */
package io.lanvira.analytics

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject
import kotlin.coroutines.cancellation.CancellationException

@Inject
internal class RealAnalyticsRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
) : AnalyticsRepository {

    override suspend fun logEvent(event: AnalyticsEvent) {
        val clientAnalyticsId = clientAnalyticsIdRepository.loadClientAnalyticsId()
        val body = requestBody(event, clientAnalyticsId)

        val analyticsResponse =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
                ApiResult.Error.NoNetworkError
            } else {
                try {
                    val response =
                        ktorWrapper.ktorProvider.httpClient
                            .post(AnalyticsResource) {
                                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                                setBody(body)
                            }
                    // The body is read as Unit, so a decoding failure is caught here and becomes
                    // GenericError instead of reaching the catch blocks below.
                    kotlin
                        .runCatching { response.body<Unit>() }
                        .fold(
                            onSuccess = { ApiResult.Success(it) },
                            onFailure = {
                                ApiResult.Error.GenericError(exception = it, "The was an issue decoding the network response.")
                            },
                        )
                } catch (e: ClientRequestException) {
                    // Both HTTP failure types carry the response, so the status code and any Lanvira
                    // error body are recorded.
                    httpErrorResult(e, e.response)
                } catch (e: HttpExceptions) {
                    httpErrorResult(e, e.response)
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(
                        exception = e,
                        humanReadableMessage = "Something went wrong while serializing the response",
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(
                        exception = e,
                        humanReadableMessage = "Something went wrong",
                    )
                }
            }
        // The result goes only to the log, so a caller of logEvent cannot tell whether the event
        // was delivered.
        lanviraLogger.internal("Logged ${event.name()} analytics event. Result: $analyticsResponse")
    }

    private suspend fun httpErrorResult(e: Throwable, response: HttpResponse): ApiResult.Error.HttpError {
        // A missing or non-matching error body becomes null instead of throwing. For example, a
        // 503 with an unreadable body gives code 503, a null responseBody and the generic message.
        val errorBody = kotlin.runCatching { response.body<LanviraHttpErrorResponse?>() }.getOrNull()
        val genericError = "Something went wrong"
        return ApiResult.Error.HttpError(
            code = response.status.value,
            responseBody = errorBody,
            exception = e,
            humanReadableMessage = errorBody?.error ?: genericError,
        )
    }
}
