/*
 * Wraps Ktor HttpClient calls so each request yields an ApiResult instead of throwing. Every
 * helper runs its request inside one try expression and decodes a successful response through
 * safeBody. Caught exceptions are mapped to ApiResult.Error variants: ClientRequestException and
 * HttpExceptions become HttpError carrying the status code and an optionally parsed
 * LanviraHttpErrorResponse, SerializationException becomes SerializationError, and any other
 * Exception becomes GenericError. CancellationException is rethrown so coroutine cancellation
 * still propagates. The get, post, patch and delete helpers differ only in how the request is
 * built, and requestCatching applies the same mapping to a response from a caller-supplied block.
 */
package io.lanvira.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fallback text for humanReadableMessage when no LanviraHttpErrorResponse can be parsed from an
 * error response, and for the catch-all GenericError.
 */
const val GENERIC_ERROR_MESSAGE = "Something went wrong"

/**
 * Sends a GET for a type-safe resource object through the Ktor Resources plugin; T is the resource
 * class and R the expected body type, both reified so the inlined code can build the URL and
 * decode the body.
 */
suspend inline fun <reified T : Any, reified R : Any> HttpClient.getResult(
    resource: T,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> = try {
    // The builder lambda runs inside the request block, so callers can add headers or parameters
    // before the request is sent.
    val response: HttpResponse = get(resource) {
        builder()
    }
    // Decode failures are already captured by safeBody, so a body that does not match R ends here
    // as GenericError, not in the SerializationException branch below.
    response.safeBody<R>().fold(
        onSuccess = { data -> ApiResult.Success(data) },
        onFailure = { exception ->
            ApiResult.Error.GenericError(exception, "The was an issue decoding the network response.")
        },
    )
} catch (clientException: ClientRequestException) {
    // 4xx errors
    val errorResponseBody = clientException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = clientException.response.status.value
    // If the error body can't be parsed as LanviraHttpErrorResponse, getOrNull yields null. For
    // example, a 404 with a plain-text body gives HttpError(code = 404, httpErrorResponseBody =
    // null, humanReadableMessage = GENERIC_ERROR_MESSAGE).
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = clientException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (serverException: HttpExceptions) {
    // The error body is read the same way as for ClientRequestException; if it fails to parse,
    // responseBody is simply null and no new exception escapes.
    val errorResponseBody = serverException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = serverException.response.status.value
    // For example, a response with status 503 whose body parses with error set to "Busy" yields
    // HttpError(code = 503, humanReadableMessage = "Busy").
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = serverException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (e: SerializationException) {
    // Reached only when a SerializationException is thrown outside safeBody, since safeBody turns
    // decode failures into a failed Result.
    ApiResult.Error.SerializationError(
        exception = e,
        humanReadableMessage = "Something went wrong while serializing the response",
    )
} catch (e: CancellationException) {
    // Must stay ahead of the Exception branch, which would otherwise catch it and turn coroutine
    // cancellation into an ordinary GenericError result.
    throw e
} catch (e: Exception) {
    // Catch-all for any other failure, such as a connection error from the engine; the exception
    // is kept in the result.
    ApiResult.Error.GenericError(exception = e, humanReadableMessage = GENERIC_ERROR_MESSAGE)
}

/**
 * POST counterpart of getResult for a resource object, sending body B and decoding R with the same
 * response and exception mapping.
 */
suspend inline fun <reified T : Any, reified B : Any, reified R : Any> HttpClient.postResult(
    resource: T,
    body: B?,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> = try {
    // The Resources plugin's post builds the URL from the resource object.
    val response: HttpResponse = post(resource) {
        builder()
        // setBody runs after builder, so this body replaces any body the builder set, while
        // headers such as the content type still come from the builder.
        setBody(body)
    }
    // As in getResult, a decode failure yields GenericError with its own message rather than
    // GENERIC_ERROR_MESSAGE.
    response.safeBody<R>().fold(
        onSuccess = { data -> ApiResult.Success(data) },
        onFailure = { exception ->
            ApiResult.Error.GenericError(exception, "The was an issue decoding the network response.")
        },
    )
} catch (clientException: ClientRequestException) {
    // 4xx errors
    val errorResponseBody = clientException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = clientException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = clientException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (serverException: HttpExceptions) {
    // If the error body cannot be parsed, the HttpError still carries the status code.
    val errorResponseBody = serverException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = serverException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = serverException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (e: SerializationException) {
    ApiResult.Error.SerializationError(
        exception = e,
        humanReadableMessage = "Something went wrong while serializing the response",
    )
} catch (e: CancellationException) {
    // Kept ahead of the Exception branch for the same reason as in getResult.
    throw e
} catch (e: Exception) {
    ApiResult.Error.GenericError(exception = e, humanReadableMessage = GENERIC_ERROR_MESSAGE)
}

/**
 * Takes a URL string instead of a resource object, so it needs no resource type parameter; the
 * mapping is the same as the other helpers.
 */
suspend inline fun <reified B : Any, reified R : Any> HttpClient.postResult(
    url: String,
    body: B?,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> = try {
    // Plain request post that takes the URL string directly.
    val response: HttpResponse = post(url) {
        builder()
        setBody(body)
    }
    response.safeBody<R>().fold(
        onSuccess = { data -> ApiResult.Success(data) },
        onFailure = { exception ->
            ApiResult.Error.GenericError(exception, "The was an issue decoding the network response.")
        },
    )
} catch (clientException: ClientRequestException) {
    // 4xx errors
    val errorResponseBody = clientException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = clientException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = clientException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (serverException: HttpExceptions) {
    val errorResponseBody = serverException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = serverException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = serverException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (e: SerializationException) {
    ApiResult.Error.SerializationError(
        exception = e,
        humanReadableMessage = "Something went wrong while serializing the response",
    )
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ApiResult.Error.GenericError(exception = e, humanReadableMessage = GENERIC_ERROR_MESSAGE)
}

/**
 * PATCH counterpart of the resource-based postResult, sending body B after builder runs and
 * decoding R with the same error mapping.
 */
suspend inline fun <reified T : Any, reified B : Any, reified R : Any> HttpClient.patchResult(
    resource: T,
    body: B?,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> = try {
    val response: HttpResponse = patch(resource) {
        builder()
        setBody(body)
    }
    response.safeBody<R>().fold(
        onSuccess = { data -> ApiResult.Success(data) },
        onFailure = { exception ->
            ApiResult.Error.GenericError(exception, "The was an issue decoding the network response.")
        },
    )
} catch (clientException: ClientRequestException) {
    // 4xx errors
    val errorResponseBody = clientException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = clientException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = clientException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (serverException: HttpExceptions) {
    val errorResponseBody = serverException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = serverException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = serverException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (e: SerializationException) {
    ApiResult.Error.SerializationError(
        exception = e,
        humanReadableMessage = "Something went wrong while serializing the response",
    )
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ApiResult.Error.GenericError(exception = e, humanReadableMessage = GENERIC_ERROR_MESSAGE)
}

/**
 * Sends a DELETE for a resource; the response is still decoded as R, so a body that cannot be
 * decoded as R ends as GenericError through safeBody.
 */
suspend inline fun <reified T : Any, reified R : Any> HttpClient.deleteResult(
    resource: T,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> = try {
    val response: HttpResponse = delete(resource) {
        builder()
    }
    response.safeBody<R>().fold(
        onSuccess = { data -> ApiResult.Success(data) },
        onFailure = { exception ->
            ApiResult.Error.GenericError(exception, "The was an issue decoding the network response.")
        },
    )
} catch (clientException: ClientRequestException) {
    // 4xx errors
    val errorResponseBody = clientException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = clientException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = clientException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (serverException: HttpExceptions) {
    val errorResponseBody = serverException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = serverException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = serverException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (e: SerializationException) {
    ApiResult.Error.SerializationError(
        exception = e,
        humanReadableMessage = "Something went wrong while serializing the response",
    )
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ApiResult.Error.GenericError(exception = e, humanReadableMessage = GENERIC_ERROR_MESSAGE)
}

/**
 * Applies the same result mapping to a response produced by any block; because the function is
 * inline, block is inlined too and may call suspend request functions such as client.get.
 */
suspend inline fun <reified R : Any> requestCatching(
    block: () -> HttpResponse,
): ApiResult<R> = try {
    // Exceptions thrown inside block, including Ktor response validation errors, land in the catch
    // branches below.
    val response = block()
    response.safeBody<R>().fold(
        onSuccess = { data -> ApiResult.Success(data) },
        onFailure = { exception ->
            ApiResult.Error.GenericError(exception, "The was an issue decoding the network response.")
        },
    )
} catch (clientException: ClientRequestException) {
    // 4xx errors
    val errorResponseBody = clientException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = clientException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = clientException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (serverException: HttpExceptions) {
    val errorResponseBody = serverException.response.safeBody<LanviraHttpErrorResponse>().getOrNull()
    val errorResponseCode = serverException.response.status.value
    ApiResult.Error.HttpError(
        code = errorResponseCode,
        responseBody = errorResponseBody,
        exception = serverException,
        humanReadableMessage = errorResponseBody?.error ?: GENERIC_ERROR_MESSAGE,
    )
} catch (e: SerializationException) {
    ApiResult.Error.SerializationError(
        exception = e,
        humanReadableMessage = "Something went wrong while serializing the response",
    )
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ApiResult.Error.GenericError(exception = e, humanReadableMessage = GENERIC_ERROR_MESSAGE)
}

/**
 * Safely reads the response body as type [T], catching any exception thrown during the read.
 *
 * @return A [Result] holding the body of type [T], or the failure if the body could not be read.
 */
suspend inline fun <reified T : Any> HttpResponse.safeBody(): Result<T> = runCatching {
     // runCatching turns whatever body<T>() throws into Result.failure, which callers then handle
     // with fold or getOrNull.
     body<T>()
}
