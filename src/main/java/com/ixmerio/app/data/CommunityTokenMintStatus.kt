package com.ixmerio.app.data

/**
 * Outcome of a check of an account's configured token mint.
 */
enum class CommunityTokenMintStatus {
    /**
     * VALID counts only when paired with a non-null mintAddress in validation.
     */
    VALID,

    INVALID,

    UNAVAILABLE,

    AUTH_REQUIRED,
}
