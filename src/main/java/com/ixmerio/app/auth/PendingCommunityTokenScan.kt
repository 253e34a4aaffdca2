/*
 * One queued scan request: a unique id, its owning user, and mint.
 */
package com.ixmerio.app.auth

internal data class PendingCommunityTokenScan(
    val id: Long,
    val ownerUserId: String,
    val mintAddress: String,
)
