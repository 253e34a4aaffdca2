package io.lanvira.network

import kotlin.reflect.KClass

/**
 * Chains a step that can fail itself; an Error passes through unchanged.
 */
public inline fun <T : Any, R : Any> ApiResult<T>.flatMap(transform: (T) -> ApiResult<R>): ApiResult<R> =
    when (this) {
        is ApiResult.Success -> transform(value)
        is ApiResult.Error -> this
    }

/**
 * A null value (a failed mapping) becomes a SerializationError "Failed to map <from> to <to>".
 */
public fun <T : Any> T?.toApiResult(mappedFrom: KClass<*>, mappedTo: KClass<*>): ApiResult<T> =
    if (this != null) {
        ApiResult.Success(this)
    } else {
        val message = "Failed to map ${mappedFrom.simpleName} to ${mappedTo.simpleName}"
        ApiResult.Error.SerializationError(Throwable(message), message)
    }

/**
 * For a chain whose value changes type step by step (held as ApiResult<*>): maps a success value of
 * type [from] to [to]. An Error passes through.
 */
@Suppress("UNCHECKED_CAST")
public fun <T : Any, R : Any> ApiResult<*>.mapSuccess(from: KClass<T>, to: KClass<R>, transform: (T) -> R): ApiResult<*> =
    when (this) {
        is ApiResult.Success -> ApiResult.Success(transform(value as T))
        is ApiResult.Error -> this
    }

/**
 * As mapSuccess, for a mapping that can fail: a null result becomes a SerializationError.
 */
@Suppress("UNCHECKED_CAST")
public fun <T : Any, R : Any> ApiResult<*>.flatMapSuccess(from: KClass<T>, to: KClass<R>, transform: (T) -> R?): ApiResult<*> =
    when (this) {
        is ApiResult.Success -> transform(value as T).toApiResult(from, to)
        is ApiResult.Error -> this
    }
