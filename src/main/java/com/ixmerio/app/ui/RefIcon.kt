package com.ixmerio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Placeholder line icons by key, drawn on a square of rd(size): each key has its own simple
 * shape. An unknown key draws nothing but still takes its space.
 */
@Composable
fun RefIcon(name: String, size: Float, color: Color = WalletStyle.white, modifier: Modifier = Modifier) {
    Canvas(modifier.size(rd(size))) {
        val icon = IconPen(this, color)
        when (name) {
            "walletHome" -> icon.line(.15f, .5f, .5f, .16f, .85f, .5f).line(.25f, .42f, .25f, .85f, .75f, .85f, .75f, .42f)
            "walletMarkets" -> icon.line(.2f, .85f, .2f, .55f).line(.5f, .85f, .5f, .2f).line(.8f, .85f, .8f, .4f)
            "walletActivity" -> icon.circle(.5f, .5f, .36f).line(.5f, .28f, .5f, .5f, .66f, .62f)
            "community" -> icon.circle(.36f, .36f, .14f).circle(.66f, .4f, .12f)
                .arc(.12f, .58f, .48f, .5f, 180f).arc(.5f, .6f, .34f, .4f, 180f)
            "bell" -> icon.line(.22f, .7f, .28f, .6f, .28f, .42f).arc(.28f, .2f, .44f, .44f, 180f)
                .line(.72f, .42f, .72f, .6f, .78f, .7f, .22f, .7f).line(.42f, .84f, .58f, .84f)
            "plus" -> icon.line(.5f, .2f, .5f, .8f).line(.2f, .5f, .8f, .5f)
            "minus" -> icon.line(.2f, .5f, .8f, .5f)
            "addCircle" -> icon.circle(.5f, .5f, .38f).line(.5f, .32f, .5f, .68f).line(.32f, .5f, .68f, .5f)
            "chevronDown" -> icon.line(.2f, .36f, .5f, .66f, .8f, .36f)
            "chevronUp" -> icon.line(.2f, .64f, .5f, .34f, .8f, .64f)
            "chevronRight" -> icon.line(.36f, .2f, .66f, .5f, .36f, .8f)
            "back" -> icon.line(.8f, .5f, .2f, .5f).line(.45f, .25f, .2f, .5f, .45f, .75f)
            "send" -> icon.line(.5f, .8f, .5f, .2f).line(.25f, .45f, .5f, .2f, .75f, .45f)
            "deposit" -> icon.line(.5f, .15f, .5f, .62f).line(.3f, .42f, .5f, .62f, .7f, .42f).line(.18f, .84f, .82f, .84f)
            "arrowUpRight" -> icon.line(.25f, .75f, .75f, .25f).line(.35f, .25f, .75f, .25f, .75f, .65f)
            "eye" -> icon.arc(.12f, .25f, .76f, .5f, 360f).circle(.5f, .5f, .1f)
            "check" -> icon.line(.2f, .52f, .42f, .74f, .82f, .3f)
            "copy" -> icon.box(.34f, .34f, .5f, .5f).line(.2f, .6f, .2f, .2f, .6f, .2f)
            "chart" -> icon.line(.15f, .75f, .38f, .5f, .56f, .62f, .85f, .28f).line(.15f, .86f, .85f, .86f)
            "delete" -> icon.line(.2f, .28f, .8f, .28f).line(.4f, .28f, .4f, .16f, .6f, .16f, .6f, .28f)
                .line(.28f, .28f, .32f, .86f, .68f, .86f, .72f, .28f)
            "backspace" -> icon.line(.35f, .25f, .88f, .25f, .88f, .75f, .35f, .75f, .12f, .5f, .35f, .25f)
                .line(.5f, .38f, .72f, .62f).line(.72f, .38f, .5f, .62f)
            "priceMarker" -> icon.fill(.15f, .5f, .45f, .2f, .85f, .2f, .85f, .8f, .45f, .8f)
        }
    }
}

/** Draws in fractions of the canvas side, with a stroke 9% of it. */
private class IconPen(private val scope: DrawScope, private val color: Color) {
    private val side = scope.size.minDimension
    private val stroke = Stroke(width = side * .09f, cap = StrokeCap.Round, join = StrokeJoin.Round)

    private fun path(points: FloatArray) = Path().apply {
        moveTo(points[0] * side, points[1] * side)
        for (i in 2 until points.size step 2) lineTo(points[i] * side, points[i + 1] * side)
    }

    fun line(vararg points: Float) = apply { scope.drawPath(path(points), color, style = stroke) }

    fun fill(vararg points: Float) = apply { scope.drawPath(path(points).apply { close() }, color) }

    fun circle(x: Float, y: Float, radius: Float) = apply {
        scope.drawCircle(color, radius * side, Offset(x * side, y * side), style = stroke)
    }

    fun arc(x: Float, y: Float, width: Float, height: Float, sweep: Float) = apply {
        scope.drawArc(color, 180f, sweep, false, Offset(x * side, y * side), Size(width * side, height * side), style = stroke)
    }

    fun box(x: Float, y: Float, width: Float, height: Float) = apply {
        scope.drawRoundRect(
            color, Offset(x * side, y * side), Size(width * side, height * side), CornerRadius(side * .08f), style = stroke,
        )
    }
}
