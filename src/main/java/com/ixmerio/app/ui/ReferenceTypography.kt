/*
 * Builds a four-weight Roboto family from a single variable font resource and provides it through
 * a static composition local as the default reference font.
 */
package com.ixmerio.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.R

val ElevenRoboto = FontFamily(
    robotoFace(FontWeight.Normal),
    robotoFace(FontWeight.Medium),
    robotoFace(FontWeight.SemiBold),
    robotoFace(FontWeight.Bold),
)

/** The family RefText and the reference text fields draw with. */
val LocalReferenceFont = staticCompositionLocalOf { ElevenRoboto }

/**
 * Each face pins the variable font's weight axis to the FontWeight's number, such as 600 for
 * SemiBold, and its width axis to 100. One file can then serve all four weights.
 */
@OptIn(ExperimentalTextApi::class)
private fun robotoFace(weight: FontWeight) = Font(
    resId = R.font.roboto,
    weight = weight,
    variationSettings = FontVariation.Settings(
        FontVariation.weight(weight.weight),
        FontVariation.width(100f),
    ),
)
