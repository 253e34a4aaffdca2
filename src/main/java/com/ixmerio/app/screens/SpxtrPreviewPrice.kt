package com.ixmerio.app.screens

import java.math.BigDecimal

/** The debug preview token's fixed price: 4,000,000 tokens to the dollar ($0.00000025 a token). */
private val SPXTR_PREVIEW_TOKENS_PER_USD = BigDecimal("4000000")

/** Tokens the preview token gives for this many USD; null for no amount or less. */
fun spxtrPreviewReceivedTokensUsd(usd: BigDecimal): BigDecimal? =
    if (usd.signum() <= 0) null else usd.multiply(SPXTR_PREVIEW_TOKENS_PER_USD).stripTrailingZeros()
