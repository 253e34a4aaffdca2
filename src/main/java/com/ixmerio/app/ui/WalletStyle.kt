/*
 * Fixed palette of opaque colours, each with alpha 0xFF, shared as constants. background and black
 * are both Color.Black, and white is a slightly off-white value.
 */
package com.ixmerio.app.ui

import androidx.compose.ui.graphics.Color

internal object WalletStyle {
    val background = Color.Black
    val panel = Color(0xFF242422)
    val circle = Color(0xFF393A36)
    val cream = Color(0xFFFFFFEF)
    val balanceCard = Color(0xFFE7E7E4)
    val white = Color(0xFFFEFEFE)
    val muted = Color(0xFFAAAAA2)
    val ink = Color(0xFF080808)
    val CardMuted = Color(0xFF747474)
    val Orange = Color(0xFFE95D30)
    val black = Color.Black
    val keypadKey = Color(0xFF2C2C2A)
    val hairline = Color(0xFF4A4A46)
    val secondaryText = Color(0xFF8E8E88)
}
