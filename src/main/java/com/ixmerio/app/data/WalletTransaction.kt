package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * One on-chain movement of a wallet: incoming or outgoing, with its asset, amount and counterparty.
 */
data class WalletTransaction(
    val id: String,
    val walletAddress: String,
    val incoming: Boolean,
    val assetId: String,
    val symbol: String,
    val amount: BigDecimal,
    val valueUsd: BigDecimal?,
    val counterparty: String?,
    val occurredAtEpochMillis: Long,
    val confirmed: Boolean,
)
