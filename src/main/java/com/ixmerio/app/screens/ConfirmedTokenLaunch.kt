package com.ixmerio.app.screens

/** A launched token: its mint, the launch transaction's signature and its pool. */
data class ConfirmedTokenLaunch(
    val mintAddress: String,
    val signature: String,
    val poolId: String,
)
