/*
 * Extensions that reshape ApiResult values: map transforms a success's value and passes errors
 * through unchanged, while toResult converts the result into a Kotlin Result that holds a
 * LanviraApiException on failure.
 */
package io.lanvira.network

public inline fun <reified T : Any, reified R : Any> ApiResult<T>.map(transform: (T) -> R?): ApiResult<R> {
    return when (this) {
        is ApiResult.Success -> {
            val mapped = transform(this.value)
            // A transform that gives null (a failed mapping) becomes a SerializationError.
            if (mapped == null) {
                // The reified types name both classes in the message, for example "Failed to map
                // String to Int".
                val message = "Failed to map ${T::class.simpleName} to ${R::class.simpleName}"
                ApiResult.Error.SerializationError(
                    exception = Throwable(message),
                    humanReadableMessage = message
                )
            } else {
                ApiResult.Success(mapped)
            }
        }
        is ApiResult.Error -> this
    }
}

public fun <T : Any> ApiResult<T>.toResult(): Result<T> {
    // The status code and response body are filled in only for HttpError; for every other error
    // kind they are null.
    return when (this) {
        is ApiResult.Success -> Result.success(value)
        is ApiResult.Error -> Result.failure(
            LanviraApiException(
                statusCode = (this as? ApiResult.Error.HttpError)?.code,
                responseBody = (this as? ApiResult.Error.HttpError)?.responseBody,
                humanReadableMessage = this.humanReadableMessage,
                cause = this.exception,
            )
        )
    }
}
