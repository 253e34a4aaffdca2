package com.ixmerio.app.screens

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** The preview token's fixed price: this many tokens for one USD. */
private val SPXTR_PREVIEW_TOKENS_PER_USD = BigDecimal("1000")

/** The opening figures of the preview token's market overview, as shown. */
internal data class SpxtrOpeningOverview(
    val priceUsd: String,
    val change24h: String,
    val totalSupply: String,
    val targetLabel: String,
    val targetValue: String,
)

/** Tokens received for [usd] at the fixed preview price; null for an amount that is not above zero. */
internal fun spxtrPreviewReceivedTokensUsd(usd: BigDecimal): BigDecimal? =
    usd.takeIf { it.signum() > 0 }?.multiply(SPXTR_PREVIEW_TOKENS_PER_USD)

/** A launch whose curve is set by its opening and graduation market caps rather than a migration threshold. */
internal fun launchUsesMarketCapCurve(draft: LaunchTokenDraft): Boolean =
    draft.initialMarketCapSol.isNotBlank() && draft.graduationMarketCapSol.isNotBlank()

/** The supply with thousands separators ("1,000,000,000"); text that is not a number shows as typed. */
internal fun launchTokenSupplyReview(supply: String): String =
    supply.trim().toBigDecimalOrNull()?.let { DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(it) } ?: supply
