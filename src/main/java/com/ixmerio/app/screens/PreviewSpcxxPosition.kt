package com.ixmerio.app.screens

import java.math.BigDecimal

/**
 * The debug preview's SPCXX holding: tokens received for the USD spent.
 */
data class PreviewSpcxxPosition(
    val tokens: BigDecimal,
    val spentUsd: BigDecimal,
)
