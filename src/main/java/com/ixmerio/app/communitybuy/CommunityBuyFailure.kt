/*
 * Enumerates the failure categories a community buy exception can carry.
 */
package com.ixmerio.app.communitybuy

enum class CommunityBuyFailure {
    INVALID_REQUEST,
    AUTHENTICATION_REQUIRED,
    INSUFFICIENT_BALANCE,
    EXPIRED,
    SIGNING_FAILED,
    SERVICE_UNAVAILABLE,
    PROTOCOL_ERROR,
    SUBMISSION_UNCERTAIN,
    BUY_FAILED,
}
