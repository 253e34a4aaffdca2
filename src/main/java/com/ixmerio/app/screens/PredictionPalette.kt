/*
 * Named colors shared by the prediction screens in one internal object, so every screen uses the
 * same values.
 */
package com.ixmerio.app.screens

import androidx.compose.ui.graphics.Color

internal object PredictionPalette {
    val background = Color.Black
    val panel = Color(0xFF202020)
    val border = Color(0xFF353535)
    val muted = Color(0xFF9B9B9B)
    val lime = Color(0xFFB8E77A)
    val orange = Color(0xFFF19F41)
    val purple = Color(0xFF373142)
    val white = Color(0xFFE6E6E6)
    val red = Color(0xFFEF7E75)
    val yellow = Color(0xFFF2D15C)
    val black = Color.Black
    val green = Color(0xFF7FD69B)
}
