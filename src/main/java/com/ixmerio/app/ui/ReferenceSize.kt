package com.ixmerio.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reference sizes: every layout number in the screens is a reference unit, and one reference unit
 * is one dp (text: one sp), so rd(116f) is 116.dp and a 44 avatar's 38% letter is rd(16.72f).
 */
fun rd(value: Float): Dp = value.dp

@JvmName("floatRd")
fun Float.rd(): Dp = rd(this)

fun Int.rd(): Dp = rd(toFloat())

fun Double.rd(): Dp = rd(toFloat())

fun TextUnit.rd(): TextUnit = rs(value)

fun rs(value: Float): TextUnit = value.sp
