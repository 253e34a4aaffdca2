/*
 * Pairs a source width with a list of integer ranges for bars.
 */
package com.ixmerio.app.screens

private data class BarcodePattern(
    val sourceWidth: Int,
    val bars: List<IntRange>,
)
