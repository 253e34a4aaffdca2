package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * A wallet's SOL on Solana devnet.
 */
data class SolanaDevnetSnapshot(
    val walletAddress: String,
    val balanceSol: BigDecimal,
)
