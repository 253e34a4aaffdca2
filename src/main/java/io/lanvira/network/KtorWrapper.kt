/*
 * Wraps Ktor HTTP calls so that every outcome comes back as an ApiResult instead of an exception.
 * Each request method first asks NetworkStateManager whether the device is confirmed offline and,
 * if so, returns NoNetworkError without touching the client. Otherwise it takes the shared client
 * from KtorProvider, runs the caller's builder, adds the common headers through
 * addAdditionalHeaders, and decodes the body into R. Failures are sorted into HTTP, serialization
 * or generic errors, with the server's error payload attached when it can be parsed.
 */
package io.lanvira.network

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.lanvira.BuildKonfig
import io.lanvira.analytics.ClientAnalyticsIdRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * The networkStateManager and ktorProvider properties and addAdditionalHeaders are public because
 * public inline functions may only reference public members, even from inside the same class.
 */
@Inject
class KtorWrapper(private val lanviraInternalSettings: LanviraInternalSettings?, val ktorProvider: KtorProvider, private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository, val networkStateManager: NetworkStateManager) {
  /**
   * Sends a GET for a typed resource. The caller's builder runs before the common headers are
   * added. Header helpers use append, so a header of the same name set in builder is kept
   * alongside the added one rather than replaced.
   */
  suspend inline fun <reified T : Any, reified R : Any> getResult(resource: T, authType: AuthType, builder: HttpRequestBuilder.() -> Unit = {}): ApiResult<R> {
    // A connection that is only unknown or unconfirmed still goes ahead. Only a confirmed
    // disconnect short-circuits the call.
    if (networkStateManager.current.isConfirmedDisconnected()) {
      return ApiResult.Error.NoNetworkError
    }
    val client = ktorProvider.httpClient
    return try {
      val httpResponse = client.get(resource) {
        builder()
        addAdditionalHeaders(this, authType)
      }

      // A decoding failure is caught here and becomes GenericError, not SerializationError. The
      // SerializationException branch below is reached only by errors thrown while the request is
      // being built or sent.
      return runCatching { httpResponse.body<R>() }.fold(
        onSuccess = { result -> ApiResult.Success(result) },
        onFailure = { error -> ApiResult.Error.GenericError(error, "The was an issue decoding the network response.") }
      )
    } catch (exception: ClientRequestException) {
      // The error body is parsed on a best-effort basis. If it is not a LanviraHttpErrorResponse,
      // errorBody is null and the message falls back to the fixed text, but the status code is
      // still reported.
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: HttpExceptions) {
      // HttpExceptions is handled the same way as ClientRequestException, reading the status code
      // and error payload from the response it carries.
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: SerializationException) {
      // This branch must stay ahead of the catch-all Exception branch, or it would never be
      // reached.
      ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
    } catch (exception: CancellationException) {
      // The exception is rethrown so that coroutine cancellation propagates to the caller instead
      // of being turned into a GenericError result.
      throw exception
    } catch (exception: Exception) {
      ApiResult.Error.GenericError(exception, "Something went wrong")
    }
  }

  /**
   * Sends a POST to a typed resource. setBody runs last, so the given body replaces any body the
   * builder set.
   */
  suspend inline fun <reified T : Any, reified B, reified R : Any> postResult(resource: T, body: B, authType: AuthType, builder: HttpRequestBuilder.() -> Unit = {}): ApiResult<R> {
    if (networkStateManager.current.isConfirmedDisconnected()) {
      return ApiResult.Error.NoNetworkError
    }
    val client = ktorProvider.httpClient
    return try {
      // The order is caller builder, then common headers, then body.
      val httpResponse = client.post(resource) {
        builder()
        addAdditionalHeaders(this, authType)
        setBody(body)
      }

      // Decoding failures of the success body become GenericError, the same as in getResult.
      return runCatching { httpResponse.body<R>() }.fold(
        onSuccess = { result -> ApiResult.Success(result) },
        onFailure = { error -> ApiResult.Error.GenericError(error, "The was an issue decoding the network response.") }
      )
    } catch (exception: ClientRequestException) {
      // A 4xx response from the client's response validation ends up here, with the status code
      // kept even when the payload cannot be parsed.
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: HttpExceptions) {
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: SerializationException) {
      ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
    } catch (exception: Exception) {
      ApiResult.Error.GenericError(exception, "Something went wrong")
    }
  }

  /**
   * Overload for a plain URL string rather than a typed resource. It takes no builder, so only the
   * common headers and the body are applied.
   */
  suspend inline fun <reified B,reified R : Any> postResult(url: String, body: B, authType: AuthType): ApiResult<R> {
    if (networkStateManager.current.isConfirmedDisconnected()) {
      return ApiResult.Error.NoNetworkError
    }
    val client = ktorProvider.httpClient
    return try {
      val httpResponse = client.post {
        // The full target is taken from the string, with no resource-to-path mapping.
        url(url)
        addAdditionalHeaders(this, authType)
        setBody(body)
      }

      return runCatching { httpResponse.body<R>() }.fold(
        onSuccess = { result -> ApiResult.Success(result) },
        onFailure = { error -> ApiResult.Error.GenericError(error, "The was an issue decoding the network response.") }
      )
    } catch (exception: ClientRequestException) {
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: HttpExceptions) {
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: SerializationException) {
      ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
    } catch (exception: Exception) {
      ApiResult.Error.GenericError(exception, "Something went wrong")
    }
  }

  /**
   * Sends a PATCH with the same flow and error mapping as the resource-based postResult, including
   * the body being set after the builder.
   */
  suspend inline fun <reified T : Any, reified B, reified R : Any> patchResult(resource: T, body: B, authType: AuthType, builder: HttpRequestBuilder.() -> Unit = {}): ApiResult<R> {
    if (networkStateManager.current.isConfirmedDisconnected()) {
      return ApiResult.Error.NoNetworkError
    }
    val client = ktorProvider.httpClient
    return try {
      val httpResponse = client.patch(resource) {
        builder()
        addAdditionalHeaders(this, authType)
        setBody(body)
      }

      return runCatching { httpResponse.body<R>() }.fold(
        onSuccess = { result -> ApiResult.Success(result) },
        onFailure = { error -> ApiResult.Error.GenericError(error, "The was an issue decoding the network response.") }
      )
    } catch (exception: ClientRequestException) {
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: HttpExceptions) {
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: SerializationException) {
      ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
    } catch (exception: Exception) {
      ApiResult.Error.GenericError(exception, "Something went wrong")
    }
  }

  /**
   * Sends a DELETE with no body and no builder. Only the common headers are added before the
   * response is decoded into R.
   */
  suspend inline fun <reified T : Any, reified R : Any> deleteResult(resource: T, authType: AuthType): ApiResult<R> {
    if (networkStateManager.current.isConfirmedDisconnected()) {
      return ApiResult.Error.NoNetworkError
    }
    val client = ktorProvider.httpClient
    return try {
      val httpResponse = client.delete(resource) {
        addAdditionalHeaders(this, authType)
      }

      return runCatching { httpResponse.body<R>() }.fold(
        onSuccess = { result -> ApiResult.Success(result) },
        onFailure = { error -> ApiResult.Error.GenericError(error, "The was an issue decoding the network response.") }
      )
    } catch (exception: ClientRequestException) {
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: HttpExceptions) {
      val errorBody = runCatching { exception.response.body<LanviraHttpErrorResponse>() }.getOrNull()
      ApiResult.Error.HttpError(exception.response.status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    } catch (exception: SerializationException) {
      ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
    } catch (exception: Exception) {
      ApiResult.Error.GenericError(exception, "Something went wrong")
    }
  }

  /**
   * Always adds the analytics id and client headers. The Authorization header is added only for
   * AuthType.Authorization.
   */
  suspend fun addAdditionalHeaders(builder: HttpRequestBuilder, authType: AuthType) {
    // This function is suspending because loading the analytics id suspends, and each request
    // builder waits for it before the request is sent.
    addClientAnalyticsIdHeader(builder)
    addLanviraClientHeader(builder)
    when (authType) {
      is AuthType.Authorization -> addAuthorizationHeader(builder, authType.accessToken)
      is AuthType.None -> Unit
    }
  }

  /**
   * Loads the analytics id from the repository for every request, so each call can send a freshly
   * loaded value.
   */
  private suspend fun addClientAnalyticsIdHeader(builder: HttpRequestBuilder) {
    val clientAnalyticsId = clientAnalyticsIdRepository.loadClientAnalyticsId()
    builder.headers {
      append("lanvira-ca-id", clientAnalyticsId)
    }
  }

  /**
   * Reports which SDK is calling. When internal settings exist, they take priority over the
   * built-in version. For example, platform "web" with sdkVersion "3.0" gives "web-android:3.0".
   * Without settings, the value is "android:" followed by BuildKonfig.sdkVersion.
   */
  private fun addLanviraClientHeader(builder: HttpRequestBuilder) {
    val androidSdkVersion = BuildKonfig.sdkVersion
    val sdkVersionString = lanviraInternalSettings?.let {
      val platform = it.platform
      val platformSdkVersion = it.sdkVersion
      val platformVersionString = "$platform-android:$platformSdkVersion"
      platformVersionString
    } ?: "android:$androidSdkVersion"
    builder.headers {
      append("lanvira-client", sdkVersionString)
    }
  }

  /**
   * The token is sent as given, with the "Bearer " prefix added here, so callers must pass the
   * bare token.
   */
  private fun addAuthorizationHeader(builder: HttpRequestBuilder, accessToken: String) {
    builder.headers {
      append(HttpHeaders.Authorization, "Bearer $accessToken")
    }
  }

  /**
   * Lets non-request work share the same offline short-circuit. The block is not suspending and
   * runs only when the device is not confirmed disconnected, and its result is returned unchanged.
   */
  fun <R : Any> ensureDeviceConnectedToInternet(block: () -> ApiResult<R>): ApiResult<R> =
    if (networkStateManager.current.isConfirmedDisconnected()) {
      ApiResult.Error.NoNetworkError
    } else {
      block()
    }
}
