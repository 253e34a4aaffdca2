/*
 * Failure categories carried by CommunityChatException; the repository branches only on
 * JOIN_REQUIRED.
 */
package com.ixmerio.app.data

enum class CommunityChatFailure {
    AUTHENTICATION_REQUIRED,
    INVALID_MESSAGE,
    JOIN_REQUIRED,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE,
    INVALID_RESPONSE,
}
