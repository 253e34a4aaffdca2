package com.ixmerio.app.screens

import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.ixmerio.app.ui.rd

/**
 * Alpha drops fast from 0.16 to 0.075 over the top 45%, then eases to 0.045.
 */
private val predictionGlassFill = androidx.compose.ui.graphics.Brush.verticalGradient(
    colorStops = arrayOf(
        0f to Color.White.copy(alpha = 0.16f),
        0.45f to Color.White.copy(alpha = 0.075f),
        1f to Color.White.copy(alpha = 0.045f)
    )
)

/**
 * Starts at about twice the fill's top alpha so the outline stays visible over it.
 */
private val predictionGlassEdge = androidx.compose.ui.graphics.Brush.verticalGradient(
    colorStops = arrayOf(
        0f to Color.White.copy(alpha = 0.34f),
        1f to Color.White.copy(alpha = 0.09f)
    )
)

/**
 * Lets an animation interpolate both viewport bounds together. v1 carries low and v2 carries high,
 * so both directions must keep that order or the range flips.
 */
private val PredictionChartViewportConverter =
    TwoWayConverter<PredictionChartViewport, AnimationVector2D>(
        convertToVector = { AnimationVector2D(it.low, it.high) },
        convertFromVector = { PredictionChartViewport(it.v1, it.v2) }
    )

// Frosted glass look: clipped translucent white gradient fill with a lighter gradient edge.
@Composable
fun Modifier.predictionGlass(shape: androidx.compose.ui.graphics.Shape = CircleShape): Modifier =
    clip(shape)
        .background(predictionGlassFill)
        .border(1f.rd(), predictionGlassEdge, shape)
