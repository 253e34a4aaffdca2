/*
 * Holds one stock's quote and reference values; construction throws IllegalArgumentException when
 * any rule in init fails.
 */
package com.ixmerio.core.stock

import java.math.BigDecimal
import java.time.Instant

data class RobinhoodStockReference(
  val bid: BigDecimal,
  val ask: BigDecimal,
  val dailyHigh: BigDecimal?,
  val dailyLow: BigDecimal?,
  val dailyTradingVolume: BigDecimal?,
  val currentMultiplier: BigDecimal,
  val tokenDecimals: Int,
  val asOf: Instant,
  val receivedAt: Instant,
  val isTradingHalt: Boolean,
) {
  /**
   * Optional daily fields are checked only when present, and high against low only when both are.
   */
  init {
    // A zero spread, with ask equal to bid, passes.
    require(isValidAmount(bid) && isValidAmount(ask) && ask >= bid)
    require(isValidAmount(currentMultiplier))
    require(tokenDecimals in 0..36)
    require(dailyHigh == null || isValidAmount(dailyHigh))
    require(dailyLow == null || isValidAmount(dailyLow))
    require(dailyHigh == null || dailyLow == null || dailyHigh >= dailyLow)
    require(dailyTradingVolume == null || isValidAmount(dailyTradingVolume))
    // A receivedAt equal to asOf is accepted.
    require(!receivedAt.isBefore(asOf))
  }
  // Positive, bounded in precision and scale, and no larger than 1e40.
  private fun isValidAmount(value: BigDecimal): Boolean =
    value.signum() > 0 &&
      value.precision() <= 128 &&
      value.scale() in -100..100 &&
      value <= BigDecimal("1e40")
}
