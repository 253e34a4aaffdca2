/*
 * Renders a "Market overview" block of four metric tiles and, when the purchase holds a positive
 * token amount, a "Your Position" card. The top-level composable picks each tile's label and value
 * from one of two sources. In opening mode it uses the figures built by spxtrOpeningOverview from
 * a launch draft. Otherwise it uses live market fields, formatted by the private overview helpers.
 * The position card adds a profit/loss line only when live price and spent cost are both positive.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.ProfileAvatar
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import java.math.RoundingMode

@Composable
internal fun CommunityTokenMarketOverview(
    marketToken: MeteoraMarketToken?,
    launchDraft: LaunchTokenDraft?,
    purchase: CommunityScannedTokenPurchase?,
    showOpeningMetrics: Boolean = false,
    avatarVariant: Int = 0,
    modifier: Modifier = Modifier
) {
    // spxtrOpeningOverview never returns null, so openingMetrics is non-null exactly when
    // showOpeningMetrics is true; every `?:` fallback below therefore runs only in live mode.
    val openingMetrics = if (showOpeningMetrics) spxtrOpeningOverview(launchDraft) else null
    // Opening metrics replace the live market figures when requested.
    val primaryLabel = if (openingMetrics != null) "Price" else "24h volume"
    val primaryValue = openingMetrics?.priceUsd ?: overviewUsd(marketToken?.volume24hUsd)
    val secondaryLabel = if (openingMetrics != null) "24h change" else "Market cap"
    val secondaryValue = openingMetrics?.change24h ?: overviewUsd(marketToken?.marketCapUsd)
    val thirdLabel = if (openingMetrics != null) "Total supply" else "Liquidity"
    val thirdValue = openingMetrics?.totalSupply ?: overviewUsd(marketToken?.liquidityUsd)
    val fourthLabel = openingMetrics?.targetLabel ?: "24h change"
    val fourthValue = openingMetrics?.targetValue ?: overviewPercent(marketToken?.change24hPercent)
    // In opening mode the fourth tile shows a SOL target, so it stays white; in live mode it is
    // coloured by the sign of the 24h change.
    val fourthColor = if (openingMetrics != null) WalletStyle.white else overviewChangeColor(marketToken?.change24hPercent)

    Column(modifier = modifier.fillMaxWidth()) {
        RefText(
            "Market overview",
            20f,
            WalletStyle.white,
            FontWeight.Bold,
            Modifier.semantics { heading() }
        )
        Spacer(Modifier.height(rd(16f)))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(rd(10f)),
            verticalAlignment = Alignment.Top
        ) {
            CommunityOverviewMetric(
                label = primaryLabel,
                value = primaryValue,
                modifier = Modifier.weight(1f)
            )
            CommunityOverviewMetric(
                label = secondaryLabel,
                value = secondaryValue,
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(rd(10f)))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(rd(10f)),
            verticalAlignment = Alignment.Top
        ) {
            CommunityOverviewMetric(
                label = thirdLabel,
                value = thirdValue,
                modifier = Modifier.weight(1f)
            )
            CommunityOverviewMetric(
                label = fourthLabel,
                value = fourthValue,
                modifier = Modifier.weight(1f),
                valueColor = fourthColor
            )
        }
        // Zero, negative or missing received amounts hide the whole position section, including
        // its spacer and heading.
        val pos = purchase?.receivedTokens?.takeIf { it.signum() > 0 }
        if (pos != null) {
            Spacer(Modifier.height(rd(28f)))
            RefText(
                "Your Position",
                20f,
                WalletStyle.white,
                FontWeight.SemiBold,
                Modifier.semantics { heading() }
            )
            Spacer(Modifier.height(rd(14f)))
            // Outside opening mode the label falls back in order: draft symbol, market symbol,
            // purchase symbol, then "tokens". Each candidate is trimmed and skipped when blank.
            val tokenLabel = when {
                showOpeningMetrics -> "CHTMS"
                else -> launchDraft?.symbol?.trim()?.takeIf { it.isNotBlank() }
                    ?: marketToken?.symbol?.trim()?.takeIf { it.isNotBlank() }
                    ?: purchase?.symbol?.trim()?.takeIf { it.isNotBlank() }
                    ?: "tokens"
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(rd(18f)))
                    .background(WalletStyle.panel)
                    .padding(horizontal = rd(18f), vertical = rd(16f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(rd(36f))
                        .clip(CircleShape)
                        .background(WalletStyle.circle),
                    contentAlignment = Alignment.Center
                ) {
                    ProfileAvatar(avatarVariant, Modifier.size(rd(36f)))
                }
                Spacer(Modifier.width(rd(12f)))
                Column(modifier = Modifier.weight(1f)) {
                    RefText("You", 16f, WalletStyle.white, FontWeight.SemiBold)
                    // A null result (missing or non-positive price or cost) drops both the 3-unit
                    // spacer and the P/L line, leaving only "You".
                    overviewProfitLoss(
                        tokens = pos,
                        livePriceUsd = marketToken?.priceUsd,
                        costUsd = purchase?.spentUsd
                    )?.let { (label, color) ->
                        Spacer(Modifier.height(rd(3f)))
                        RefText(
                            label,
                            12f,
                            color,
                            FontWeight.Medium
                        )
                    }
                }
                // The amount is shown without trailing zeros, e.g. 1500.000 with label ABC renders
                // "1500 ABC".
                RefText(
                    overviewTokenAmount(pos) + " $tokenLabel",
                    15f,
                    WalletStyle.white,
                    FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}

internal fun spxtrOpeningOverview(draft: LaunchTokenDraft?): SpxtrOpeningOverview {
    // A null draft is replaced by a default LaunchTokenDraft, so supply and target figures come
    // from its defaults.
    val launchDraft = draft ?: LaunchTokenDraft()
    // requireNotNull throws IllegalArgumentException if the preview for an input of one returns
    // null. The result is inverted at 9 decimals with HALF_UP and has its trailing zeros stripped:
    // a preview of 4 gives 0.250000000, shown as "$0.25".
    val pricePerSol = requireNotNull(spxtrPreviewReceivedTokensUsd(BigDecimal.ONE))
        .let { java.math.BigDecimal.ONE.divide(it, 9, RoundingMode.HALF_UP) }
        .stripTrailingZeros()
        .toPlainString()
    // This flag picks both the fourth tile's label and which draft field, graduation cap or
    // migration threshold, supplies its SOL value.
    val usesMarketCap = launchUsesMarketCapCurve(launchDraft)
    return SpxtrOpeningOverview(
        priceUsd = "$$pricePerSol",
        change24h = "0.00%",
        totalSupply = launchTokenSupplyReview(launchDraft.totalSupply),
        targetLabel = if (usesMarketCap) "Graduation cap" else "Curve target",
        targetValue = if (usesMarketCap) {
            "${launchDraft.graduationMarketCapSol} SOL"
        } else {
            "${launchDraft.migrationThresholdSol} SOL"
        }
    )
}

/**
 * Each tile takes its width from the caller's modifier; both tiles in a row get weight(1f), so
 * they split the row equally. The value may wrap to two lines.
 */
@Composable
private fun CommunityOverviewMetric(
    label: String,
    value: String,
    modifier: Modifier,
    valueColor: Color = WalletStyle.white
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(rd(16f)))
            .background(P.card)
            .padding(horizontal = rd(15f), vertical = rd(16f))
    ) {
        RefText(label, 14f, P.muted)
        Spacer(Modifier.height(rd(9f)))
        RefText(
            value,
            20f,
            valueColor,
            FontWeight.Medium,
            maxLines = 2
        )
    }
}

/**
 * Negative or missing amounts render as "—". Zero falls through to the sub-one branch and prints
 * "$0".
 */
private fun overviewUsd(value: BigDecimal?): String {
    if (value == null || value.signum() < 0) return "—"
    val units = listOf(
        BigDecimal("1000000000") to "B",
        BigDecimal("1000000") to "M",
        BigDecimal("1000") to "K"
    )
    // Units are listed largest first, so firstOrNull picks the biggest unit not above the value:
    // 1,234,567 matches "M", not "K".
    val unit = units.firstOrNull { value >= it.first }
    // Scaled values are divided to one decimal with HALF_UP, so 1,234,567 becomes 1.2, giving
    // "$1.2M"; 2,000,000 becomes 2.0, then "$2M" after trailing zeros are stripped.
    val scaled = unit?.let { value.divide(it.first, 1, RoundingMode.HALF_UP) } ?: value
    val decimals = when {
        unit != null -> 1
        // Values below one keep two decimals (0.456 gives "$0.46"). Unscaled values from 1 to 999
        // are rounded to whole dollars (42.7 gives "$43").
        scaled < BigDecimal.ONE -> 2
        else -> 0
    }
    val amount = scaled
        .setScale(decimals, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
    return "$${amount}${unit?.second.orEmpty()}"
}

private fun overviewPercent(value: BigDecimal?): String {
    if (value == null) return "—"
    // Zero counts as non-negative and prints "+0.00%". Negatives use the Unicode minus sign before
    // the absolute value: −3.456 gives "−3.46%".
    val sign = if (value.signum() >= 0) "+" else "\u2212"
    return "$sign${value.abs().setScale(2, RoundingMode.HALF_UP).toPlainString()}%"
}

private fun overviewChangeColor(value: BigDecimal?): Color =
    when {
        // Zero and missing changes share the muted colour, so only a strictly signed change is
        // highlighted.
        value == null || value.signum() == 0 -> P.muted
        value.signum() < 0 -> P.pink
        else -> P.lime
    }

private fun overviewTokenAmount(value: BigDecimal): String =
    value.stripTrailingZeros().toPlainString()

/** Profit/loss of the viewer's position against the total `costUsd`, priced at the live `livePriceUsd`. */
private fun overviewProfitLoss(
    tokens: BigDecimal,
    livePriceUsd: BigDecimal?,
    costUsd: BigDecimal?
): Pair<String, Color>? {
    // Both price and cost must be strictly positive; a zero cost would otherwise make the
    // percentage division below fail.
    if (livePriceUsd == null || costUsd == null || livePriceUsd.signum() <= 0 || costUsd.signum() <= 0) return null
    // The position is valued at tokens times live price: 100 tokens at 0.5 against a cost of 40
    // gives a pnl of 10.
    val pnl = (tokens * livePriceUsd) - costUsd
    // The percentage is relative to cost, rounded to two decimals: 10 × 100 / 40 = 25.00.
    val pct = (pnl * BigDecimal(100)).divide(costUsd, 2, RoundingMode.HALF_UP)
    val color = when {
        pnl.signum() > 0 -> P.lime
        pnl.signum() < 0 -> P.pink
        else -> P.muted
    }
    // Magnitudes are printed with abs() and this sign prefixed, so a loss shows one Unicode minus,
    // not two. For example, "P/L +$10.00 (+25.00%)" is lime, and a break-even prints without any
    // sign.
    val sign = when {
        pnl.signum() > 0 -> "+"
        pnl.signum() < 0 -> "\u2212"
        else -> ""
    }
    return "P/L ${sign}$${pnl.abs().setScale(2, RoundingMode.HALF_UP)} (${sign}${pct.abs()}%)" to color
}
