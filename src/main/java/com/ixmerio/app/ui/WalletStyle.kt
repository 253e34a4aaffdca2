package com.ixmerio.app.ui

import androidx.compose.ui.graphics.Color

/**
 * All colors are ARGB with alpha 0xFF, so every one is fully opaque.
 */
internal object WalletStyle {
    val Background = Color.Black
    val Panel = Color(0xFF242422)
    val Circle = Color(0xFF393A36)
    val Cream = Color(0xFFFFFFEF)
    val BalanceCard = Color(0xFFE7E7E4)
    val White = Color(0xFFFEFEFE)
    val Muted = Color(0xFFAAAAA2)
    val Ink = Color(0xFF080808)
    val CardMuted = Color(0xFF747474)
    val Orange = Color(0xFFE95D30)
}
