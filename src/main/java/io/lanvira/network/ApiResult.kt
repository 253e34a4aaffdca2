/*
 * Represents a network call's outcome as either a Success value or one of several Error kinds,
 * each carrying an exception and a user-facing message. Error extends ApiResult<Nothing>, and
 * because T is covariant, any error can stand for a result of any type.
 */
package io.lanvira.network

public sealed class ApiResult<out T : Any> {
    public data class Success<T : Any>(val value: T) : ApiResult<T>()

    public sealed class Error : ApiResult<Nothing>() {
        abstract val exception: Throwable
        abstract val humanReadableMessage: String

        public data class HttpError(
            val code: Int,
            val responseBody: LanviraHttpErrorResponse?,
            override val exception: Throwable,
            override val humanReadableMessage: String,
        ) : Error()

        public data class SerializationError(
            override val exception: Throwable,
            override val humanReadableMessage: String,
        ) : Error()

        public data class GenericError(
            override val exception: Throwable,
            override val humanReadableMessage: String,
        ) : Error()

        /**
         * This is a singleton, so its exception instance is created once and shared by every use.
         */
        public data object NoNetworkError : Error() {
            private const val errorMessage = "The device is not connected to the internet."
            override val exception: Throwable = Throwable(errorMessage)
            override val humanReadableMessage: String = errorMessage
        }
    }
}
