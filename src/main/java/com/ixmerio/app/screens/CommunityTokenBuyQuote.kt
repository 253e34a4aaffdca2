/*
 * Pairs USD spent with tokens received; generated equals is BigDecimal scale-sensitive, so 1.0
 * differs from 1.00.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class CommunityTokenBuyQuote(
    val spentUsd: BigDecimal,
    val receivedTokens: BigDecimal
)
