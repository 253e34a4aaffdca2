/*
 * Holds one price per prediction direction, looked up by direction, plus the sum of all three.
 */
package com.ixmerio.app.screens

data class PredictionSharePrices(
  val above: Double,
  val range: Double,
  val below: Double,
) {
  fun get(direction: PredictionDirection): Double =
    when (direction) {
      PredictionDirection.ABOVE -> above
      PredictionDirection.AROUND -> range
      PredictionDirection.BELOW -> below
    }

  val total: Double
    get() = above + range + below
}
