package io.lanvira.auth

/**
 * Transforms the success value of a [Result] using the given [transform] function,
 * which itself returns a [Result]. If this [Result] is a failure, a failure with the same exception is returned.
 *
 * This is a flat-map: the nested [Result] returned by [transform] is unwrapped,
 * so the final type is `Result<R>` rather than `Result<Result<R>>`.
 *
 * @param transform A function that maps the success value to a new [Result].
 * @return A [Result] of type [R], or the original failure.
 */
internal inline fun <T, R> Result<T>.flatMap(transform: (T) -> Result<R>): Result<R> {
    // A failure is passed on with the same exception, and transform never runs.
    val throwable = this.exceptionOrNull()

    return if (throwable != null) {
        Result.failure(throwable)
    } else {
        // getOrThrow cannot throw here; an exception thrown by transform propagates instead of
        // becoming a failure.
        transform(this.getOrThrow())
    }
}
