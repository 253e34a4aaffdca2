/*
 * Exception with a message and an optional cause, thrown when encryption is unavailable.
 */
package io.lanvira.encryption

class DecryptionException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
