/*
 * Enumerates the failure categories carried in a TokenLaunchException code; the constants have no
 * data or behavior of their own.
 */
package com.ixmerio.app.tokenlaunch

enum class TokenLaunchFailureCode {
    INVALID_REQUEST,
    AUTHENTICATION_REQUIRED,
    WRONG_NETWORK,
    INSUFFICIENT_BALANCE,
    COST_TOO_HIGH,
    SIMULATION_FAILED,
    SIGNED_TRANSACTION_INVALID,
    STALE_CHAIN_DATA,
    CONFLICT,
    NOT_FOUND,
    STATE_INVALID,
    STORAGE_UNAVAILABLE,
    METADATA_UNAVAILABLE,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE,
    NETWORK_UNAVAILABLE,
    PROTOCOL_ERROR,
    EXPIRED,
    SIGNING_FAILED,
    SUBMISSION_UNCERTAIN,
    LAUNCH_FAILED,
}
