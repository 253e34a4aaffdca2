package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.ixmerio.app.ui.rd

/**
 * Fill fades from 0.055 alpha at the top to 0.008 at the bottom, so the base color shows through
 * more toward the lower edge.
 */
private val StockGlassFill = Brush.verticalGradient(
    0f to Color.White.copy(alpha = 0.055f),
    0.52f to Color.White.copy(alpha = 0.025f),
    1f to Color.White.copy(alpha = 0.008f),
)

/**
 * Edge stroke is brighter at the top (0.14) than the bottom (0.035).
 */
private val StockGlassEdge = Brush.verticalGradient(
    0f to Color.White.copy(alpha = 0.14f),
    1f to Color.White.copy(alpha = 0.035f),
)

/**
 * Applies the shared glass treatment used by the stock cards.
 *
 * @param shape Shape clipped before the fill and edge border are drawn.
 * @param baseColor Color drawn below the translucent glass fill.
 * @return The original modifier with a clipped, bordered glass surface.
 */
@Composable
fun Modifier.stockGlass(
    shape: Shape = RoundedCornerShape(rd(16f)),
    baseColor: Color = Color.Transparent,
): Modifier = this
    .clip(shape)
    .background(baseColor)
    .background(StockGlassFill)
    .border(rd(0.7f), StockGlassEdge, shape)
