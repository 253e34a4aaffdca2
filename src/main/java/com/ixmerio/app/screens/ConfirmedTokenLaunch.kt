package com.ixmerio.app.screens

/**
 * A launch the chain confirmed: its token mint, the launch transaction's signature and the pool.
 */
data class ConfirmedTokenLaunch(
    val mintAddress: String,
    val signature: String,
    val poolId: String,
)
