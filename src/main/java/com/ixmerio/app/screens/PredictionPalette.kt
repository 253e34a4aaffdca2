package com.ixmerio.app.screens

import androidx.compose.ui.graphics.Color

internal object PredictionPalette {
    /**
     * Hex colors are ARGB, with a leading 0xFF alpha byte for full opacity.
     */
    val Background = Color.Black
    val Panel = Color(0xFF202020)
    val Border = Color(0xFF353535)
    val Muted = Color(0xFF9B9B9B)
    val Lime = Color(0xFFB8E77A)
    val Orange = Color(0xFFF19F41)
    val Purple = Color(0xFF373142)
    val White = Color(0xFFE6E6E6)
    val Red = Color(0xFFEF7E75)
}
