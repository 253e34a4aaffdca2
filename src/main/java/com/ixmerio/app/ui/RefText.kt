package com.ixmerio.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import kotlin.math.roundToInt

/**
 * Text at a reference size (rs). With autoSize the size steps down by 8% while the text would
 * overflow its bounds, never below minFontSize. heightMultiplier sets the line height as a multiple
 * of the size, and applyBaselineOffset centres the cap height (0.71 em in Roboto) in the box
 * instead of the line.
 */
@Composable
fun RefText(
    text: String,
    size: Float = 16f,
    color: Color = WalletStyle.white,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign = TextAlign.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    softWrap: Boolean = true,
    autoSize: Boolean = false,
    minFontSize: Float = 12f,
    heightMultiplier: Float? = null,
    applyBaselineOffset: Boolean = false,
    fontFamily: FontFamily = LocalReferenceFont.current,
) {
    val style = { fontSize: Float ->
        TextStyle(
            color = color,
            fontSize = rs(fontSize),
            fontWeight = weight,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            textAlign = textAlign,
            lineHeight = heightMultiplier?.let { rs(fontSize * it) } ?: TextUnit.Unspecified,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    }
    val draw = @Composable { textModifier: Modifier, fontSize: Float ->
        BasicText(
            text = text,
            modifier = if (!applyBaselineOffset) textModifier else textModifier.layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                val baseline = placeable[FirstBaseline]
                val shift = if (baseline == AlignmentLine.Unspecified) 0
                else (placeable.height / 2f - baseline + 0.355f * rs(fontSize).toPx()).roundToInt()
                layout(placeable.width, placeable.height) { placeable.place(0, shift) }
            },
            style = style(fontSize),
            overflow = if (autoSize) TextOverflow.Clip else TextOverflow.Ellipsis,
            softWrap = softWrap,
            maxLines = maxLines,
        )
    }
    if (!autoSize) return draw(modifier, size)
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val bounds = Constraints(maxWidth = constraints.maxWidth, maxHeight = constraints.maxHeight)
        var fitted = size
        while (fitted > minFontSize &&
            measurer.measure(text, style(fitted), TextOverflow.Clip, softWrap, maxLines, bounds).hasVisualOverflow
        ) {
            fitted = maxOf(minFontSize, fitted * 0.92f)
        }
        draw(Modifier, fitted)
    }
}
