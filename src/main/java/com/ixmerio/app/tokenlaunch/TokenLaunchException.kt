/*
 * Reports a launch failure with a code, a message of at most 240 characters for the user, and
 * flags for retry and for whether the submission may have reached the server. The constructor
 * throws IllegalArgumentException on a blank message, a message with control characters, or a
 * status outside 400 to 599.
 */
package com.ixmerio.app.tokenlaunch

class TokenLaunchException(
    val code: TokenLaunchFailureCode,
    val userMessage: String,
    val retryable: Boolean,
    val providerInvoked: Boolean = false,
    val submissionMayHaveReachedServer: Boolean = false,
    val statusCode: Int? = null,
) : Exception(userMessage) {
    init {
        require(
            userMessage.isNotBlank() &&
                userMessage.length <= 240 &&
                userMessage.none(Char::isISOControl),
        )
        require(statusCode == null || statusCode in 400..599)
    }
}
