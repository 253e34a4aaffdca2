/*
 * Enumerates the distinct reasons a purchase can fail; the constants carry no data, so callers
 * match on identity alone.
 */
package com.ixmerio.app.purchase

enum class PurchaseFailureCode {
    INVALID_AMOUNT,
    INSUFFICIENT_BALANCE,
    NOT_PURCHASABLE,
    NO_ROUTE,
    EXPIRED,
    AUTHENTICATION_REQUIRED,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE,
    PROTOCOL_ERROR,
    WALLET_REJECTED,
    SUBMISSION_UNCERTAIN,
    UNRESOLVED_PURCHASE,
}
