package com.ixmerio.app.ui

import androidx.compose.ui.graphics.Color
import com.ixmerio.app.ReferenceColors

/**
 * The markets and trade palette. All colors are ARGB with alpha 0xFF, so every one is fully opaque.
 */
internal object P {
    val background = ReferenceColors.Background
    val card = ReferenceColors.Card
    val chip = Color(0xFF2A2A2C)
    val white = Color(0xFFFEFEFE)
    val muted = Color(0xFF9B9BA0)
    val lime = ReferenceColors.Buy
    val pink = Color(0xFFFF7188)
    val sellRed = Color(0xFFE65359)
    val amber = Color(0xFFFFC247)
}
