/*
 * One price sample keyed by an integer second, used in price histories.
 */
package com.ixmerio.app.screens

data class PredictionPricePoint(
    val second: Int,
    val price: Double,
)
