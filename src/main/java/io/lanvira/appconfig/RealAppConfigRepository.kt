/*
 * Fetches the app configuration for one app id over HTTP and keeps the first successful result in
 * memory. Construction starts a background load, and every call to loadAppConfig goes through one
 * mutex, so a caller that arrives during a load waits for it and then gets the cached value.
 * Offline state, HTTP errors, decoding problems and other exceptions become ApiResult errors,
 * which are converted to a Result and never cached, so the next call tries again.
 */
package io.lanvira.appconfig

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.ktor.client.statement.HttpResponse
import io.ktor.resources.Resource
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import me.tatarka.inject.annotations.Inject
import kotlin.coroutines.cancellation.CancellationException

@Inject
internal class RealAppConfigRepository(
    private val ktorWrapper: KtorWrapper,
    private val appId: String,
    private val lanviraLogger: LanviraLogger,
) : AppConfigRepository {
    /**
     * Read and written only while holding the mutex; once set it is returned for the life of this
     * instance.
     */
    private var cachedAppConfig: AppConfig? = null
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    init {
        scope.launch {
            // The returned Result is ignored here; this launch only fills the cache early.
            loadAppConfig()
        }
    }

    override suspend fun loadAppConfig(): Result<AppConfig> =
        mutex.withLock {
            // Check in-memory cache
            cachedAppConfig?.let {
                // This non-local return leaves withLock, which still releases the mutex.
                return Result.success(it)
            }

            val resource = AppConfigResource(appId = appId)

            // A confirmed-disconnected state skips the request entirely.
            val result =
                if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
                    ApiResult.Error.NoNetworkError
                } else {
                    fetchAppConfig(resource)
                }

            val processedResultFromExtension = result.toResult()

            // Only a success is cached; errors are returned unchanged so a later call retries.
            processedResultFromExtension.getOrNull()?.let {
                lanviraLogger.internal("Fetched app configuration: $it}")
                cachedAppConfig = it
            }
            processedResultFromExtension
        }

    private suspend fun fetchAppConfig(request: AppConfigResource): ApiResult<AppConfig> =
        try {
            val response: HttpResponse =
                ktorWrapper.ktorProvider.httpClient.get(request) {
                    with(ktorWrapper) {
                        addAdditionalHeaders(builder = this@get, authType = AuthType.None)
                    }
                }
            // Decoding failures are reported as a generic error rather than thrown
            val responseBody = runCatching { response.body<AppConfig>() }
            val decodeError = responseBody.exceptionOrNull()
            if (decodeError == null) {
                ApiResult.Success(responseBody.getOrThrow())
            } else {
                ApiResult.Error.GenericError(decodeError, "The was an issue decoding the network response.")
            }
        } catch (e: ClientRequestException) {
            e.response.httpError(e)
        } catch (e: HttpExceptions) {
            e.response.httpError(e)
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, humanReadableMessage = "Something went wrong")
        }

    /**
     * If the error body cannot be read, errorMessage is null and the default message is used; the
     * code comes straight from the response status, for example 404.
     */
    private suspend fun HttpResponse.httpError(cause: Throwable): ApiResult.Error.HttpError {
        val errorMessage =
            runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
        return ApiResult.Error.HttpError(
            responseBody = errorMessage,
            exception = cause,
            code = status.value,
            humanReadableMessage = errorMessage?.error ?: "Something went wrong",
        )
    }

    /**
     * With appId "abc" this resolves to the path apps/abc, relative to the client's base URL.
     */
    @Serializable
    @Resource("apps/{appId}")
    private class AppConfigResource(
        val appId: String,
    )
}
